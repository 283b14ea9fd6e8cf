/*
 * Manages business entities, their field lists and the category tree they are filed under, through
 * baseDao HQL calls. Listing merges the page's search condition into a parameterized where clause,
 * counts first, and pages only when rows exist. Saving and updating parse a JSON array of fields,
 * turn each into a BusField with Gson and map its numeric type to FieldDataType by ordinal.
 * Updating first soft-deletes stored fields whose ids were not submitted. createTable builds a
 * column list from the live, valid fields and hands it to BusEntitytTableService to create or
 * alter a table named with the BPM_T_ prefix.
 */
package bap.plugins.bpm.businessentity.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessentity.domain.enums.BusFields;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.util.StringUtil;
import bap.util.pinyin4j.Hanzi2Pinyin;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusEntityService extends BaseService {

	/** 初始where子句 */
	private String initialWhereStr = " deleted = 0 ";
	/** 初始order子句 */
	private String initialOrderStr = "";

	/**
	 * Used only by createTable to build or alter the physical table.
	 */
	@Autowired
	private BusEntitytTableService busEntitytTableService;

	// ----- 增删改查表单

	/**
	 * 返回BusEntity列表
	 * 
	 * 调用CTProcesser处理Where子句
	 * 
	 * @param page
	 *            包括搜索条件的page
	 * @param catagoryId
	 *            分类id，为空时不按分类过滤
	 * @return 已经填充好的page
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String catagoryId) {
		WhereStatementWrapper wrapper;

		// With a category id, the base filter gains a positional parameter and the id is seeded as
		// the first param; otherwise no params are seeded.
		if (StringUtil.isNotEmpty(catagoryId)) {
			wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,
					initialWhereStr + " and catagory.id = ?",
					new Object[] { catagoryId });
		} else {
			wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,
					initialWhereStr, new Object[0]);
		}

		// The rewritten statement replaces the raw search condition, so the returned page carries
		// the clause that was actually run.
		page.searchCondition = wrapper.getStatement();
		Object[] params = wrapper.getParams();

		page.total = baseDao.getCountByHql("select count(*) from BusEntity"
				+ page.searchCondition, params);
		// Skips the data query when the count is zero, leaving page.data as it was.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(
					page.orderCondition, initialOrderStr);
			page.data = baseDao.pageByHql("from BusEntity"
					+ page.searchCondition + page.orderCondition, page.page,
					page.pageSize, params);
		}

		return page;
	}

	/** Page 2 JSON */
	@Transactional(readOnly = true)
	public String get2JSON(Page page, String catagoryId) {
		return this.get(page, catagoryId).toJSONString();
	}

	/**
	 * Default get
	 */
	@Transactional(readOnly = true)
	public BusEntity get(String id) {
		return (BusEntity) baseDao.get(BusEntity.class, id);
	}

	/** Get + 2 JSON */
	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return this.get(id).toJSONString();
	}

	/**
	 * BusField get
	 */
	@Transactional(readOnly = true)
	public String getFields2JSON(String id) {
		// The array is built from the BusField getters through org.json bean reflection.
		List<BusField> busFieldList = this.get(id).getBusFieldList();
		JSONArray jsonArray = new JSONArray(busFieldList);
		String string = jsonArray.toString();
		return string;
	}

	/**
	 * 执行BusEntity的修改
	 * 
	 * @param busEntity
	 *            提交的BusEntity
	 * @param fields
	 *            字段的JSON数组
	 * @return 修改后的BusEntity
	 */
	@Transactional
	public BusEntity put(BusEntity busEntity, String fields) {
		// Loads the stored entity and copies only the editable properties onto it, so its other
		// stored properties keep their values.
		BusEntity updateBusEntity = (BusEntity) baseDao.load(BusEntity.class,
				busEntity.getId());
		updateBusEntity.setXiuGR();
		updateBusEntity.setXiuGShJ();
		updateBusEntity.setIsValid(busEntity.getIsValid());
		updateBusEntity.setName(busEntity.getName());
		updateBusEntity.setDescription(busEntity.getDescription());

		// A category submitted with an empty id is cleared to null rather than attached.
		if (StringUtil.isEmpty(busEntity.getCatagory().getId())) {
			updateBusEntity.setCatagory(null);
		} else {
			updateBusEntity.setCatagory(busEntity.getCatagory());
		}
		baseDao.update(updateBusEntity);

		// The parameter array starts with the deleted flag 1 and the entity id, matching the first
		// two placeholders of the update below; each submitted existing field id adds a "?," and
		// is appended after them.
		StringBuilder paramsWen = new StringBuilder();
		// 封装参数的数组
		Object[] ParamsArray = ArrayUtils.EMPTY_OBJECT_ARRAY;
		// 逻辑删除不在参数id中的busfield
		ParamsArray = ArrayUtils.add(ParamsArray, 1);
		ParamsArray = ArrayUtils.add(ParamsArray, busEntity.getId());

		Gson gson = new Gson();
		JSONArray jsonArray = new JSONArray(fields);

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// 已经存在于数据库中的字段不被逻辑删除
			if (StringUtil.isNotEmpty(jsonObject.getString("id"))) {
				paramsWen.append("?").append(",");
				ParamsArray = ArrayUtils.add(ParamsArray,
						jsonObject.getString("id"));
			}
		}
		// For ids a and b the placeholders become "?,?" once the trailing comma is trimmed, giving
		// params [1, entityId, a, b]; with no existing ids every field of the entity is
		// soft-deleted instead, avoiding an empty not in() list.
		if (paramsWen.length() > 0) {
			paramsWen = paramsWen.deleteCharAt(paramsWen.length() - 1);
			baseDao.execNoResultHql("update BusField set deleted = ? "
					+ "where busEntity.id = ? " + "and id not in(" + paramsWen
					+ ")", ParamsArray);
		} else {
			baseDao.execNoResultHql("update BusField set deleted = ? "
					+ "where busEntity.id = ?", new Object[] { 1,
					busEntity.getId() });
		}
		// This second pass runs after the soft delete, so kept fields are updated and new ones
		// inserted.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			BusField busField = gson.fromJson(jsonObject.toString(),
					BusField.class);

			// 系统默认的busCode字段不做添加或修改
			if (!BusFields.busCode.name().equals(busField.getFieldName())) {

				// The type arrives as an enum ordinal; an index outside FieldDataType.values()
				// throws ArrayIndexOutOfBoundsException, and the runtime exception rolls the
				// transaction back.
				busField.setType(FieldDataType.values()[jsonObject.getInt("type")]);
				// Order follows array position, and skipped busCode entries still count: the third
				// element gets orderCode 3.
				busField.setOrderCode(i + 1);
				busField.setBusEntity(busEntity);
				// The column name is regenerated from the display name on every save, overriding
				// any submitted fieldName.
				busField.setFieldName(Hanzi2Pinyin
						.getAttributeName(busField.getName()));

				// 如果已经存在于数据库中,把他该修改的内容填入bean修改下
				if (StringUtil.isNotEmpty(jsonObject.getString("id"))) {
					busField.setXiuGR();
					busField.setXiuGShJ();
					baseDao.update(busField);
				}
				// 否则向数据库添加
				else {
					// Clears whatever id the JSON carried, such as an empty string, so the row is
					// saved without it.
					busField.setId(null);
					baseDao.save(busField);
				}
			}
		}
		return updateBusEntity;
	}

	/** Put + 2JSON */
	@Transactional
	public String put2JSON(BusEntity busEntity, String fields) {
		return put(busEntity, fields).toJSONString();
	}

	/**
	 * 创建"物理表"
	 * 
	 * @param id
	 *            BusEntity的id
	 * @return BusEntity的JSON，失败时为null
	 */
	@Transactional
	public String createTable(String id) {
		BusEntity busEntity = (BusEntity) baseDao.load(BusEntity.class, id);
		// Selects only live, valid fields. findByHql2Map keys each row by column index as a
		// string, so "0" is fieldName and "6" is id.
		List<Map<String, Object>> busFieldList = baseDao
				.findByHql2Map(
						"select fieldName,name,type,defaultVal,isRequired,length,id from BusField where busEntity.id=? and deleted=0 and isValid=true",
						new Object[] { id });

		JSONArray jsonArray = new JSONArray();

		for (Map<String, Object> map : busFieldList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("fieldName", map.get("0").toString());
			jsonObject.put("name", map.get("1").toString());
			jsonObject.put("fieldDataType", map.get("2").toString());
			// These conversions sit outside the try below, so a null in fieldName, name, type,
			// length or id propagates instead of returning null; only defaultVal falls back to an
			// empty string.
			jsonObject.put("defaultVal", map.get("3") == null ? "" : map.get("3").toString());
			jsonObject.put("isRequired", map.get("4"));
			jsonObject.put("length", map.get("5").toString());
			jsonObject.put("busFieldID", map.get("6").toString());
			jsonArray.put(jsonObject);
		}
		try {
			JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();

			// 表名只允许字母、数字、下划线、$和#
			if (busEntity.getName() == null
					|| !busEntity.getName().matches("[\\p{L}\\p{N}_$#]+")) {
				throw new IllegalArgumentException("表名不合法: "
						+ busEntity.getName());
			}

			// 验证物理表是否已经存在
			boolean isExists = true;
			// Existence is probed by selecting from the table, and any exception, not only a
			// missing table, is taken to mean it does not exist.
			try {
				jdbcTemplate.queryForList("select * from "
						+ BusFields.BPM_T_.name() + busEntity.getName());
			} catch (Exception e) {
				isExists = false;
			}
			// A new table is created from all listed fields; an existing table is altered only
			// when there are fields to apply.
			if (!isExists) {
				busEntitytTableService.createBPMTable(BusFields.BPM_T_.name()
						+ busEntity.getName(), id, jsonArray);
			} else if (jsonArray.length() > 0) {
				busEntitytTableService.updateBPMTable(BusFields.BPM_T_.name()
						+ busEntity.getName(), jsonArray);
			}
			// Marks the entity as created and records its table name; getBusEntitys filters on the
			// isCreated flag.
			busEntity.setCreated(true);
			busEntity.setTableName(BusFields.BPM_T_.name()
					+ busEntity.getName());

			return busEntity.toJSONString();
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller receives null and this exception
			// does not roll the transaction back.
			LoggerBox.EXCEPTION_LOGGER.record("物理表生成失败!", e);
		}

		return null;
	}

	/**
	 * 执行BusEntity的保存
	 * 
	 * @param busEntity
	 *            要保存的BusEntity
	 * @param fields
	 *            字段的JSON数组
	 * @return 保存后的BusEntity
	 */
	@Transactional
	public BusEntity post(BusEntity busEntity, String fields) {
		if (StringUtil.isEmpty(busEntity.getCatagory().getId())) {
			busEntity.setCatagory(null);
		}
		Gson gson = new Gson();
		// The entity is saved before its fields, so each BusField can reference it and the count
		// query can filter by it.
		baseDao.save(busEntity);
		JSONArray jsonArray = new JSONArray(fields);

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			BusField busField = gson.fromJson(jsonObject.toString(),
					BusField.class);

			busField.setType(FieldDataType.values()[jsonObject.getInt("type")]);
			// orderCode is the number of live fields already attached to this entity plus one,
			// computed separately for each field. Unlike put, the submitted fieldName is kept as
			// is.
			busField.setOrderCode(baseDao.getCountByHql(
					"select count(*) from BusField "
							+ "where deleted = 0 and busEntity=? ",
					new Object[] { busEntity }) + 1);
			busField.setBusEntity(busEntity);

			baseDao.save(busField);
		}
		return busEntity;
	}

	/** POST + 2 JSON */
	@Transactional
	public String post2JSON(BusEntity busEntity, String fields) {
		return this.post(busEntity, fields).toJSONString();
	}

	/**
	 * 删除BusEntity
	 * 
	 * @param ck_ids
	 *            要逻辑删除的id
	 * @return 始终为true
	 */
	@Transactional
	public boolean delete(String[] ck_ids) {
		// Each id gets its own update; an unknown id matches no row, and the result is true
		// regardless.
		for (String id : ck_ids) {
			baseDao.execNoResultHql(
					"update BusEntity set deleted = 1 where id = ?",
					new Object[] { id });
		}
		return true;
	}

	// ----- 增删改查分类

	/**
	 * 获取父节点下的Catagorys，id为null时获取根节点（没有则创建）
	 * 
	 * @param id
	 *            父节点id
	 * @return catagorys构成的数组
	 */
	@Transactional
	public JSONArray getCatagorys(String id) {

		// Requires a current web request, whose context path prefixes each node's icon URL.
		String contextPath = CurrentInfo.getRequest().getContextPath();
		JSONArray jsonArray = new JSONArray();

		List<Catagory> catagories;
		// A null id asks for the root level. When no root exists, a single root category named
		// from the BUS_ENT description is created and returned.
		if (id == null) {
			catagories = baseDao
					.findByHql(
							"from Catagory where type=? and parent is null and deleted=0",
							new Object[] { CatagoryType.BUS_ENT });
			if (catagories.isEmpty()) {
				Catagory catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.BUS_ENT.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.BUS_ENT);
				baseDao.save(catagory);

				catagories.add(catagory);
			}
		} else {
			Catagory catagory = (Catagory) baseDao.get(Catagory.class, id);
			catagories = catagory.getCatagoryList();
		}
		// 接下来是为了和zTree匹配的JSON格式
		for (Catagory catagory : catagories) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", catagory.getId());
			// isParent is true only when the child list is non-null and non-empty, telling zTree
			// whether the node can expand.
			jsonObject.put("isParent", catagory.getCatagoryList() != null ? catagory.getCatagoryList().size() > 0 : false);
			jsonObject
					.put("icon", contextPath
							+ "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			jsonObject.put("nodeType", catagory.getType().name());
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}
	@Transactional
	public List<Catagory> getCatagorys() {

		// Returns every live, valid business-entity category as a flat list, unlike the per-level
		// JSON above.
		return baseDao
				.findByHql(
						"from Catagory where deleted = 0 and isValid=1 and type=?",
						new Object[] { CatagoryType.BUS_ENT });
	}
	@Transactional
	public List<BusEntity> getBusEntitys() {

		// Only valid, undeleted entities whose physical table has been created.
		return baseDao
				.findByHql(
						"from BusEntity where deleted = 0  and isCreated=? and isValid=?",
						new Object[] { true, true });
	}

}
