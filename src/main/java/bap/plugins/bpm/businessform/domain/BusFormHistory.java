/*
 * JPA entity in bpm_bus_form_his that stores a snapshot of a business form's designed HTML, with a
 * name, a description and a lazily loaded link to the BusForm it belongs to. Audit fields come
 * from AuditEntity. Like BusForm, it reports its id for RCS lookups and writes itself as JSON
 * through toJSONString.
 */
package bap.plugins.bpm.businessform.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

@Entity
@Description(value ="业务表单HTML设计历史记录")
@Table(name = "bpm_bus_form_his")
public class BusFormHistory extends AuditEntity implements RcsEntity,JSONString{
	
	/**
	 * 表单名称
	 */
	@Description(value = "表单名称")
	@Column(name = "name",length=128)	
	private String name;
	
	/**
	 * 描述
	 */
	@Description(value = "描述")
	@Column(name = "description",length=128)	
	private String description;
	
	/**
	 * 对应业务表单
	 */
	@Description(value = "对应业务表单")
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="busformid")
	private BusForm busForm;
	
	/**
	 * 表单html数据
	 */
	@Lob
	@Description(value = "表单html数据")
	@Column(name = "html")	
	private String html;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BusForm getBusForm() {
		return busForm;
	}

	public void setBusForm(BusForm busForm) {
		this.busForm = busForm;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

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
		return this.id;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", this.id);
			jsonObject.put("name", this.name);
			jsonObject.put("description", this.description);
			// BusForm implements JSONString, so when this object is written out, org.json embeds
			// the form's own toJSONString output here. A null busForm leaves the key out.
			jsonObject.put("busForm", this.busForm);
			jsonObject.put("html", this.html);
			// Only the creator and the creation time are written; the modifier fields that BusForm
			// includes are not part of this record's JSON.
			jsonObject.put("chuangJR", this.chuangJR);
			jsonObject.put("chuangJShJ", this.chuangJShJ);
		} catch (JSONException e) {
			// As in BusForm, the logged failure still returns the keys added so far.
			LoggerBox.EXCEPTION_LOGGER.record("业务表单HTML设计历史记录转JSON发生异常。",e);
		}
		return jsonObject.toString();
	}
	
}
