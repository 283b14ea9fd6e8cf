/*
 * Turns form text holding an ordinal into the BuildType at that index, e.g. "0" to DAY.
 */
package bap.plugins.bpm.serialnumber.propertyeditor;

import bap.plugins.bpm.serialnumber.domain.enums.BuildType;

import java.beans.PropertyEditorSupport;

/**
 * BuildType的自定义属性编辑器
 * 
 * 增加从 前端form表单传来的int值转换为BuildType。
 */
public class CustomBuildTypeEditor extends PropertyEditorSupport {
	@Override
	public void setAsText(String text) {
		// Non-numeric text throws NumberFormatException; an index outside 0–1 throws
		// ArrayIndexOutOfBoundsException.
		this.setValue(BuildType.values()[Integer.valueOf(text)]);
	}
}
