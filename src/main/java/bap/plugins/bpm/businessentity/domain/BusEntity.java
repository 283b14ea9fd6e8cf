/*
 * Maps a business entity to table bpm_bus_entity with its name, description, target table name and
 * whether its physical table has been generated. Its category comes from CatagoryEntity. Two lazy
 * one-to-many views read the same BusField rows and differ only in their filter. toJSONString
 * flattens the entity for the UI and turns the two boolean flags into value/description pairs.
 */
package bap.plugins.bpm.businessentity.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.util.rest.RESTUtil;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * BAP业务实体
 */
@Entity
@Description("业务实体")
@Table(name = "bpm_bus_entity")
public class BusEntity extends CatagoryEntity implements RcsEntity, JSONString
{
	@Description("实体名称")
	@Column(name = "name", length = 128)
	private String name;
	@Description("实体描述")
	@Column(name = "description", length = 128)
	private String description;
	@Description("是否已经生成物理表")
	@Column(name = "isCreated")
	private boolean isCreated;
	@Description("表名")
	@Column(name = "tablename", length = 128)
	private String tableName;
	/**
	 * BusField owns this relationship through its busEntity property, so adding to this list alone
	 * does not link a field. Removing or refreshing the entity cascades to its fields. The
	 * deleted=0 filter keeps soft-deleted fields out.
	 */
	@Description("字段集合")
	@OneToMany(mappedBy = "busEntity", fetch = FetchType.LAZY, cascade =
	{ CascadeType.REMOVE, CascadeType.REFRESH })
	@OrderBy(value = "orderCode")
	@Where(clause = "deleted=0")
	private List<BusField> busFieldList;
	/**
	 * The same rows with an extra isValid=1 filter, so a field with deleted=0 and isValid=0 is in
	 * busFieldList but not here.
	 */
	@Description("字段集合")
	@OneToMany(mappedBy = "busEntity", fetch = FetchType.LAZY, cascade =
	{ CascadeType.REMOVE, CascadeType.REFRESH })
	@OrderBy(value = "orderCode")
	@Where(clause = "deleted=0 and isValid=1")
	private List<BusField> busFieldCreateList;

	
	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}


	/**
	 * The boolean getter isCreated and the setter setCreated form the bean property "created", not
	 * "isCreated".
	 */
	public boolean isCreated()
	{
		return isCreated;
	}


	public void setCreated(boolean isCreated)
	{
		this.isCreated = isCreated;
	}


	public String getTableName()
	{
		return tableName;
	}


	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}


	public List<BusField> getBusFieldList()
	{
		return busFieldList;
	}


	public void setBusFieldList(List<BusField> busFieldList)
	{
		this.busFieldList = busFieldList;
	}


	public List<BusField> getBusFieldCreateList()
	{
		return busFieldCreateList;
	}


	public void setBusFieldCreateList(List<BusField> busFieldCreateList)
	{
		this.busFieldCreateList = busFieldCreateList;
	}


	@Override
	public String getRcsField()
	{
		// Names "id" as the key field; getRcsKey below returns the entity id through getId().
		return "id";
	}

	@Override
	public Object getRcsKey()
	{
		return getId();
	}

	@Override
	public Object getRcsValue()
	{
		return id;
	}

	
	/**
	 * 按排版需求改写JSON并返回
	 * @return JSON字符串
	 */
	@Override
	public String toJSONString()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so a null name, description or tableName
			// is absent from the output instead of written as null.
			jsonObject.put("id", id);
			jsonObject.put("catagory", catagory);
			jsonObject.put("name", name);
			jsonObject.put("description", description);
			// For example, isCreated true becomes {"value":true,"description":"是"} and false gives
			// "否" as the description.
			jsonObject.put("isCreated", RESTUtil.newObject().put("value", isCreated).put("description", isCreated ? "是" : "否"));
			jsonObject.put("tableName", tableName);
			jsonObject.put("deleted", deleted);
			// isValid, deleted and the creator and modifier fields come from the superclass chain,
			// not from this class.
			jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
		}
		catch (JSONException e)
		{
			// After logging, the method still returns the object built so far, so the JSON may
			// lack the keys that follow the failing put.
			LoggerBox.EXCEPTION_LOGGER.record("业务实体转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
