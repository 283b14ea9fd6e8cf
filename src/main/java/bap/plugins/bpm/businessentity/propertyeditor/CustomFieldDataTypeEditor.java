/*
 * Converts request text to a FieldDataType by ordinal, so text "2" selects the third enum
 * constant.
 */
package bap.plugins.bpm.businessentity.propertyeditor;

import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;

import java.beans.PropertyEditorSupport;

public class CustomFieldDataTypeEditor extends PropertyEditorSupport {
	@Override
	public void setAsText(String text) {
		this.setValue(FieldDataType.values()[Integer.valueOf(text)]);
	}
}
