/*
 * Defines variable-name prefixes with Chinese labels. ProInfo and ProRun build their variable
 * names from the constant name itself, not the label, and each prefix serializes to JSON as name,
 * position and label.
 */
package bap.plugins.bpm.prorun.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 变量前缀 枚举类
 */
public enum VarPre implements JSONString {

    /**
     * Each constant name ends with an underscore, so an appended suffix reads cleanly; renaming a
     * constant renames every variable derived from it.
     */
    BPM_TASKDEFKEY_("流程任务KEY"), // 流程任务KEY
    BPM_SUBPROCESS_("子流程"), // 子流程 prefix
    BPM_CALLACTIVITY_("子过程"), // 子过程 prefix
    BPM_PROINFOVAR_("流程信息变量"), // 流程信息变量
    BPM_PRORUNVAR_("流程运行变量"), // 流程运行变量
    /**
     * This name begins with BPM_PRORUNVAR_, so a prefix test for that shorter constant also
     * matches names built on this one.
     */
    BPM_PRORUNVAR_ASSIGNEE_("流程运行的人员变量"), // 流程运行的人员变量
    BPM_FLOWCONDVAR_("条件变量"); // 条件变量

    private String description; // 描述

    // 构造函数
    VarPre(String description)
    {
        this.description = description;
    }

    /**
     * 获取描述
     * @return 描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取顺序值
     * @return 顺序值
     */
    public int getOrdinal()
    {
        return ordinal();
    }

    /**
     * 枚举转JSON字符串
     * @return JSON字符串
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("name", name());
            jsonObject.put("ordinal", ordinal());
            jsonObject.put("description", description);
        }
        catch (JSONException ex)
        {
            LoggerBox.EXCEPTION_LOGGER.record("枚举VarPre转JSON发生异常。", ex);
        }

        return jsonObject.toString();
    }
}
