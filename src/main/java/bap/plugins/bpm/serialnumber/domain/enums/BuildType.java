/*
 * Lists the two ways a serial number is generated, each with a Chinese description. DAY restarts
 * counting from the initial value each day, and INCREASE keeps increasing. Each constant
 * serializes to JSON as its name, ordinal and description.
 */
package bap.plugins.bpm.serialnumber.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流水号生成类型 枚举类
 */
public enum BuildType implements JSONString {
	/**
	 * Order matters: DAY is 0 and INCREASE is 1, the values stored in the database and posted by
	 * forms.
	 */
	DAY("每天生成.每天从初始值开始计数"), INCREASE("递增.流水号一直增加");

	private String description;

	private BuildType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Exposes the ordinal as a bean property so views can read it.
	 */
	public int getOrdinal() {
		return ordinal();
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", this.name());
			jsonObject.put("ordinal", ordinal());
			jsonObject.put("description", description);
		} catch (JSONException e) {
			LoggerBox.EXCEPTION_LOGGER.record("枚举BuildType转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
