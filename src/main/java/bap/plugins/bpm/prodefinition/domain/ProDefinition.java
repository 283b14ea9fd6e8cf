/*
 * JPA entity stored in bpm_pro_def for a deployed process definition. It links an engine
 * process-definition ID, key, name and version to its owning process model and to a settings
 * record. Audit fields inherited from AuditEntity are included when toJSONString serializes the
 * entity. RcsEntity is implemented with the id serving as field, key and value.
 */
package bap.plugins.bpm.prodefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.util.rest.RESTUtil;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程定义 Entity
 *
 */
@Entity
@Description(value="流程定义")
@Table(name="bpm_pro_def")
public class ProDefinition extends AuditEntity implements RcsEntity,JSONString{

	/*========================================数据存储=============================*/
	@Description(value = "activiti流程定义ID(如activiti的act_re_procdef的ID)")
	@Column(name = "actprodefid", length = 128)
	private String actProDefID;
	
	@Description(value="名称")
	@Column(name = "name", length= 128)
	private String name;
	
	@Description(value = "流程定义proDefKey")
	@Column(name = "proDefKey", length = 128)
	private String proDefKey;
	
	@Description(value = "描述")
	@Column(name = "description",length=128)
	private String description;
	
	/**
	 * Lazy many-to-one; the promodelid column holds the owning model's key, and this side owns the
	 * relation.
	 */
	@Description(value = "所属流程模型")
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "promodelid")
	private ProModel proModel;
	
	/**
	 * JPA applies length only to string columns, so it has no effect on this int.
	 */
	@Description(value="版本号")
	@Column(name = "version", length= 11)
	private int version;
	
	
	/**
	 * Inverse side mapped by ProDefSet.proDefinition; removing or refreshing this definition
	 * cascades to its settings record.
	 */
	@Description(value = "流程定义设置")
	@OneToOne(mappedBy="proDefinition",fetch = FetchType.LAZY, cascade= {CascadeType.REMOVE, CascadeType.REFRESH})
	private ProDefSet proDefSet;
	
	/*========================================Setter and Getter=============================*/


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProDefKey() {
		return proDefKey;
	}

	public void setProDefKey(String proDefKey) {
		this.proDefKey = proDefKey;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	
	public String getActProDefID() {
		return actProDefID;
	}

	public void setActProDefID(String actProDefID) {
		this.actProDefID = actProDefID;
	}

	
	/*===============多对一===========================*/
	/**
	 * 所属流程模型
	 */
	public ProModel getProModel() {
		return proModel;
	}

	
	public void setProModel(ProModel proModel) {
		this.proModel = proModel;
	}
	
	public ProDefSet getProDefSet() {
		return proDefSet;
	}
	
	public void setProDefSet(ProDefSet proDefSet) {
		this.proDefSet = proDefSet;
	}

	/**
	 * Both key and value resolve to the entity id, one through getId() and one through the
	 * inherited field.
	 */
	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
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
			jsonObject.put("id",id);
			jsonObject.put("actProDefID",actProDefID);
			jsonObject.put("name",name);
			jsonObject.put("proDefKey",proDefKey);
			jsonObject.put("description",description);
			// Because ProModel implements JSONString, its own toJSONString output is embedded
			// here. Reading the lazy reference may trigger a database load.
			jsonObject.put("proModel",proModel);
			jsonObject.put("version",version);
			jsonObject.put("deleted",deleted);
			// Flags are emitted as nested objects, e.g. isValid true gives
			// {"value":true,"description":"有效"}.
			jsonObject.put("isValid",RESTUtil.newObject().put("value",isValid).put("description",isValid?"有效":"无效"));
			jsonObject.put("chuangJR",chuangJR);
			jsonObject.put("chuangJShJ",chuangJShJ);
			jsonObject.put("xiuGR",xiuGR);
			jsonObject.put("xiuGShJ",xiuGShJ);
		} catch (JSONException e) {
			LoggerBox.EXCEPTION_LOGGER.record("业务定义转JSON发生异常。", e);
		}
		
		return jsonObject.toString();
	}

}
