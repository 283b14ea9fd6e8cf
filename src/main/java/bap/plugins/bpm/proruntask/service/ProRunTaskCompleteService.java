/*
 * Backs the completed-task list and its category tree. get rewrites the display field names in the
 * page's JSON search condition to database columns and adds a filter for the selected tree node.
 * It then counts the current staff member's completed tasks and fetches the page only when that
 * count is positive. getCompleteBySearch turns each historic task's ProcessInfo into an ordered
 * display map. getCatagorys(id) returns one tree level as JSON nodes: categories, each followed by
 * the process definitions the staff member may use, whose id and nodeType values are what get
 * later receives as nodeID and nodeType.
 */
package bap.plugins.bpm.proruntask.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.service.query.BPMNativeQuerySql;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.service.BPMProcessInfoService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProRunTaskCompleteService extends BaseService {

	@Autowired 
	private BPMNativeQuerySql bpmNativeQuerySql;
	@Autowired
	private BPDefinitionService bpDefinitionService;
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPMProcessInfoService bpmProcessInfoService;
	
	//查询条件初始化
	private String initialWhereStr = " 1 = 1 ";
	//排序条件初始化
	private String initialOrderStr = "";

	//-------------------------列表共用--------------------------------
	@Transactional(readOnly=true)
	public String get2JSON(Page page,String nodeID,String nodeType) {
		// Same result as get, serialized through Page.toJSONString.
		return get(page,nodeID,nodeType).toJSONString();
	}

	/**
	 * The replacements are plain substring swaps over the whole JSON text, so any search value
	 * that contains one of these names is rewritten as well. For example, a condition on "busCode"
	 * ends up targeting ACT_HI_VARINST_BIANHAO.TEXT_.
	 */
	@Transactional(readOnly=true)
	public Page get(Page page,String nodeID,String nodeType) {
		//将查询参数中的英文名改成数据库字段名
		JSONArray jsonArray = new JSONArray(page.getSearchCondition()
										.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_")
										.replace("busTitle", "ACT_HI_VARINST.TEXT_")
										.replace("proDefID", "ACT_RE_PROCDEF.ID_")
										.replace("proDefName", "ACT_RE_PROCDEF.NAME_")
										.replace("curHandleUser", "TASK_USER.FIRST_")
										.replace("curTaskName", "ACT_RU_TASK.NAME_")
										.replace("createUser", "HIPROCINST_USER.FIRST_")
										.replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME")
										.replace("createTime", "ACT_HI_PROCINST.START_TIME_")
										.replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
		
		//左树查询条件
		if (StringUtil.isNotEmpty(nodeID)){
			// The selected tree node becomes one more case-sensitive equality condition, ANDed
			// with the user's conditions.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("searchVal", nodeID);
			jsonObject.put("isCaseSensitive",true);
			jsonObject.put("searchBy", "=");
			jsonObject.put("searchLink", "and");
			
			// A category node filters on the definition's category column and a definition node
			// filters on the definition ID. Any other nodeType appends the condition without a
			// searchPro key.
			if (CatagoryType.PRO_TYPE.name().equals(nodeType)){
				jsonObject.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
			}else if (CatagoryType.PRO_DEF.name().equals(nodeType)){
				jsonObject.put("searchPro", "ACT_RE_PROCDEF.ID_");
			}
			jsonArray.put(jsonObject);
		}
		
		// The count comes back as a Long and is converted through its string form to fit
		// Page.total. It runs on the same condition string as the list query, so total and data
		// describe the same rows.
		page.total = Integer.valueOf(getCompleteSizeBySearch(AuthInfoUtil.getStaffID(),jsonArray.toString()).toString());
		// With zero matches the list query is skipped, and page.data keeps whatever the caller
		// supplied.
		if (page.total > 0){
			List<Map<String,Object>> waitForList = getCompleteBySearch(page.getPage(),page.getPageSize(),AuthInfoUtil.getStaffID(),jsonArray.toString(),page.getOrderCondition());
			page.data = waitForList;
		}
		
		return page;
	}

	/**
	 * @param userId 当前用户Id
	 * @param searchCondition 查询条件
	 * @return 查询到已完成任务的个数
	 */
	public Long getCompleteSizeBySearch(String userId,String searchCondition) {
		String sql = bpmNativeQuerySql.getHisTask_SQLSearch_CompletedSizeByUserId(userId, searchCondition);
		return bpTaskService.getNativeHisTaskInstQuerySize(sql);
	}
	
	/**
	 * @param userId 当前用户Id
	 * @param searchCondition 查询条件
	 * @param orderCondition 排序条件
	 * @return 查找用户已完成的任务
	 */
	public List<Map<String,Object>> getCompleteBySearch(Integer page,Integer pageSize,String userId,String searchCondition,String orderCondition){
		String sql = bpmNativeQuerySql.getHisTask_SQLSearch_CompletedByUserId(userId, searchCondition,orderCondition);
		// The page and pageSize values go to the history query call, so only that page of historic
		// tasks is enriched below.
		List<HistoricTaskInstance> hisTaskList = bpTaskService.getNativeHisTaskInstQuery(sql,page,pageSize);

		List<ProcessInfo> processInfoList = bpmProcessInfoService.getTask_CompletedProInfoList(hisTaskList);
		
		List<Map<String,Object>> completedList = new ArrayList<Map<String,Object>>();
		for (ProcessInfo processInfo : processInfoList) {
			//已完成的任务
			Map<String,Object> waitFor = new ListOrderedMap();
			//业务数据编号
			waitFor.put("busCode", processInfo.getBusCode());
			//业务数据描述
			waitFor.put("busTitle", processInfo.getTask_desc()==null ? "":((HistoricVariableInstanceEntity)processInfo.getTask_desc()).getTextValue());
			//流程分类
			waitFor.put("catetoryID", processInfo.getProcessDefinition().getCategory());
			//流程定义信息
			waitFor.put("proDefID", processInfo.getProcessDefinition().getId());
			waitFor.put("proDefName", processInfo.getProcessDefinition().getName());
			//流程实例信息
			waitFor.put("proInstID", processInfo.getHistoricProcessInstance().getId());

			//任务信息
			waitFor.put("taskID", processInfo.getHistoricTaskInstance().getId());

			//设置流程当前由谁处理
			waitFor.put("curHandleUser", StringUtils.join(processInfo.getCurrentTaskMap().keySet().toArray(), ","));
			
			//设置节点名称
			List<Task> taskList = processInfo.getTaskList();
			StringBuilder stringBuilder = new StringBuilder();
			for (Task task:taskList) {
				stringBuilder.append(task.getName()).append(",");
			}
			// Removes the trailing comma, e.g. "Review,Approve," becomes "Review,Approve"; with no
			// current tasks, curTaskName is empty.
			if (stringBuilder.length() > 0){
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
			waitFor.put("curTaskName", stringBuilder.toString());

			// createUser is empty when the instance has no start user, and createTime is formatted
			// to second precision.
			waitFor.put("createUser", processInfo.getStartUser() != null ? processInfo.getStartUser().getFirstName() : "");
			waitFor.put("createDept", processInfo.getDepartmentName());
			waitFor.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(processInfo.getHistoricProcessInstance().getStartTime()));
			waitFor.put("businessKey", processInfo.getHistoricProcessInstance().getBusinessKey());

			completedList.add(waitFor);
		}
		return completedList;
	}
	//----------------------------左树共用-----------------------------

	@Transactional
	public JSONArray getCatagorys(String id) {
		// The request's context path prefixes the icon URLs below.
		String contextPath = CurrentInfo.getRequest().getContextPath();

		JSONArray jsonArray = new JSONArray();
		List<Catagory> catagories;
		// A null id requests the root level: non-deleted PRO_TYPE categories with no parent.
		if (id==null) {
			catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", CatagoryType.PRO_TYPE);
			//添加默认分类
			if (catagories.isEmpty()) {
				Catagory catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.PRO_TYPE.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.PRO_TYPE);
				baseDao.save(catagory);
				catagories.add(catagory);
			}
		} else {
			// Otherwise, the children of the given category form this level.
			Catagory catagory = (Catagory)baseDao.get(Catagory.class, id);
			catagories = catagory.getCatagoryList();
		}
		//所有的分类
		for (Catagory catagory : catagories) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", catagory.getId());
			// pid is the requested id, so root nodes carry a null pid.
			jsonObject.put("pid", id);

			List<Catagory> catagoryList = catagory.getCatagoryList();
			// isParent reflects only child categories; definitions listed under a category do not
			// set it.
			jsonObject.put("isParent", catagoryList!=null ? catagoryList.size() > 0 : false);
			jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			jsonObject.put("nodeType", catagory.getType().name());//节点的类型
			jsonArray.put(jsonObject);

			//分类下面对应的流程定义
			List<ProcessDefinition> proDefs = bpDefinitionService.getProDefsByUserIdCategoryId(AuthInfoUtil.getStaffID(), catagory.getId());
			for (ProcessDefinition processDefinition : proDefs) {
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("id", processDefinition.getId());
				jsonObject1.put("pid", catagory.getId());
				jsonObject1.put("isParent", false);
				jsonObject1.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
				jsonObject1.put("name", processDefinition.getName());
				jsonObject1.put("nodeType", CatagoryType.PRO_DEF.name());
				jsonArray.put(jsonObject1);
			}
		}
		return jsonArray;
	}
	
	/**
	 * 获取所有的流程分类
	 */
	@Transactional
	public List<Catagory> getCatagorys() {
		// Unlike the tree method, this returns every non-deleted PRO_TYPE category at any depth
		// and never creates a default.
		return baseDao.findByHql("from Catagory where deleted = 0 and type=?", CatagoryType.PRO_TYPE);
	}
	
	
}
