/*
 * Converts bound text holding an ordinal into the matching CtrlType constant.
 */
package bap.plugins.bpm.formdefinition.propertyeditor;

import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;

import java.beans.PropertyEditorSupport;

/**
 * 自定义字段控件类型转换编辑器。<br/>
 */
public class CustomCtrlTypeEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        // Text "3" yields SELECT; non-numeric or out-of-range input throws.
        setValue(CtrlType.values()[Integer.valueOf(text)]);
    }
}
