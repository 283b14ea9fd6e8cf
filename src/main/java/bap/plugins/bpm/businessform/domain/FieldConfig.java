/*
 * A plain settings bean describing how one field is shown and checked on a form, not a persisted
 * entity. It holds the field name, an ordered map of choices, a column width defaulting to 6, a
 * control type defaulting to TEXT, a value type defaulting to STRING, a date display pattern, and
 * minimum and maximum date bounds or the names of fields to compare against.
 */
package bap.plugins.bpm.businessform.domain;

import bap.core.annotation.Description;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;

import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * 字段配置信息类<br>
 * 此类是描述字段配置的信息类，不属于领域模型内的对象，仅用于描述领域模型配置特征。
 */
public class FieldConfig {

	/** 字段名称 */
	private String name;

	/** 选择项 */
	private Map<String, String> options = new ListOrderedMap();
	
	/** 表单中所占列数 */
	@Description("表单中所占列数")
	private Integer colValue = 6;
	
	/** 字段描述 */
	private String description;

	/** 控件类型 */
	private CtrlType ctrlType = CtrlType.TEXT;

	/** 字段值类型 */
	private FieldDataType fieldDataType = FieldDataType.STRING;

	/** 表单日期展示格式 */
	@Description("表单日期展示格式")
	private String audDatePattern;

	/** 最大值 */
	@Description("最大")
	private String maxDate;
	
	/** 被比较的字段 */
	@Description("被比较的字段")
	private String maxDateField;
	
	/** 最小值 */
	@Description("最小")
	private String minDate;
	
	/**被比较的字段*/
	@Description("被比较的字段")
	private String minDateField;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the same live map as getOptions, so changes made through either getter are seen by
	 * both.
	 */
	public Map<String, String> getChoices() {
		return options;
	}

	/**
	 * Stores the given map itself, not a copy; addOption then writes into it, and a null map makes
	 * addOption throw NullPointerException.
	 */
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}
	
	/**
	 * With the default ListOrderedMap, choices keep insertion order, and putting an existing key
	 * replaces its value without moving it.
	 */
	public void addOption(String key,String value){
		options.put(key, value);
	}
	
	/**
	 * Unboxes colValue, so this throws NullPointerException if the Integer overload stored null.
	 */
	public int getColValue(){
		return colValue;
	}

	/**
	 * An int argument picks this overload; a boxed Integer picks setColValue(Integer), which can
	 * store null.
	 */
	public void setColValue(int colValue) {
		this.colValue = colValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CtrlType getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(CtrlType ctrlType) {
		this.ctrlType = ctrlType;
	}

	public FieldDataType getFieldDataType() {
		return fieldDataType;
	}

	public void setFieldDataType(FieldDataType fieldDataType) {
		this.fieldDataType = fieldDataType;
	}

	public String getAudDatePattern() {
		// Blank input falls back to the default: null, "" or "  " all give "yyyy-MM-dd HH:mm:ss",
		// while " yyyy/MM/dd " is returned untrimmed, since trim is only used for the check.
		return (audDatePattern != null && !"".equals(audDatePattern.trim())) ? audDatePattern : "yyyy-MM-dd HH:mm:ss";
	}

	public void setAudDatePattern(String audDatePattern) {
		this.audDatePattern = audDatePattern;
	}

	public String getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(String maxDate) {
		this.maxDate = maxDate;
	}

	public String getMaxDateField() {
		return maxDateField;
	}

	public void setMaxDateField(String maxDateField) {
		this.maxDateField = maxDateField;
	}

	public String getMinDate() {
		return minDate;
	}

	public void setMinDate(String minDate) {
		this.minDate = minDate;
	}

	public String getMinDateField() {
		return minDateField;
	}

	public void setMinDateField(String minDateField) {
		this.minDateField = minDateField;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public void setColValue(Integer colValue) {
		this.colValue = colValue;
	}

}
