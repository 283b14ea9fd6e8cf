/*
 * Persists a common opinion text attached to a form field, with a frequency count, in
 * bpm_form_fieldOpinion, and renders it as JSON alongside the inherited audit fields. Each row
 * points to its FormField through the lazily loaded formFieldid column.
 */
package bap.plugins.bpm.formdefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * @Description: 表单字段公共意见
 */
@Entity
@Description("表单字段公共意见")
@Table(name = "bpm_form_fieldOpinion")
public class FormFieldOpinion extends AuditEntity implements RcsEntity, JSONString {
	/**
	 * 所属表单字段
	 */
	@Description("所属表单字段")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "formFieldid")
	private FormField formField;
	/**
	 * 公共意见
	 */
	@Description("公共意见")
	@Column(name = "publicOpinion")
	private String publicOpinion;
	/**
	 * 词频数
	 */
	@Description("词频数")
	@Column(name = "frequency")
	private Long frequency;

	public FormField getFormField() {
		return formField;
	}

	public void setFormField(FormField formField) {
		this.formField = formField;
	}

	public String getPublicOpinion() {
		return publicOpinion;
	}

	public void setPublicOpinion(String publicOpinion) {
		this.publicOpinion = publicOpinion;
	}

	/**
	 * frequency is a Long wrapper, so it is null until set, and unboxing it to a long in that case
	 * throws NullPointerException.
	 */
	public Long getFrequency() {
		return frequency;
	}

	public void setFrequency(Long frequency) {
		this.frequency = frequency;
	}

	@Override
	public String getRcsField() {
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
	/**
	 * 转换为JSON字符串
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			// org.json renders a JSONString value through its toJSONString, so the output nests
			// FormField's own JSON here. That reads the lazily loaded field when the text is
			// produced.
			jsonObject.put("formField", formField);
			jsonObject.put("publicOpinion", publicOpinion);
			jsonObject.put("frequency", frequency);
			
			jsonObject.put("deleted", deleted);
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
		} catch (JSONException e) {
			// Failures are logged, not rethrown, and the partly filled object is still returned.
			LoggerBox.EXCEPTION_LOGGER.record("表单字段定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
