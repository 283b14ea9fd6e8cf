/*
 * The three modes for showing process information, each with a display label that toJSONString
 * writes together with the constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 展示流程信息的模式。
 */
public enum FormViewType implements JSONString {
    //  流程表单
    WorkFLowForm("表单"),
    //  流程跟踪
    WorkFlowTrack("流程跟踪"),
    //  图形监控
    GraphicMonitoring("图形监控");

    private String description;

    FormViewType(String description){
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
     * Produces name, ordinal and description; GraphicMonitoring gives ordinal 2 and "图形监控". On
     * JSONException the error is logged and the partial object is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举FormViewType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
