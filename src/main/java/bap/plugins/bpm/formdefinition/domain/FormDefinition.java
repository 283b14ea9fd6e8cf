/*
 * Persists a form definition as a JPA entity in bpm_form_def and renders it as JSON for REST
 * output. Its columns hold a name, a description, a released flag, a form key and two large JSON
 * text blobs, one for detailed configuration and one for opinion configuration. Two lazy
 * collections link it to business definitions, through the bpm_rel_fd_bd join table, and to form
 * fields, through FormField.formDefinition. toJSONString flattens the entity and its inherited
 * category and audit fields into one JSON object.
 */
package bap.plugins.bpm.formdefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.util.rest.RESTUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * @Description: 表单定义
 */
@Entity
@Description("表单定义")
@Table(name = "bpm_form_def")
public class FormDefinition extends CatagoryEntity implements RcsEntity, JSONString {
	/**
	 * 名称
	 */
	@Description("名称")
	@Column(name = "name", length = 128)
	private String name;
	/**
	 * 描述
	 */
	@Description("描述")
	@Column(name = "description", length = 128)
	private String description;
	/**
	 * 是否发布
	 */
	@Description("是否发布")
	@Column(name = "isreleased")
	private boolean isReleased;
	/**
	 * 表单key值
	 */
	@Description("表单key值")
	@Column(name = "formkey", length = 64)
	private String key;
	/**
	 * 详细配置json数据
	 */
	@Lob
	@Description("详细配置json数据")
	@Column(name = "configjson")
	private String configJSON;
	/**
	 * 意见配置json数据
	 */
	@Lob
	@Description("意见配置json数据")
	@Column(name = "optionjson")
	private String optionJSON;
	/**
	 * 关联的业务定义
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "bpm_rel_fd_bd", joinColumns = { @JoinColumn(name = "formdefid") }, inverseJoinColumns = {
			@JoinColumn(name = "busdefid") })
	@Where(clause = "deleted=0 and isValid=1 and isReleased=1")
	private Set<BusDefinition> busDefinitionSet = new HashSet<>();
	/**
	 * 字段设置集合
	 */
	@Description("字段设置集合")
	@OneToMany(mappedBy = "formDefinition", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE, CascadeType.REFRESH })
	@Where(clause = "deleted=0")
	private List<FormField> formFieldList;
	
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
	public boolean isReleased() {
		return isReleased;
	}
	public void setReleased(boolean isReleased) {
		this.isReleased = isReleased;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getConfigJSON() {
		return configJSON;
	}
	public void setConfigJSON(String configJSON) {
		this.configJSON = configJSON;
	}
	public String getOptionJSON() {
		return optionJSON;
	}

	public void setOptionJSON(String optionJSON) {
		this.optionJSON = optionJSON;
	}

	public Set<BusDefinition> getBusDefinitionSet() {
		return busDefinitionSet;
	}

	public void setBusDefinitionSet(Set<BusDefinition> busDefinitionSet) {
		this.busDefinitionSet = busDefinitionSet;
	}

	/**
	 * The list is the inverse side of FormField.formDefinition, so a field joins this form when
	 * that reference is set, not when it is added here. Only fields with deleted=0 are loaded, and
	 * removing this entity cascades the removal to them.
	 */
	public List<FormField> getFormFieldList() {
		return formFieldList;
	}
	public void setFormFieldList(List<FormField> formFieldList) {
		this.formFieldList = formFieldList;
	}
	/**
	 * The RcsEntity identity is the id column: the field name is the literal "id", and key and
	 * value both return the inherited identifier.
	 */
	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return this.getId();
	}
	
	@Override
	public Object getRcsValue() {
		return this.id;
	}
	/**
	 * 转换为JSON字符串
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("catagory", catagory);
			jsonObject.put("name", name);
			jsonObject.put("description", description);
			// Flags are emitted as nested objects that pair the raw boolean with a display label,
			// e.g. isReleased=true gives {"value":true,"description":"是"}.
			jsonObject.put("isReleased", RESTUtil.newObject().put("value", isReleased).put("description", isReleased ? "是" : "否"));
			jsonObject.put("key", key);
			jsonObject.put("configJSON", configJSON);
			jsonObject.put("optionJSON", optionJSON);

			jsonObject.put("deleted", deleted);
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
			
			// formFieldList is not emitted, but this set is, so producing the JSON text reads the
			// lazily loaded, @Where-filtered collection.
			jsonObject.put("busDefinitionSet", busDefinitionSet);
		} catch (JSONException e) {
			// A JSONException is only logged, and the method still returns whatever keys were put
			// before the failure.
			LoggerBox.EXCEPTION_LOGGER.record("表单定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
