/*
 * The ways a task's handler can be assigned, such as the initiator, a fixed assignee, candidates
 * or copying another node's handler. Each has a display label that toJSONString writes with the
 * constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 办理用户指派类型可选类型。
 */
public enum TaskUserType implements JSONString {
    //  部署流程定义时初始化
    INIT("部署流程定义时初始化"),
    //  使用子流程/子过程中第一个节点的人员配置
    USETASK("使用子流程/子过程中第一个节点的人员配置"),
    //  发起人
    START("发起人"),
    //  固定执行人
    ASSIGNEE("固定执行人"),
    //  候选(人或角色)
    CANDIDATE("候选(人或角色)"),
    //  上结点执行人指派
    DYNAMICASSIGNEE("上结点执行人指派"),
    //  与某结点相同执行人
    SAMEASSIGNEE("与某结点相同执行人"),
    //  某结点执行人所属部门角色
    DEPTROLE("某结点执行人所属部门角色"),
    //  某节点业务指派
    BUSASSIGNEE("某节点业务指派")
    ;

    /**
     * The label shown for the assignment mode; it is not used as a lookup key anywhere here.
     */
    private String description;

    TaskUserType(String description){
        this.description = description;
    }

    public String getDescription(){
        return this.description;
    }

    /**
     * 获取序号
     */
    public int getOrdinal(){
        // Returns the position in declaration order, so inserting a constant shifts every later
        // number; DEPTROLE is 7.
        return this.ordinal();
    }

    /**
     * 获取枚举名字
     */
    public String getName(){
        return this.name();
    }

    /**
     * BUSASSIGNEE serializes to name "BUSASSIGNEE", ordinal 8 and description "某节点业务指派". If a put
     * throws, the error is logged and the incomplete object is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举TaskUserType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
