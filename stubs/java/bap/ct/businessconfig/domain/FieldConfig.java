package bap.ct.businessconfig.domain;

import bap.ct.businessconfig.domain.enums.FormFieldType;
import bap.ct.scanentity.domain.FieldInfo;

/** Platform stand-in: the configuration of one field of a generated form. */
public class FieldConfig {

	private int colValue;
	private String description;
	private FormFieldType formFieldType;
	private FieldInfo fieldInfo;

	public int getColValue() {
		return colValue;
	}

	public void setColValue(int colValue) {
		this.colValue = colValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FormFieldType getFormFieldType() {
		return formFieldType;
	}

	public void setFormFieldType(FormFieldType formFieldType) {
		this.formFieldType = formFieldType;
	}

	public FieldInfo getFieldInfo() {
		return fieldInfo;
	}

	public void setFieldInfo(FieldInfo fieldInfo) {
		this.fieldInfo = fieldInfo;
	}
}
