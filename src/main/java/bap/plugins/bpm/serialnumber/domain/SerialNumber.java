/*
 * JPA entity for table bpm_sn that holds one serial-number definition: name, code, a regulation
 * string, build type and number length. It also holds the counter state: current date, initial
 * value, current value and step. The id, deleted, isValid and audit fields it serializes come from
 * AuditEntity. Implementing RcsEntity keys it on id, and JSONString lets services return it
 * directly as JSON text.
 */
package bap.plugins.bpm.serialnumber.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.serialnumber.domain.enums.BuildType;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Bpm流水号实体类
 */
@Entity
@Description("流水号")
@Table(name = "bpm_sn")
public class SerialNumber extends AuditEntity implements RcsEntity, JSONString {
	@Description("流水号名称")
	@Column(name = "name", length = 64)
	private String name;

	@Description("流水号代号")
	@Column(name = "code", length = 20)
	private String code;

	@Description("流水号规则")
	@Column(name = "regulation", length = 128)
	private String regulation;

	/**
	 * Stored as the ordinal, so reordering or inserting BuildType constants changes what existing
	 * rows mean.
	 */
	@Description("生成类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "buildType")
	private BuildType buildType;

	/**
	 * JPA applies length only to string columns, so this and the other int lengths do not size the
	 * columns.
	 */
	@Description("流水号长度")
	@Column(name = "noLength", length = 11)
	private int noLength;

	@Description("当前日期")
	@Column(name = "curdate", length = 20)
	private String curDate;

	@Description("初始值")
	@Column(name = "initval", length = 11)
	private int initValue;

	@Description("当前值")
	@Column(name = "curval", length = 11)
	private int curValue;

	@Description("步长")
	@Column(name = "step", length = 5)
	private int step;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRegulation() {
		return regulation;
	}

	public void setRegulation(String regulation) {
		this.regulation = regulation;
	}

	public BuildType getBuildType() {
		return buildType;
	}

	public void setBuildType(BuildType buildType) {
		this.buildType = buildType;
	}

	public int getNoLength() {
		return noLength;
	}

	public void setNoLength(int noLength) {
		this.noLength = noLength;
	}

	public String getCurDate() {
		return curDate;
	}

	public void setCurDate(String curDate) {
		this.curDate = curDate;
	}

	public int getInitValue() {
		return initValue;
	}

	public void setInitValue(int initValue) {
		this.initValue = initValue;
	}

	public int getCurValue() {
		return curValue;
	}

	public void setCurValue(int curValue) {
		this.curValue = curValue;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * The RCS field is named "id" and both the key and the value return the entity id.
	 */
	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return getId();
	}

	@Override
	public Object getRcsValue() {
		return id;
	}

	/**
	 * Builds a flat JSON object; org.json drops keys whose value is null, so an unset name or code
	 * is absent rather than null.
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			jsonObject.put("code", code);
			jsonObject.put("regulation", regulation);
			// BuildType is a JSONString, so it is embedded as a nested object with name, ordinal
			// and description.
			jsonObject.put("buildType", buildType);
			jsonObject.put("noLength", noLength);
			jsonObject.put("curDate", curDate);
			jsonObject.put("initValue", initValue);
			jsonObject.put("curValue", curValue);
			jsonObject.put("step", step);
			jsonObject.put("deleted", deleted);
			// isValid becomes an object, e.g. true gives value true and description "有效".
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
		} catch (JSONException e) {
			// On a JSONException the keys added before the failure are still returned.
			LoggerBox.EXCEPTION_LOGGER.record("流水号转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
