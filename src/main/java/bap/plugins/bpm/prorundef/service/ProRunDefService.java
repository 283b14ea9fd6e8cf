/*
 * Serves paged, user-scoped lists of process definitions and the tree of process categories. get
 * turns the page's search-condition JSON into an array, renaming proDefName to the column P.NAME_
 * and optionally adding an exact category filter. It counts matches through getProDefSizeBySearch
 * and, only when the count is positive, builds SQL with BPMNativeQuerySql and fetches one page
 * through BPDefinitionService. getCatagorys(id) returns one level of the category tree and creates
 * a root category when none exists. getProDefBySearch groups one page of definitions by category.
 */
package bap.plugins.bpm.prorundef.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.query.BPMNativeQuerySql;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.map.ListOrderedMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 运行流程定义Service
 */
@Service
public class ProRunDefService extends BaseService {

	// BPM_SQL管理器
	@Autowired
	private BPMNativeQuerySql bpmNativeQuerySql;

	// 查询流程定义
	@Autowired
	private BPDefinitionService bpDefinitionService;
	
	// 本类Service
	@Autowired
	private ProRunDefService proDefRunService;

	// 初始化SQL
	private String initialWhereStr = " 1 = 1 ";
	/**
	 * Passed as the default order string to CTProcesser.rewriteOrderStr in get.
	 */
	private String initialOrderStr = "";

	/**
	 * 查询Page数据
	 * 
	 * @param page
	 * @param catagoryId
	 * @return
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String catagoryId) {
		// 查询
		JSONArray jsonArray = new JSONArray(page.getSearchCondition().replace("proDefName", "P.NAME_"));
		
		// 如果流程类型不为空, 则查询
		if (StringUtil.isNotEmpty(catagoryId)) {
			// Builds a condition in the same shape as the client's search entries: an exact,
			// case-sensitive match on P.CATEGORY_, joined to the others with "and".
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("searchVal", catagoryId);
			jsonObject.put("isCaseSensitive", true);
			jsonObject.put("searchBy", "=");
			jsonObject.put("searchLink", "and");
			jsonObject.put("searchPro", "P.CATEGORY_");
			// Appended after the client's conditions, so the same array feeds both the count query
			// and the page query.
			jsonArray.put(jsonObject);
		}

		// 流程定义总数
		page.total = Integer.valueOf(getProDefSizeBySearch(AuthInfoUtil.getStaffID(), jsonArray.toString()).toString());

		// 如果流程定义总数大于0 则查询
		if (page.total > 0) {

			// 改写排序字段
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);

			// SQL
			String sql = bpmNativeQuerySql.getProDef_SQLSearch_ByUserId(AuthInfoUtil.getStaffID(), jsonArray.toString(),
					page.orderCondition);

			// 分页查询符合条件的流程列表
			List<ProcessDefinition> processDefinitionList = bpDefinitionService.getNativeProDefQuery(sql,
					page.getPage(), page.getPageSize());
			
			// 返回List
			List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
			
			// 循环
			for(ProcessDefinition processDefinition : processDefinitionList){
				
				// new map
				Map<String, Object> map = new ListOrderedMap();
				
				//catagoryName
				map.put("catagoryName", ((Catagory) baseDao.get(Catagory.class, processDefinition.getCategory())).getName());
				
				// proDefID
				map.put("proDefID", processDefinition.getId());
				
				// proDefName
				map.put("proDefName", processDefinition.getName());
					
				// add
				returnList.add(map);
			}
			
			// 设置
			page.data = returnList;
		}

		// When the total is 0 the page is returned without running the page query, and page.data
		// is left as it was bound.
		return page;
	}

	/**
	 * 查询Page数据 并转为JSON
	 * 
	 * @param page
	 * @return
	 */
	@Transactional(readOnly = true)
	public String get2JSON(Page page, String catagoryId) {
		// Same read-only transaction as get; only adds serialization of the filled Page.
		return get(page, catagoryId).toJSONString();
	}

	/**
	 * 获得流程类型树
	 * 
	 * @return
	 */
	@Transactional
	public JSONArray getCatagorys(String id) {
		// 项目路径
		String contextPath = CurrentInfo.getRequest().getContextPath();

		// JSONArray
		JSONArray jsonArray = new JSONArray();

		// list
		List<Catagory> catagories;

		// id为空取根分类, 否则取子分类
		if (id == null) {
			// Root level: non-deleted categories of type PRO_TYPE that have no parent, bound
			// through the single positional parameter.
			catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0",
					new Object[] { CatagoryType.PRO_TYPE });
			// 如果分类全部为空
			if (catagories.isEmpty()) {

				// 增加根分类
				Catagory catagory = new Catagory();
				// If no root exists, one is built and saved so the tree always shows a node; this
				// write is why the method is not read-only.
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.PRO_TYPE.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.PRO_TYPE);
				baseDao.save(catagory);
				// The saved category is added to the query result so it is rendered in this same
				// response.
				catagories.add(catagory);
			}
		} else {
			// 父分类对象
			Catagory catagory = (Catagory) baseDao.get(Catagory.class, id);
			// Child level: the parent's own child list; unlike the root query, this path applies
			// no deleted or type filter here.
			catagories = catagory.getCatagoryList();
		}

		// Each category becomes one tree node object, in the order of the list.
		for (Catagory catagory : catagories) {
			// JSONObject
			JSONObject jsonObject = new JSONObject();

			// 设置
			jsonObject.put("id", catagory.getId());
			// pid echoes the requested id; for root nodes id is null, and org.json's put with a
			// null value leaves the key out.
			jsonObject.put("pid", id);
			List<Catagory> catagoryList = catagory.getCatagoryList();
			// isParent is true only for a non-null, non-empty child list; for example, 3 children
			// gives true, while null or 0 gives false.
			jsonObject.put("isParent", catagoryList != null ? catagoryList.size() > 0 ? true : false : false);
			// The context path is prefixed so the icon URL resolves under the deployed web
			// application.
			jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			jsonObject.put("nodeType", catagory.getType().name());

			// 加入集合
			jsonArray.put(jsonObject);
		}

		// 返回
		return jsonArray;
	}

	/**
	 * 获得所有流程类型列表
	 * 
	 * @return
	 */
	@Transactional
	public List<Catagory> getCatagorys() {
		// Flat list of all non-deleted categories of type PRO_TYPE, with no tree structure.
		return baseDao.findByHql("from Catagory where deleted = 0 and type=?", new Object[] { CatagoryType.PRO_TYPE });
	}

	/**
	 * 获得流程定义 查询条件
	 * 
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public JSONArray getSearchConditionProDef(String searchCondition) {

		// An empty searchCondition yields an empty array, meaning no extra conditions.
		JSONArray jsonArray = new JSONArray();

		// 如果不为空
		if (StringUtil.isNotEmpty(searchCondition)) {
			// JSONObject
			JSONObject jsonObject = new JSONObject();

			// 设置
			jsonObject.put("searchVal", searchCondition);
			jsonObject.put("isCaseSensitive", true);
			jsonObject.put("searchBy", "like");
			jsonObject.put("searchLink", "and");
			// First condition: "like" on the definition name, joined with "and".
			jsonObject.put("searchPro", "P.NAME_");

			// 加入
			jsonArray.put(jsonObject);

			// JSONObject
			JSONObject jsonObject_proDefID = new JSONObject();

			// 设置
			jsonObject_proDefID.put("searchVal", searchCondition);
			jsonObject_proDefID.put("isCaseSensitive", true);
			jsonObject_proDefID.put("searchBy", "like");
			jsonObject_proDefID.put("searchLink", "or");
			// The second condition is joined with "or", so a match on either name or ID qualifies.
			jsonObject_proDefID.put("searchPro", "P.ID_");

			// 加入
			jsonArray.put(jsonObject_proDefID);
		}

		return jsonArray;
	}

	/**
	 * 获得符合条件的流程定义数量
	 * 
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	public Long getProDefSizeBySearch(String userId, String searchCondition) {
		// SQL
		String sql = bpmNativeQuerySql.getProDef_SQLSearch_SizeByUserId(userId, searchCondition);

		// 查询符合条件的流程数量 并返回
		return bpDefinitionService.getNativeProDefQuerySize(sql);
	}

	/**
	 * 获得按流程类型分组的流程定义集合
	 * 
	 * @param page
	 * @param pageSize
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	public List<Map<String, Object>> getProDefBySearch(Integer page, Integer pageSize, String userId,
			String searchCondition, String orderCondition) {
		// SQL
		String sql = bpmNativeQuerySql.getProDef_SQLSearch_ByUserId(userId, searchCondition, orderCondition);

		// 分页查询符合条件的流程列表
		List<ProcessDefinition> processDefinitionList = bpDefinitionService.getNativeProDefQuery(sql, page, pageSize);

		// map
		Map<String, List<Map<String, Object>>> map = new ListOrderedMap();

		// 返回
		List<Map<String, Object>> proDefList = new ArrayList<Map<String, Object>>();

		// 遍历
		for (ProcessDefinition processDefinition : processDefinitionList) {
			// 取得流程类型
			Catagory workFlowCategory = (Catagory) baseDao.get(Catagory.class, processDefinition.getCategory());

			// map
			Map<String, Object> proDef = new ListOrderedMap();

			// put
			proDef.put("proDefID", processDefinition.getId());
			// Each definition keeps only its id and name; its category becomes the group key
			// below.
			proDef.put("proDefName", processDefinition.getName());

			// null == map.get(x) then add key value ..
			if (map.get(workFlowCategory.getId()) == null) {
				// The first definition seen for a category starts that category's list.
				// ListOrderedMap keeps groups in the order their first definition appeared in the
				// query result.
				List<Map<String, Object>> proDefListOfType = new ArrayList<Map<String, Object>>();
				proDefListOfType.add(proDef);
				map.put(workFlowCategory.getId(), proDefListOfType);
			} else {
				// Later definitions of the same category are appended to its existing list.
				map.get(workFlowCategory.getId()).add(proDef);
			}
		}

		// 循环
		for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
			// proDefTypeMap
			Map<String, Object> typeMap = new ListOrderedMap();

			// put
			typeMap.put("proDefTypeID", entry.getKey());
			// The category is loaded again by its id to get the group name; each group costs one
			// more lookup.
			typeMap.put("proDefTypeName", ((Catagory) baseDao.get(Catagory.class, entry.getKey())).getName());
			// The group's list keeps the query order of its definitions.
			typeMap.put("proDefList", entry.getValue());

			// add
			proDefList.add(typeMap);
		}

		// 返回
		return proDefList;
	}

}
