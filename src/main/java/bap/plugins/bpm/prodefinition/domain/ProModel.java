/*
 * JPA entity stored in bpm_pro_model for a process model. It pairs an engine model ID with a name,
 * key, description, release flag and version, and holds its process definitions. The category and
 * audit fields it serializes come from CatagoryEntity. toJSONString flattens these for REST
 * clients, adds display text for boolean flags and derives haveProDef and proDefID from the
 * definition list. That list's newest-first order decides which definition's engine ID is
 * reported.
 */
package bap.plugins.bpm.prodefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.util.rest.RESTUtil;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.springframework.util.CollectionUtils;

/**
 * 流程模型 Entity
 */
@Entity
@Description(value = "流程模型")
@Table(name = "bpm_pro_model")
public class ProModel extends CatagoryEntity implements RcsEntity, JSONString {

	/*========================================数据存储=============================*/
	@Description(value = "某流程引擎模型ID(如activiti的act_re_model的ID)")
	@Column(name = "actmodelid", length = 128)
	private String actModelID;

	@Description(value = "名称")
	@Column(name = "name", length = 128)
	private String name;

	@Description(value = "模型key")
	@Column(name = "promodelkey", length = 128)
	private String proModelKey;

	@Description(value = "描述")
	@Column(name = "description", length = 128)
	private String description;

	/**
	 * The boolean field named isReleased yields the accessors isReleased() and setReleased(),
	 * while the JSON key stays "isReleased".
	 */
	@Description(value = "是否发布")
	@Column(name = "isReleased")
	private boolean isReleased;

	/**
	 * JPA applies length only to string columns, so it has no effect on this int.
	 */
	@Description(value = "版本号")
	@Column(name = "version", length = 11)
	private int version;

	@Description("流程定义集合")
	@OneToMany(mappedBy = "proModel", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE, CascadeType.REFRESH })
	@Where(clause = "deleted=0")
	@OrderBy("version desc")
	private List<ProDefinition> proDefinitionList;

	/**
	 * @return the actModelID
	 */
	public String getActModelID() {
		return actModelID;
	}

	/**
	 * @param actModelID
	 *            the actModelID to set
	 */
	public void setActModelID(String actModelID) {
		this.actModelID = actModelID;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the isReleased
	 */
	public boolean isReleased() {
		return isReleased;
	}

	/**
	 * @param isReleased
	 *            the isReleased to set
	 */
	public void setReleased(boolean isReleased) {
		this.isReleased = isReleased;
	}

	/**
	 * @return the proModelKey
	 */
	public String getProModelKey() {
		return proModelKey;
	}

	/**
	 * @param proModelKey
	 *            the proModelKey to set
	 */
	public void setProModelKey(String proModelKey) {
		this.proModelKey = proModelKey;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public List<ProDefinition> getProDefinitionList() {
		return proDefinitionList;
	}

	public void setProDefinitionList(List<ProDefinition> proDefinitionList) {
		this.proDefinitionList = proDefinitionList;
	}

	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
		// Both key and value resolve to the entity id, one through getId() and one through the
		// inherited field.
		return getId();
	}

	@Override
	public Object getRcsValue() {
		return id;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("catagory", catagory);
			jsonObject.put("actModelID", actModelID);
			jsonObject.put("name", name);
			jsonObject.put("proModelKey", proModelKey);
			jsonObject.put("description", description);
			// Serialized as {"value":...,"description":"是"} when released and "否" otherwise, so
			// clients get display text alongside the flag.
			jsonObject.put("isReleased",
					RESTUtil.newObject().put("value", isReleased).put("description", isReleased ? "是" : "否"));
			jsonObject.put("version", version);
			jsonObject.put("deleted", deleted);
			jsonObject.put("isValid",
					RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
			// CollectionUtils.isEmpty treats null and an empty list alike, so a model with no
			// undeleted definitions gives false.
			jsonObject.put("haveProDef", !CollectionUtils.isEmpty(proDefinitionList));
			// Element 0 is the highest version, e.g. versions 3, 2, 1 yield the engine ID of
			// version 3; with no definitions an empty string is written.
			jsonObject.put("proDefID",
					CollectionUtils.isEmpty(proDefinitionList) ? "" : proDefinitionList.get(0).getActProDefID());
		} catch (JSONException e) {
			// On a JSONException the error is only logged, and the partially filled object is
			// still returned.
			LoggerBox.EXCEPTION_LOGGER.record("业务定义转JSON发生异常。", e);
		}

		return jsonObject.toString();
	}
}
