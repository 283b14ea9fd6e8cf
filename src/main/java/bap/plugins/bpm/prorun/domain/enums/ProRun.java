/*
 * Names the process-run variables: every constant appends a suffix to the constant name of
 * VarPre.BPM_PRORUNVAR_ and keeps the result in its description field. Like the other enums in
 * this package, it exposes that string, its declaration position, and a JSON form combining name,
 * position and string.
 */
package bap.plugins.bpm.prorun.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程运行 枚举类
 */
public enum ProRun implements JSONString {

    /**
     * Yields "BPM_PRORUNVAR_startUserId". Suffixes are case-sensitive: some start lower-case and
     * others, such as "BusinessKey", start upper-case, so copy them exactly.
     */
    STARTUSERID(VarPre.BPM_PRORUNVAR_.name() + "startUserId"), // 开始用户ID
    PRORUNSTATE(VarPre.BPM_PRORUNVAR_.name() + "proRunState"), // 流程运行状态
    BPMPROINSTID(VarPre.BPM_PRORUNVAR_.name() + "bpmProInstId"), // 流程实例ID
    BUSINESSKEY(VarPre.BPM_PRORUNVAR_.name() + "BusinessKey"), // 工作流业务键变量名
    BUSENTITYTITLE(VarPre.BPM_PRORUNVAR_.name() + "BusEntityTitle"), // 业务实体名称
    GROUPSOFSTARTUSER(VarPre.BPM_PRORUNVAR_.name() + "GroupsOfStartUser"), // 开始用户的机构
    RETURNAGAINDESTTASKDEFKEY(VarPre.BPM_PRORUNVAR_.name() + "ReturnAgainDestTaskDefKey"), // 工作流回退目标变量名
    RETURNAGAINRESOURCETASKDEFKEY(VarPre.BPM_PRORUNVAR_.name() + "ReturnAgainResourceTaskDefKey"), // 工作流回退起始变量名
    FLOWVARNAME(VarPre.BPM_PRORUNVAR_.name() + "FlowVarName"), // 流程变量名变量名
    FLOWVARVALUE(VarPre.BPM_PRORUNVAR_.name() + "FlowVarValue"), // 流程变量值变量名
    /**
     * This is the only value that ends with an underscore, giving "BPM_PRORUNVAR_BusEntityCode_".
     */
    BUSENTITYCODE(VarPre.BPM_PRORUNVAR_.name() + "BusEntityCode_"), // 业务实体编码
    BUSENTITYFIELDNAMECODE(VarPre.BPM_PRORUNVAR_.name() + "BusEntityFieldNameCode"), // 业务实体字段名键
    BUSENTITYFIELDVALUECODE(VarPre.BPM_PRORUNVAR_.name() + "BusEntityFieldValueCode"), // 业务实体字段值键
    /**
     * Resolves to "BPM_PRORUNVAR_currentThreadLocalUUID", a different name from
     * ProInfo.CURRENTTHREADLOCALUUID.
     */
    CURRENTTHREADLOCALUUID(VarPre.BPM_PRORUNVAR_.name() + "currentThreadLocalUUID"), // 当前线程本地缓存UUID
    BPMPROINSTTASKASSIGNID(VarPre.BPM_PRORUNVAR_.name() + "bpmProInstTaskAssignId"), // 工作流运行指派符ID
    BPMPROINSTTASKUSERSETID(VarPre.BPM_PRORUNVAR_.name() + "bpmProInstTaskUserSetId"), // 工作流运行指派对象集ID
    BPMPROINSTTASKUSERSETMAP(VarPre.BPM_PRORUNVAR_.name() + "bpmProInstTaskUserSetMap"), // 工作流运行指派对象集Map
    MULTIPLEUSEREXECUTIONID(VarPre.BPM_PRORUNVAR_.name() + "multipleUserExecutionID"); // 多用户节点执行ID

    private String description; // 描述

    // 构造函数
    ProRun(String description) {
        this.description = description;
    }

    /**
     * 获取描述信息
     * @return 描述信息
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
        // Declaration order fixes this value, from STARTUSERID at 0 to MULTIPLEUSEREXECUTIONID at
        // 17; adding a constant anywhere but the end shifts every later value.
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
            // If a put fails, the exception is logged and the JSON built so far is returned rather
            // than thrown.
            LoggerBox.EXCEPTION_LOGGER.record("枚举ProRun转JSON发生异常。", ex);
        }

        return jsonObject.toString();
    }
}
