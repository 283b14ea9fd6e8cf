/*
 * Persists one field of a form definition in bpm_form_field and renders it as JSON. Each field
 * points to its FormDefinition through the formDefinitionid column, which is the owning side of
 * FormDefinition.formFieldList. It may also point to a business definition, a business entity and
 * a business field, and all four references are loaded lazily. The three enum columns are stored
 * by ordinal, and the remaining columns hold the name, default value, validation rule, extra JSON
 * configuration, group index and sort order. toJSONString writes a subset of these together with
 * the inherited audit fields.
 */
package bap.plugins.bpm.formdefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.formdefinition.domain.enums.PluginType;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * @Description: 表单字段定义
 */
@Entity
@Description("表单字段定义")
@Table(name = "bpm_form_field")
public class FormField extends AuditEntity implements RcsEntity, JSONString {
	/**
	 * 字段名
	 */
	@Description("字段名")
	@Column(name = "name", length = 255)
	private String name;
	/**
	 * 字段描述
	 */
	@Description("描述")
	@Column(name = "description", length = 255)
	private String description;
	/**
	 * 默认值
	 */
	@Description("默认值")
	@Column(name = "defaultValue")
	private String defaultValue;
	/**
	 * 所属表单定义
	 */
	@Description("所属表单定义")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "formDefinitionid")
	private FormDefinition formDefinition;
	/**
	 * 所属业务定义
	 */
	@Description("所属业务定义")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "busDefinitionid")
	private BusDefinition busDefinition;
	/**
	 * 所属业务实体
	 */
	@Description("所属业务实体")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "busentityid")
	private BusEntity busEntity;
	/**
	 * 所属业务字段
	 */
	@Description("对应业务字段")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "busfieldid")
	private BusField busField;
	/**
	 * 所属分组索引
	 */
	@Description("所属分组索引")
	@Column(name = "groupindex", length = 255)
	private int groupIndex;
	/**
	 * 数据类型
	 */
	@Description("数据类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "type")
	private FieldDataType type;
	/**
	 * 表单字段业务类型
	 */
	@Description("表单字段业务类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ctrltype")
	private CtrlType ctrlType;
	/**
	 * 控件插件类型
	 */
	@Description("表单控件类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "plugintype")
	private PluginType pluginType;
	/**
	 * 验证规则
	 */
	@Lob
	@Description("验证规则")
	@Column(name = "validrule")
	private String validRule;
	/**
	 * 其他配置JSON
	 */
	@Lob
	@Description("其他配置json数据")
	@Column(name = "configJSON")
	private String configJSON;
	/**
	 * 排序索引
	 */
	@Description("排序索引")
	@Column(name = "ordercode")
	private int orderCode;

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

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public BusEntity getBusEntity() {
		return busEntity;
	}

	/**
	 * Setting this reference is what attaches the field to a form, because
	 * FormDefinition.formFieldList is mapped by it. The referenced form is fetched lazily on first
	 * access.
	 */
	public FormDefinition getFormDefinition() {
		return formDefinition;
	}

	public void setFormDefinition(FormDefinition formDefinition) {
		this.formDefinition = formDefinition;
	}

	public BusDefinition getBusDefinition() {
		return busDefinition;
	}

	public void setBusDefinition(BusDefinition busDefinition) {
		this.busDefinition = busDefinition;
	}

	public void setBusEntity(BusEntity busEntity) {
		this.busEntity = busEntity;
	}

	public BusField getBusField() {
		return busField;
	}

	public void setBusField(BusField busField) {
		this.busField = busField;
	}

	/**
	 * groupIndex and orderCode are primitive ints, so on a new, unset instance they hold 0.
	 */
	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	/**
	 * type, ctrlType and pluginType use EnumType.ORDINAL, so the column stores each constant's
	 * position. Inserting or reordering constants in FieldDataType, CtrlType or PluginType changes
	 * how existing rows are read back.
	 */
	public FieldDataType getType() {
		return type;
	}

	public void setType(FieldDataType type) {
		this.type = type;
	}

	public CtrlType getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(CtrlType ctrlType) {
		this.ctrlType = ctrlType;
	}

	public PluginType getPluginType() {
		return pluginType;
	}

	public void setPluginType(PluginType pluginType) {
		this.pluginType = pluginType;
	}

	public String getValidRule() {
		return validRule;
	}

	public void setValidRule(String validRule) {
		this.validRule = validRule;
	}

	public String getConfigJSON() {
		return configJSON;
	}

	public void setConfigJSON(String configJSON) {
		this.configJSON = configJSON;
	}

	public int getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	/**
	 * As in the other form entities, the RcsEntity field name is "id", and both key and value
	 * return the inherited identifier.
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
			jsonObject.put("name", name);
			jsonObject.put("description", description);
			// busEntity and busField are put as the lazily fetched related entities themselves.
			// Producing the JSON text therefore reads them and depends on how they serialize.
			jsonObject.put("busEntity", busEntity);
			jsonObject.put("busField", busField);
			jsonObject.put("groupIndex", groupIndex);
			// pluginType, defaultValue, formDefinition and busDefinition are persisted but not
			// emitted.
			jsonObject.put("type", type);
			jsonObject.put("ctrlType", ctrlType);
			jsonObject.put("validRule", validRule);
			jsonObject.put("configJSON", configJSON);
			jsonObject.put("orderCode", orderCode);
			
			jsonObject.put("deleted", deleted);
			// isValid becomes a nested object holding the boolean and a label, e.g. false gives
			// {"value":false,"description":"无效"}.
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
		} catch (JSONException e) {
			// On JSONException the error is only logged, and the partially built object is
			// returned.
			LoggerBox.EXCEPTION_LOGGER.record("表单字段定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
