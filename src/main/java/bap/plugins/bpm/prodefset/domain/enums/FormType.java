/*
 * The two form sources for a process definition, each with a display label that toJSONString
 * exports with its name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程定义表单的表单类型，常量种类。
 */
public enum FormType implements JSONString {
    // 用户自动生成表单
    ONLINE("online在线表单"),
    // 使用URL表单
    URL("URL表单");

    private String description;

    FormType(String description){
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
     * Builds a JSON object with name, ordinal and description; URL gives "URL", 1, "URL表单". If a
     * put fails, the error is logged and whatever was already added is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举FormType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
