/*
 * How the choice among several next task nodes is shown, each constant holding a short lowercase
 * key that toJSONString exports with its name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 多路(任务节点)选择的展示类型。
 */
public enum NextTaskShowType implements JSONString {
    //  radio-选择路径
    RADIO("radio"),
    //  checkbox-选择路径
    CHECKBOX("checkbox"),
    //  显示全部
    ALL("all");

    /**
     * Holds the key "radio", "checkbox" or "all" rather than display text.
     */
    private String description;

    NextTaskShowType(String description){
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
     * CHECKBOX gives name "CHECKBOX", ordinal 1 and description "checkbox". Errors during put are
     * logged, and the partly built object is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举NextTaskShowType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
