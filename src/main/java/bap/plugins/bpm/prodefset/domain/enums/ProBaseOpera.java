/*
 * The basic process operations, from next step through submit, return, recall and delete. Each has
 * a display label that toJSONString exports together with the constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程基本操作枚举。
 */
public enum ProBaseOpera implements JSONString {
    //  下一步
    NextStep("下一步"),
    //  提交
    SubmitProRun("提交"),
    //  保存
    SaveData("保存"),
    //  挂起
    suspendProInst("挂起"),
    //  退回
    ReturnAgainHandle("退回"),
    //  修改办理人
    ModifyAssignee("修改办理人"),
    //  输入意见
    InputOpinion("输入意见"),
    //  跳签
    JumpSend("跳签"),
    //  申请办理
    ApplyHandle("申请办理"),
    //  取回
    BackAgainHandle("取回"),
    //  召回
    CallBackProRun("召回"),
    //  删除
    DeleteProRun("删除");

    /**
     * The display label of the operation, such as "提交" for SubmitProRun.
     */
    private String description;

    ProBaseOpera(String description){
        this.description = description;
    }

    public String getDescription(){
        return this.description;
    }

    /**
     * 获取序号
     */
    public int getOrdinal(){
        return this.ordinal();
    }

    /**
     * DeleteProRun, the last of twelve constants, gives ordinal 11 and description "删除". A failed
     * put is logged and what was built so far is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举ProBaseOpera转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
