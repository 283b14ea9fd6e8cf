/*
 * Binds form text to a CatagoryType by ordinal, so "2" becomes FORM; non-numeric or out-of-range
 * text throws.
 */
package bap.plugins.bpm.catagory.propertyeditor;

import bap.plugins.bpm.catagory.domain.enums.CatagoryType;

import java.beans.PropertyEditorSupport;

/**
 * 
 * @action	CatagoryType枚举类对应页面下拉框
 */
public class CustomCatagoryTypeEditor extends PropertyEditorSupport{

	@Override
	public void setAsText(String text) {
		setValue(CatagoryType.values()[Integer.valueOf(text)]);
	}
}
