/*
 * Process element kinds: start and end events, tasks, subprocesses, the gateway variants and
 * sequence flows. Each carries a camel-case type key that getDescription returns and toJSONString
 * exports with its name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 节点类型定义。
 */
public enum NodeType implements JSONString {
    // 开始节点
    START("startEvent"),
    // 结束节点
    END("endEvent"),
    // 任务节点
    USERTASK("userTask"),
    //  嵌入子流程
    SUBPROCESS("subProcess"),
    // 调用子流程
    callActivity("callActivity"),
    // 服务节点
    SERVICETASK("serviceTask"),
    // 网关
    GATEWAY("gateWay"),
    // 并行网关
    PARALLELGATEWAY("parallelGateway"),
    // 包容网关
    INCLUSIVEGATEWAY("inclusiveGateway"),
    // 排他网关
    EXCLUSIVEGATEWAY("exclusiveGateway"),
    // 连线
    SEQUENCEFLOW("sequenceFlow")
    ;

    /**
     * A type key such as "userTask" or "parallelGateway", not display text; GATEWAY holds the
     * generic "gateWay".
     */
    private String description;

    NodeType(String description){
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
     * SEQUENCEFLOW gives name "SEQUENCEFLOW", ordinal 10 and description "sequenceFlow". A
     * JSONException is logged and the partial object is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举NodeType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
