/*
 * User roles relative to a task: current handler and those who have already handled it. Each has a
 * label that toJSONString writes with the constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public enum UserIdentity implements JSONString {

	ASSIGNEE("当前办理人"),
	COMPLETEUSER("已办理人员");

	private String description;

    UserIdentity(String description){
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
     * COMPLETEUSER gives name "COMPLETEUSER", ordinal 1 and description "已办理人员". Any JSONException
     * is logged and the partial object is returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举UserIdentity转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
