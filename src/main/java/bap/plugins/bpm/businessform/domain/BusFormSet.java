/*
 * A JPA entity mapped to table bpm_bus_form_set that stores one business form's save settings: a
 * form key and four script texts, held as large objects, to run before and after saving on the
 * front end and on the back end. It inherits its id and audit fields from AuditEntity, and exposes
 * the id as its RcsEntity field, key and value. toJSONString turns the settings and the audit
 * fields into one JSON object.
 */
package bap.plugins.bpm.businessform.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

@Entity
@Description("业务表单保存设置")
@Table(name = "bpm_bus_form_set")
public class BusFormSet extends AuditEntity implements RcsEntity, JSONString {

	/**
	 * 业务表单KEY
	 */
	@Description("表单KEY")
	@Column(name = "formkey", length = 64)
	private String key;
	
	/**
	 * 前端保存前置脚本
	 */
	@Description("前端保存前置脚本")
	@Column(name = "fefront")
	@Lob
	private String feFront;
	
	/**
	 * 前端保存完成后置脚本
	 */
	@Description("前端保存后置脚本")
	@Column(name = "fepost")
	@Lob
	private String fePost;
	
	/**
	 * 后端保存前置脚本
	 */
	@Description("后端保存前置脚本")
	@Column(name = "befront")
	@Lob
	private String beFront;
	
	/**
	 * 后端保存完成后脚本
	 */
	@Description("后端保存后置脚本")
	@Column(name = "bepost")
	@Lob
	private String bePost;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFeFront() {
		return feFront;
	}

	public void setFeFront(String feFront) {
		this.feFront = feFront;
	}

	public String getFePost() {
		return fePost;
	}

	public void setFePost(String fePost) {
		this.fePost = fePost;
	}

	public String getBeFront() {
		return beFront;
	}

	public void setBeFront(String beFront) {
		this.beFront = beFront;
	}

	public String getBePost() {
		return bePost;
	}

	public void setBePost(String bePost) {
		this.bePost = bePost;
	}

	@Override
	public String getRcsField() {
		// Names the column "id"; getRcsKey reads the id through getId() and getRcsValue reads the
		// inherited field directly, so both give the same value unless getId is overridden.
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return this.getId();
	}

	@Override
	public Object getRcsValue() {
		return this.id;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try{
			// org.json removes a key when its value is null, so unset scripts or audit fields are
			// left out of the output rather than written as null.
			jsonObject.put("id", this.id);
			jsonObject.put("key", this.key);
			jsonObject.put("feFront", this.feFront);
			jsonObject.put("fePost", this.fePost);
			jsonObject.put("beFront", this.beFront);
			jsonObject.put("bePost", this.bePost);
			jsonObject.put("chuangJR",this.chuangJR);
			jsonObject.put("chuangJShJ", this.chuangJShJ);
			jsonObject.put("xiuGR", this.xiuGR);
			jsonObject.put("xiuGShJ", this.xiuGShJ);
		}catch(JSONException e){
			// On failure the error is only logged, and the object is still serialized with
			// whatever keys were put before the exception.
			LoggerBox.EXCEPTION_LOGGER.record("业务表单保存设置转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}

}
