/*
 * Defines the control types a form field can use, each with a display description, and maps each
 * one to the PluginType that renders it. The static typeMap is filled once when the enum class
 * initializes and covers all 22 constants. Many specialised controls, such as NUMBER, DATE or
 * SELECTUSER, fall back to a plain TEXT plugin. Each constant serializes to JSON with its name,
 * ordinal and description, and CustomCtrlTypeEditor resolves text back to a constant by ordinal,
 * so the declaration order is part of the data.
 */
package bap.plugins.bpm.formdefinition.domain.enums;

import bap.core.logger.LoggerBox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 控制类型枚举定义。本枚举定义了所有的可用的控件数据类型。<br/>
 */
public enum  CtrlType implements JSONString {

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
     * 数字
     */
    NUMBER("数字"),
    /**
     * 日期
     */
    DATE("日期"),
    /**
     * 附件上传
     */
    UPLOAD("附件上传"),
    /**
     * 流水号
     */
    SN("流水号"),

    /**
     * 标题，单行文本
     */
    TITLE("标题"),

    /**
     * 字典选择框， 提供一个字典选择框
     */
    DICT("数据字典"),

    /**
     * 多字典选项： 多字典项选择
     */
    DICTS("多字典"),

    /**
     * OPTION 意见： 用户或者领导的审批意见
     */
    OPTION("意见"),

    /**
     * CURUSER 当前用户： 显示为文本框的当前用户的信息
     */
    CURUSER("当前用户"),

    /**
     * CURDEPT 当前部门： 显示当前用户所在的部门名称
     */
    CURDEPT("当前部门"),

    /**
     * CURDATE 当前日期： 用于当前日期显示
     */
    CURDATE("当前日期"),

    /**
     * SELECTUSER 选择人： 选择一个系统用户
     */
    SELECTUSER("选择人"),

    /**
     * SELECTROLE 选择组： 选择一个角色
     */
    SELECTROLE("选择组"),

    /**
     * SELECTDEPT 选择机构： 选择一个内部机构
     */
    SELECTDEPT("选择机构"),

    /**
     * 通过RADIO单选框， 提供选项是否
     */
    RADIOSCHECK("是否同意审批"),
    /**
     * BUSLINK 提供一个业务链接
     */
    BUSLINK("业务链接");

    /**
     * Human-readable label passed in by each constant; getDescription returns it and the JSON form
     * writes it under description.
     */
    private String description;

    /**
     * 控制类型与表单插件类型的键值对
     */
    public static Map<CtrlType, PluginType> typeMap;
    static {
        // Enum static blocks run after every constant has been built, so the constants are ready
        // to use as keys here. A constant added without a put below has no plugin, and a lookup
        // for it returns null.
        typeMap = new HashMap<>();
        typeMap.put(CtrlType.TEXT, PluginType.TEXT);
        typeMap.put(CtrlType.HIDDEN, PluginType.HIDDEN);
        typeMap.put(CtrlType.TEXTAREA, PluginType.TEXTAREA);
        typeMap.put(CtrlType.SELECT, PluginType.SELECT);
        typeMap.put(CtrlType.CHECKBOX, PluginType.CHECKBOX);
        typeMap.put(CtrlType.RADIO, PluginType.RADIO);
        typeMap.put(CtrlType.NUMBER, PluginType.TEXT);
        typeMap.put(CtrlType.DATE, PluginType.TEXT);
        typeMap.put(CtrlType.UPLOAD, PluginType.UPLOAD);
        typeMap.put(CtrlType.SN, PluginType.TEXT);
        typeMap.put(CtrlType.TITLE, PluginType.TEXT);
        typeMap.put(CtrlType.DICT, PluginType.SELECT);
        typeMap.put(CtrlType.DICTS, PluginType.TEXTAREA);
        typeMap.put(CtrlType.OPTION, PluginType.TEXT);
        typeMap.put(CtrlType.CURUSER, PluginType.TEXT);
        typeMap.put(CtrlType.CURDEPT, PluginType.TEXT);
        typeMap.put(CtrlType.CURDATE, PluginType.TEXT);
        typeMap.put(CtrlType.SELECTUSER, PluginType.TEXT);
        typeMap.put(CtrlType.SELECTROLE, PluginType.TEXT);
        typeMap.put(CtrlType.SELECTDEPT, PluginType.TEXT);
        typeMap.put(CtrlType.RADIOSCHECK, PluginType.RADIO);
        typeMap.put(CtrlType.BUSLINK, PluginType.TEXT);
    }

    CtrlType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the position in declaration order, for example TEXT is 0 and BUSLINK is 21;
     * reordering or inserting constants changes these values.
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
