/*
 * Holds the names of process-information variables, most built by appending a suffix to the
 * constant name of VarPre.BPM_PROINFOVAR_. Each constant serializes to JSON as its name, position
 * and that variable name.
 */
package bap.plugins.bpm.prorun.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程信息 枚举类
 */
public enum ProInfo implements JSONString {

    /**
     * The description field holds the full variable name, here "BPM_PROINFOVAR_proInstName";
     * renaming the VarPre constant changes every such name.
     */
    PROINSTNAME(VarPre.BPM_PROINFOVAR_.name() + "proInstName"), // 流程实例名称
    PROINSTDESC(VarPre.BPM_PROINFOVAR_.name() + "proInstDesc"), // 流程实例描述
    /**
     * Unlike the others, this name carries no prefix and is just "initiator".
     */
    INITIATOR("initiator"), // 流程发起人
    ASSIGNEEIDOFBUSSET(VarPre.BPM_PROINFOVAR_.name() + "assigneeIdOfBusSet"), // 业务设置的办理人ID
    SUBMITPERSON(VarPre.BPM_PROINFOVAR_.name() + "submitPerson"), // 提交人
    SUBMITDATE(VarPre.BPM_PROINFOVAR_.name() + "submitDate"), // 提交时间
    CHECKSTATUSNO(VarPre.BPM_PROINFOVAR_.name() + "checkStatusNo"), // 审核状态
    CHECKSTATUSNAME(VarPre.BPM_PROINFOVAR_.name() + "checkStatusName"), // 审核名称
    SELECTTRAN(VarPre.BPM_PROINFOVAR_.name() + "selectTran"), // 选择路径
    /**
     * Differs from ProRun.CURRENTTHREADLOCALUUID only by its prefix, so the two resolve to
     * distinct variable names.
     */
    CURRENTTHREADLOCALUUID(VarPre.BPM_PROINFOVAR_.name() + "currentThreadLocalUUID"), // 当前线程本地变量UUID
    REPORTDEPTNAME(VarPre.BPM_PROINFOVAR_.name() + "reportDeptName"); // 申报单位名称

    private String description; // 描述

    // 构造函数
    ProInfo(String description)
    {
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
        return ordinal();
    }

    /**
     * 枚举转JSON字符串
     * @return JSON字符串
     */
    @Override
    public String toJSONString() {
        // For PROINSTNAME this yields name "PROINSTNAME", ordinal 0 and description
        // "BPM_PROINFOVAR_proInstName". A JSONException is logged, and the partial object is
        // returned.
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("name", name());
            jsonObject.put("ordinal", ordinal());
            jsonObject.put("description", description);
        }
        catch (JSONException ex)
        {
            LoggerBox.EXCEPTION_LOGGER.record("枚举ProInfo转JSON发生异常。", ex);
        }

        return jsonObject.toString();
    }
}
