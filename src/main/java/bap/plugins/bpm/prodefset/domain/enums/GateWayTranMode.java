/*
 * Gateway routing modes, each carrying a display label that toJSONString writes out along with the
 * constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 网关流转模式。
 */
public enum GateWayTranMode implements JSONString {
    //  同意与否
    AGREEORNO("同意与否"),
    //  选择路径
    SELECTTRAN("选择路径"),
    //  条件设置
    FLOWCOND("条件设置");

    private String description;

    GateWayTranMode(String description){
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
     * FLOWCOND serializes to name "FLOWCOND", ordinal 2 and description "条件设置". A failed put is
     * logged and the partial object is still returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举GateWayTranMode转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
