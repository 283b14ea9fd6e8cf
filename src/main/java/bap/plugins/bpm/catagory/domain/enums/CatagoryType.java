/*
 * Lists the category kinds, each with a display description, and renders each constant as a JSON
 * object holding its constant name, ordinal and description.
 */
package bap.plugins.bpm.catagory.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 
 * @action	 类别类型枚举类
 */
public enum CatagoryType implements JSONString{

	/**业务实体**/
	BUS_ENT("业务实体"),
	/**业务定义**/
	BUS_DEF("业务定义"),
	/**表单分类**/
	FORM("表单分类"),
	/**流程分类**/
	PRO_TYPE("流程分类"),
	/**数据字典**/
	DATA_DIC("数据字典"),
	/**流程定义**/
	PRO_DEF("流程定义");
	
	private String description;
	
	private CatagoryType(String description){
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Other code here picks a type by this position through values(), so reordering or inserting
	 * constants changes which type a given number selects.
	 */
	public int getOrdinal() {
		return ordinal();
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("name", this.name());
			jsonObject.put("ordinal", this.ordinal());
			jsonObject.put("description", this.description);
		} catch (JSONException e) {
			// On a put failure the error is logged and whatever fields were already added are
			// still returned as the JSON text.
			LoggerBox.EXCEPTION_LOGGER.record("枚举CatagoryType转JSON发生异常。", e);
		}
		
		return jsonObject.toString();
	}
}
