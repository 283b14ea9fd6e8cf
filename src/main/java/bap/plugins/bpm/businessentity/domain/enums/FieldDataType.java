/*
 * Lists the data types a business field can take, each with a Chinese description. toJSONString
 * renders a constant as a JSON object with its name, ordinal and description.
 */
package bap.plugins.bpm.businessentity.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 业务字段数据类型
 */
public enum FieldDataType implements JSONString
{
	/**
	 * Ordinals are 0 to 3 in this order, and they appear in getOrdinal and in the JSON, so
	 * reordering changes those values.
	 */
	STRING("字符串"), INT("整型"), DATE("日期型"), LOB("大文本");

	
	private String description;

	FieldDataType(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	
	/**
	 * 返回相应类型的序号
	 * 
	 * @return 序号
	 */
	public int getOrdinal()
	{
		return ordinal();
	}

	
	/**
	 * 枚举类型转JSON
	 * 
	 * @return JSON字符串
	 */
	@Override
	public String toJSONString()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Example: INT gives name "INT", ordinal 1 and description "整型".
			jsonObject.put("name", this.name());
			jsonObject.put("ordinal", this.ordinal());
			jsonObject.put("description", this.description);
		}
		catch (JSONException e)
		{
			// On failure the exception is logged and the object built so far is still returned.
			LoggerBox.EXCEPTION_LOGGER.record("枚举CatagoryType转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
