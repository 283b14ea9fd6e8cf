/*
 * Lists the seven rendering forms a form field can take, each with a display description, and
 * CtrlType.typeMap maps every control type onto one of them. Like CtrlType, each constant
 * serializes to a JSON object holding its name, ordinal and description.
 */
package bap.plugins.bpm.formdefinition.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 插件类型枚举定义。表单插件即是表单字段的展现形式。<br/>
 */
public enum PluginType implements JSONString {

    /**
     * 文本输入框
     */
    TEXT("单行文本"),
    /**
     * 隐藏区
     */
    HIDDEN("隐藏域"),
    /**
     * 文本输入域 可以输入回车
     */
    TEXTAREA("多行文本"),
    /**
     * 下拉选择
     */
    SELECT("下拉框"),
    /**
     * 多选框
     */
    CHECKBOX("复选框"),
    /**
     * 单选框
     */
    RADIO("单选框"),
    /**
     * 附件上传
     */
    UPLOAD("附件上传");

    private String description;

    PluginType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Ordinals run from 0 for TEXT to 6 for UPLOAD.
     */
    public int getOrdinal() {
        return this.ordinal();
    }

    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.name());
            jsonObject.put("ordinal", this.ordinal());
            jsonObject.put("description", description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举CtrlType转JSON发生异常。", e);
        }
        return jsonObject.toString();
    }
}
