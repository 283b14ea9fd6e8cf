/*
 * Maps one row of bpm_catagory as a JPA entity that forms a tree through parent and the child
 * list, with lazily loaded business definitions and process models hanging off each node. Setting
 * the name also derives the code. The RcsEntity methods expose id and name as a key/value pair,
 * and toJSONString renders the entity while nesting its parent chain.
 */
package bap.plugins.bpm.catagory.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.util.pinyin4j.Hanzi2Pinyin;
import bap.util.rest.RESTUtil;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

@Entity
@Description("分类")
@Table(name = "bpm_catagory")
public class Catagory extends AuditEntity implements RcsEntity, JSONString {
	
	/**
	 * Stored as the enum ordinal, so reordering or inserting CatagoryType constants changes the
	 * meaning of rows already saved.
	 */
	@Description("分类类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "type")
	private CatagoryType type;

	@Description("分类名称")
	@Column(name = "name", length = 50)
	private String name;

	@Description("分类编码")
	@Column(name = "code", length = 50)
	private String code;

	@Description("父分类")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parentid")
	private Catagory parent;
	
	/**
	 * Only children with deleted=0 and isValid=1 are loaded, sorted by orderCode; REMOVE cascades
	 * to those loaded children when this category is removed.
	 */
	@Description("子分类集合")
	@OneToMany(mappedBy = "parent", fetch = FetchType.LAZY,  cascade={CascadeType.REMOVE, CascadeType.REFRESH})
	@OrderBy(value = "orderCode")
	@Where(clause = "deleted=0 and isValid=1")
	private List<Catagory> catagoryList;
	
	/**
	 * Unlike the child list, these two collections also require isReleased=1, so unreleased
	 * definitions and models never appear here.
	 */
	@Description("业务定义集合")
	@OneToMany(mappedBy = "catagory", fetch = FetchType.LAZY,  cascade={CascadeType.REMOVE, CascadeType.REFRESH})
	@Where(clause = "deleted=0 and isReleased=1 and isValid=1")
	private List<BusDefinition> busDefinitionList;
	
	@Description("流程模型集合")
	@OneToMany(mappedBy = "catagory", fetch = FetchType.LAZY,  cascade={CascadeType.REMOVE, CascadeType.REFRESH})
	@Where(clause = "deleted=0 and isReleased=1 and isValid=1")
	private List<ProModel> bpmReModelList;
	
	@Description("排序索引")
	@Column(name = "ordercode", length = 11)
	private int orderCode;
	
	
	public CatagoryType getType() {
		return type;
	}

	public void setType(CatagoryType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Setting the name overwrites code with a value Hanzi2Pinyin derives from it, so a custom
		// code survives only if setCode runs after setName.
		this.name = name;
		//根据名称设置编码
		this.code = Hanzi2Pinyin.getAttributeName(name);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Catagory getParent() {
		return parent;
	}

	public void setParent(Catagory parent) {
		this.parent = parent;
	}

	public List<Catagory> getCatagoryList() {
		return catagoryList;
	}

	public void setCatagoryList(List<Catagory> catagoryList) {
		this.catagoryList = catagoryList;
	}

	public List<BusDefinition> getBusDefinitionList() {
		return busDefinitionList;
	}

	public void setBusDefinitionList(List<BusDefinition> busDefinitionList) {
		this.busDefinitionList = busDefinitionList;
	}

	public List<ProModel> getBpmReModelList() {
		return bpmReModelList;
	}

	public void setBpmReModelList(List<ProModel> bpmReModelList) {
		this.bpmReModelList = bpmReModelList;
	}

	public int getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(int orderCode) {
		this.orderCode = orderCode;
	}

	@Override
	public String getRcsField() {
		// Together with getRcsKey and getRcsValue, this describes the entity as its id mapped to
		// its name.
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return this.getId();
	}

	@Override
	public Object getRcsValue() {
		return this.name;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", this.id);
			jsonObject.put("type", this.type);
			jsonObject.put("name", this.name);
			// parent is itself a JSONString, so serialising nests its JSON and, recursively, the
			// whole chain up to the root, loading each lazy parent; for a root, put with null
			// removes the key, so no "parent" appears.
			jsonObject.put("parent", this.parent);
			jsonObject.put("orderCode", this.orderCode);
			jsonObject.put("deleted", this.deleted);
			// isValid becomes an object; for example, true gives
			// {"value":true,"description":"有效"}.
			jsonObject.put("isValid", RESTUtil.newObject()
					.put("value", this.isValid)
					.put("description", this.isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", this.chuangJR);
			jsonObject.put("chuangJShJ", this.chuangJShJ);
			jsonObject.put("xiuGR", this.xiuGR);
			jsonObject.put("xiuGShJ", this.xiuGShJ);
		} catch (JSONException e) {
			// A JSON error is only logged, so the fields put before it are still returned.
			LoggerBox.EXCEPTION_LOGGER.record("分类转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
