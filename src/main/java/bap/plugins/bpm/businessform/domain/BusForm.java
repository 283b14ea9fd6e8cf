/*
 * JPA entity for a business form stored in bpm_bus_form. It holds a name, description, column
 * count, key, a lazily loaded link to its form definition, the designed HTML, and release,
 * main-version and version values, along with the category and audit fields inherited from
 * CatagoryEntity. It reports its id for RCS lookups. toJSONString writes it as JSON, which
 * org.json also calls when a BusForm is nested in another JSONObject. Boolean flags come out as
 * small objects holding the raw value and a Chinese display text.
 */
package bap.plugins.bpm.businessform.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.plugins.bpm.formdefinition.domain.FormDefinition;
import bap.util.rest.RESTUtil;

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
@Description(value ="业务表单")
@Table(name = "bpm_bus_form")
public class BusForm extends CatagoryEntity implements RcsEntity,JSONString{
	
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
	 * 列数
	 */
	@Description(value = "列数")
	@Column(name = "colnum",length=11)	
	private int colnum;
	
	/**
	 * 是否发布
	 */
	@Description(value = "是否发布")
	@Column(name = "isreleased")	
	private boolean isReleased;
	
	/**
	 * 表单KEY
	 */
	@Description(value = "表单KEY")
	@Column(name = "formkey",length=64)	
	private String key;
	
	/**
	 * 对应表单定义
	 */
	@Description(value = "对应表单定义")
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="formdefid")
	private FormDefinition formDef;
	
	/**
	 * 表单html数据
	 */
	@Lob
	@Description(value = "表单html数据")
	@Column(name = "html")	
	private String html;
	
	/**
	 * 是否主版本
	 */
	@Description(value = "是否主版本")
	@Column(name = "ismain")	
	private boolean isMain;
	
	/**
	 * A plain int, so a new instance has version 0 until setVersion is called.
	 */
	@Description(value = "版本号")
	@Column(name = "version",length=11)	
	private int version;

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

	public int getColnum() {
		return colnum;
	}

	public void setColnum(int colnum) {
		this.colnum = colnum;
	}

	/**
	 * Because of the is/set names, bean tools such as Spring binding see this property as
	 * "released", not "isReleased".
	 */
	public boolean isReleased() {
		return isReleased;
	}

	public void setReleased(boolean isReleased) {
		this.isReleased = isReleased;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public FormDefinition getFormDef() {
		return formDef;
	}

	public void setFormDef(FormDefinition formDef) {
		this.formDef = formDef;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * As with isReleased, the bean property name is "main", so request data must use "main" to set
	 * it.
	 */
	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String getRcsField() {
		// RCS lookups use the "id" field; getRcsKey and getRcsValue both give the same id, one
		// through getId() and one through the field directly.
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
			// org.json's put with a null value removes the key, so unset fields such as a null
			// html or formDef are left out of the output rather than written as null.
			jsonObject.put("id", this.id);
			jsonObject.put("catagory", this.catagory);
			jsonObject.put("name", this.name);
			jsonObject.put("key", this.key);
			jsonObject.put("description", this.description);
			jsonObject.put("colnum", this.colnum);
			// For example, a released form gives "isReleased":{"value":true,"description":"是"},
			// and an unreleased one gives false with "否".
			jsonObject.put("isReleased", RESTUtil.newObject().put("value", this.isReleased).put("description", this.isReleased?"是":"否"));
			jsonObject.put("key", this.key);
			jsonObject.put("formDef", this.formDef);
			jsonObject.put("html", this.html);
			jsonObject.put("isMain", RESTUtil.newObject().put("value", this.isMain).put("description", this.isMain?"是":"否"));
			jsonObject.put("version", this.version);
			jsonObject.put("deleted", this.deleted);
			// isValid follows the same value/description shape, using "有效" for true and "无效" for
			// false.
			jsonObject.put("isValid", RESTUtil.newObject().put("value", this.isValid).put("description", this.isValid?"有效":"无效"));
			jsonObject.put("chuangJR", this.chuangJR);
			jsonObject.put("chuangJShJ", this.chuangJShJ);
			jsonObject.put("xiuGR", this.xiuGR);
			jsonObject.put("xiuGShJ", this.xiuGShJ);
		} catch (JSONException e) {
			// After a JSONException is logged, the method still returns whatever keys were put
			// before the failure, so the JSON can be partial.
			LoggerBox.EXCEPTION_LOGGER.record("业务表单转JSON发生异常。",e);
		}
		return jsonObject.toString();
	}
	
}
