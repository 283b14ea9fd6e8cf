/*
 * Maps one field of a business entity to a row of bpm_bus_field: its display name, field name,
 * physical column name, data type, default, required flag, length, description, sort order and the
 * entity that owns it. The constructor marks a new field valid, and toJSONString turns the field
 * into the JSON text used in REST answers. That JSON also carries the inherited id, deleted and
 * isValid values, with isValid given as a small object of value and description.
 */
package bap.plugins.bpm.businessentity.domain;

import bap.core.annotation.Description;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * BAP业务字段
 */
@Entity
@Description("业务字段")
@Table(name = "bpm_bus_field")
public class BusField extends AuditEntity implements JSONString {

	@Description("字段名称")
	@Column(name = "name", length = 128)
	private String name;

	@Description("字段名（拼音）")
	@Column(name = "fieldname", length = 128)
	private String fieldName;

	@Description("物理表列名")
	@Column(name = "columnname", length = 128)
	private String columnName;

	/**
	 * Stored as the enum's ordinal, so reordering or inserting FieldDataType constants changes
	 * what the stored numbers mean.
	 */
	@Description("数据类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "type")
	private FieldDataType type;

	/**
	 * Starts as an empty string rather than null, so a new field still writes a defaultVal key to
	 * its JSON.
	 */
	@Description("默认值")
	@Column(name = "defaultval", length = 255)
	private String defaultVal = "";

	@Description("是否必填")
	@Column(name = "isrequired")
	private boolean isRequired;

	/**
	 * A field not given a length keeps 255.
	 */
	@Description("长度")
	@Column(name = "length")
	private int length = 255;

	@Description("描述")
	@Column(name = "description", length = 255)
	private String description;

	@Description("排序索引")
	@Column(name = "ordercode")
	private int orderCode;

	/**
	 * Loaded lazily and left out of toJSONString, so serializing a field does not touch its owning
	 * entity.
	 */
	@Description("所属业务实体")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "busentityid")
	private BusEntity busEntity;

	public BusField() {
		// isValid is inherited from AuditEntity and is set here after the superclass constructor
		// runs.
		super();
		// 新字段默认有效
		this.isValid = true;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public FieldDataType getType() {
		return type;
	}

	public void setType(FieldDataType type) {
		this.type = type;
	}

	public String getDefaultVal() {
		return defaultVal;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public int getLength() {
		return length;
	}

	public String getDescription() {
		return description;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	public void setBusEntity(BusEntity busEntity) {
		this.busEntity = busEntity;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			// org.json's put drops the key when the value is null, so unset members such as a null
			// name or description are missing from the output rather than written as null.
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			jsonObject.put("fieldName", fieldName);
			jsonObject.put("columnName", columnName);
			jsonObject.put("type", type);
			jsonObject.put("defaultVal", defaultVal);
			jsonObject.put("isRequired", isRequired);
			jsonObject.put("length", length);
			jsonObject.put("description", description);
			jsonObject.put("orderCode", orderCode);
			jsonObject.put("deleted", deleted);
			// Becomes a nested object such as {"value":true,"description":"有效"}, with "无效" as the
			// description when the field is invalid.
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
		} catch (JSONException e) {
			// The exception is only logged, and the keys put before the failure are still
			// returned.
			LoggerBox.EXCEPTION_LOGGER.record("业务字段转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
