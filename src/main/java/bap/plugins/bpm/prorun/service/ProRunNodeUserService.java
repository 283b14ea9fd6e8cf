/*
 * Builds the data maps that the task-handling pages read when a user completes a workflow task,
 * and the department, role and staff tree nodes used to pick the next handlers. Each
 * getShowTask…PageData method works out the candidate next nodes for one routing mode: a single
 * successor, agree-or-disagree branches, a chosen transition, parallel or conditional branches, a
 * return to an earlier task, or a jump. Each one returns a ListOrderedMap under fixed key names,
 * ending with a showTaskType marker that tells the page which layout it got. The branching modes
 * call genBpmNextTaskUserGroupForm for each next node to fill preset or computed assignees from
 * the node's task-user type, and call getDynamicUserSelectParams to flag multi-instance nodes. The
 * tree methods turn departments, roles and staff into zTree maps, briefly changing ids and names
 * on the loaded entities and restoring them after each conversion.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.config.util.web.ServletContextHolder;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.strongbox.base.service.handler.BPMProDefHandlerService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.BpmNextTaskUserGroupForm;
import bap.plugins.bpm.prorun.domain.ProTaskUserSet;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.pp.util.DomainUtil;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.pp.util.ztreehelp.ZTreeMapHelper;
import bap.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.script.ScriptEngineManager;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose page-data builders all return insertion-ordered maps (ListOrderedMap), so
 * the keys reach the page in the order they were put. The tree builders return lists of maps
 * produced by the ZTreeMapHelper fields below.
 */
@Service
public class ProRunNodeUserService extends BaseService {
	/**1. 后台自己的类*/
	//1 bpm_core 模块
	//bpm 定义
	@Autowired
	private BPDefinitionService bpDefinitionService;
	//bpm基础方法
	@Autowired
	private BPMBaseService bpmBaseService;
	//bpm 流程定义
	@Autowired
	private ProDefSetService proDefSetService;
	//bpm 实例
	@Autowired
	private BPInstanceService bpInstanceService;
	//bpm 身份
	@Autowired
	private BPIdentityService bpIdentityService;
	//bpm 任务
	@Autowired
	private BPTaskService bpTaskService;
	//bpm 活动
	@Autowired
	private BPActivityService bPActivityService;
	//bpm 活动处理
	@Autowired
	private BPMProDefHandlerService bPMProDefHandlerService;
	//bpm 活动任务分配
	@Autowired
	private ProTaskUserSetService proTaskUserSetService;
	//bpm_bus 模块
	@Autowired
	private BPMBusinessService bpmBusinessService;
	//bpm_pp 模块
	@Autowired
	private RoleService roleService;
	/**
	 * Builds the staff-tree JSON that showDynamicUserGroup returns.
	 */
	@Autowired
	private BPMStaffService bpmStaffService;
	@Resource
	public ZTreeMapHelper<Department> ztreeDeptHelp;
	/**
	 * Converts both staff and departments into tree maps. Departments are cast to ZTreeMap and
	 * passed through this same helper, so one helper serves every non-role node in the trees
	 * below.
	 */
	@Resource
	public ZTreeMapHelper<Staff> ztreeStaffHelp;
	/**
	 * Converts roles into tree maps; lazyTreeDRS and getStaffsOfRolesDept use it for the role
	 * nodes.
	 */
	@Resource
	public ZTreeMapHelper<Role> ztreeRoleHelp;
	@Autowired
	private StaffService staffService;
	@Autowired
	private DepartmentService departmentService;
	/**
	 * @methodName: getShowTaskSinglePageData
	 * @Description: 读取单选页面数据
	 * @param proDefId activiti 流程定义id
	 * @param proDefKey activiti 流程key
	 * @param proInstId activiti 流程实例id
	 * @param executionId activiti 任务执行id
	 * @param taskId activiti 任务id
	 * @param taskDefKey activiti 任务key
	 * @param currentNeedCompleteTaskDefKey activiti 当前需要完成的task
	 * @param businessKey 对流程数据的唯一性标识
	 * @param gateWayTranMode 网关类型
	 * @param noShowOpinion 是否显示意见
	 * @param curProRunState 流程运行状态
	 * @param startUserId 流程实例启动人的id
	 * @param userID 当前用户的id
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskSinglePageData( String proDefId,//流程定义id
														  String proDefKey,//流程定义key
													      String proInstId,//流程实例id
													      String executionId,//执行id
													      String taskId,//任务id
													      String taskDefKey,//任务key
													      String currentNeedCompleteTaskDefKey,//当前任务key
													      String businessKey,
													      String gateWayTranMode,
													      Boolean noShowOpinion,
													      String curProRunState,
													      String startUserId,
													      String userID,
													      String userOpinion) {
		/**1. 参数初始化*/
		//结果Map
		Map<String, Object> showTaskSinglePageData = new ListOrderedMap();
		//当前定义节点
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		//多实例类型
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
		//意见Map
		Map<String,String> agreeOrNoMap = new ListOrderedMap();
		//意见Map 赋值
		if (multiInstanceType != null) {
			// Reached only when the current activity carries a multiInstance property. For an
			// ordinary single task the map stays empty and the page gets no agree/disagree
			// choices. The keys "1" and "0" match the agreeOrNo_agree default of "1" put next, so
			// "agree" is preselected.
			agreeOrNoMap.put("1", "同意");
			agreeOrNoMap.put("0", "不同意");
		}
		showTaskSinglePageData.put("agreeOrNoMap", agreeOrNoMap);
		//选中同意
		showTaskSinglePageData.put("agreeOrNo_agree", "1");
		/**2. 读取下一节点的数据*/
		//当前任务名
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		//下一个流程定义id
		String nextProDefId = proDefId;
		//下一个任务key
		String nextTaskDefKey = "";
		//下一个任务名
		String nextTaskName = "";
		//下一个节点类型
		String nextNodeType = ProRunState.END.name().equals(curProRunState) ? NodeType.END.getDescription() : NodeType.USERTASK.getDescription();
		// selectUser starts out true. Only the two end-node fallbacks below set it to false,
		// because finishing at an end event needs no next handler.
		showTaskSinglePageData.put("selectUser", true);
		//如果流程定义不是结束
		if (!ProRunState.END.name().equals(curProRunState)) {
			//读取下一节点的值
			List<NodeTran> afterNodeTasks = bPMProDefHandlerService.getAfterNodeTask(proDefId,
					currentNeedCompleteTaskDefKey, false, true);
			// Only the first transition returned by getAfterNodeTask is used. If the list is
			// empty, the defaults stay in place: nextTaskDefKey and nextTaskName are "" and
			// nextProDefId is the current definition id. nextNodeType was already set to the
			// user-task description because the state is not END.
			if (afterNodeTasks.size() > 0) {
				nextProDefId = afterNodeTasks.get(0).getProDefId();
				nextTaskDefKey = afterNodeTasks.get(0).getNodeId();
				nextTaskName = afterNodeTasks.get(0).getNodeName();
				nextNodeType = afterNodeTasks.get(0).getNodeType();
			}
		} else {
			//调用活动
			ProcessInstance superProInst = bpInstanceService.getSuperProInstByProInstId(proInstId);
			// In the END state, an instance that was started by a call activity in a parent
			// instance continues in the parent. So the next node is looked up after the calling
			// activity in the parent's definition, not in this one.
			if (superProInst != null) {
				/**2.1 在父流程中查找调用当前实例的活动实例*/
				//活动实例
				List<HistoricActivityInstance> hisActivityInstances = bPActivityService
						.getHisActivityInstances(superProInst.getId());
				//活动实例类
				HistoricActivityInstance hInstance = null;
				// Scans the parent's historic activity instances for the one whose called process
				// instance id equals this instance id. The first match wins. If there is no match,
				// hInstance stays null and every next-node value keeps its default, with
				// selectUser still true.
				for (HistoricActivityInstance historicActivityInstance : hisActivityInstances) {
					if (proInstId.equals(historicActivityInstance.getCalledProcessInstanceId())) {
						hInstance = historicActivityInstance;
						break;
					}
				}
				if (hInstance != null) {
					//读取下一节点的值
					List<NodeTran> afterNodeTasks = bPMProDefHandlerService.getAfterNodeTask(hInstance.getProcessDefinitionId(), hInstance.getActivityId(), false, true);
					// Uses the parent definition id and activity id of the calling activity, so
					// nextProDefId can differ from proDefId. For example, a child definition C
					// called from activity "call1" of parent P yields the successor of "call1" in
					// P.
					if (!CollectionUtils.isEmpty(afterNodeTasks)) {
						nextProDefId = afterNodeTasks.get(0).getProDefId();
						nextTaskDefKey = afterNodeTasks.get(0).getNodeId();
						nextTaskName = afterNodeTasks.get(0).getNodeName();
						nextNodeType = afterNodeTasks.get(0).getNodeType();
					} else {
						// No successor after the call activity, so the page is pointed at the
						// first END node of the current definition. "First" means the first key in
						// the iteration order of the map returned by getNodeMapByProDefId. The map
						// must hold at least one entry, or the index 0 lookup throws.
						Map<String, String> nodeMap = bpDefinitionService.getNodeMapByProDefId(proDefId,
								NodeType.END);
						nextTaskDefKey = nodeMap.keySet().toArray()[0].toString();
						nextTaskName = nodeMap.get(nextTaskDefKey);
						showTaskSinglePageData.put("selectUser", false);
					}
				}
			} else {
				// Same end-node fallback for an instance with no parent: the next node is the
				// first END node of this definition, and user selection is switched off.
				Map<String, String> nodeMap = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.END);
				nextTaskDefKey = nodeMap.keySet().toArray()[0].toString();
				nextTaskName = nodeMap.get(nextTaskDefKey);
				showTaskSinglePageData.put("selectUser", false);
			}
		}
		/**3. 结果赋值*/
		showTaskSinglePageData.put("currentTaskDefKey", taskDefKey);
		showTaskSinglePageData.put("currentTaskName", currentTaskName);
		showTaskSinglePageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskSinglePageData.put("nextProDefId", nextProDefId);
		showTaskSinglePageData.put("nextNodeType", nextNodeType);
		showTaskSinglePageData.put("nextTaskDefKey", nextTaskDefKey);
		showTaskSinglePageData.put("nextTaskName", nextTaskName);
		showTaskSinglePageData.put("pro_id", proDefId);
		showTaskSinglePageData.put("pro_defKey", proDefKey);
		showTaskSinglePageData.put("proInst_id", proInstId);
		showTaskSinglePageData.put("execution_id", executionId);
		showTaskSinglePageData.put("task_id", taskId);
		showTaskSinglePageData.put("businessKey", businessKey);
		showTaskSinglePageData.put("gateWayTranMode", gateWayTranMode);
		showTaskSinglePageData.put("curProRunState", curProRunState);
		showTaskSinglePageData.put("noShowOpinion", noShowOpinion);
		showTaskSinglePageData.put("startUserId", startUserId);
		try {
			// getChinaText converts the submitted opinion text. On UnsupportedEncodingException
			// the stack trace is printed and the opinion passes through unconverted.
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskSinglePageData.put("userOpinion", userOpinion);
		// The marker value tells the page which layout to render. Each builder writes its own
		// fixed value here.
		showTaskSinglePageData.put("showTaskType", "showTaskSingle");
		return showTaskSinglePageData;
	}
	
	/**
	 * @methodName: getShowTaskAgreeOrNoPageData
	 * @Description: 读取同意或不同意页面的数据
	 * @param proDefId pro 流程定义 id
	 * @param proDefKey pro 流程定义Key
	 * @param proInstId pro 当前流程实例id
	 * @param executionId 当前任务的executionId
	 * @param taskId 当前任务id
	 * @param taskDefKey 任务key
	 * @param currentNeedCompleteTaskDefKey 完成任务key
	 * @param businessKey 对流程数据的唯一性标识
	 * @param gateWayTranMode 网关流转方式
	 * @param noShowOpinion 意见标识
	 * @param curProRunState 当前流程运行状态
	 * @param startUserId 启动人id
	 * @param userID 当前用户标识
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskAgreeOrNoPageData( String proDefId,//pro 流程定义 id
															 String proDefKey,//pro 流程定义Key
															 String proInstId,//pro 当前流程实例id
														     String executionId,
														     String taskId,
														     String taskDefKey,
														     String currentNeedCompleteTaskDefKey,
														     String businessKey,
														     String gateWayTranMode,
														     Boolean noShowOpinion,
														     String curProRunState,
														     String startUserId,
														     String userID,
														     String userOpinion) {
		/**1. 初始化参数*/
		//结果对象
		Map<String, Object> showTaskAgreeOrNoPageData = new ListOrderedMap();
		//任务名称
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		// The three maps and the list below are all keyed or filled per condition. The maps use
		// the after-node key, and nextTaskList keeps one entry per condition even if two
		// conditions point at the same node.
		Map<String, String> nextNodeMap = new ListOrderedMap();
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextTaskAgreeOrNoKeyMap = new ListOrderedMap();
		Map<String, String> nextTaskAgreeOrNoValueMap = new ListOrderedMap();
		// Loads only the conditions configured with the AGREEORNO mode for the task being
		// completed. An empty list leaves every next-node map empty and the defaults "" and
		// proDefId in place.
		List<ProFlowCondSet> bpmProDefFlowCondSets = proDefSetService.getBPMFlowCondSetList(proDefId, currentNeedCompleteTaskDefKey, GateWayTranMode.AGREEORNO);
		String nextTaskDefKey = "";
		String nextTaskName = "";
		String nextProDefId = proDefId;
		String nextNodeType = NodeType.USERTASK.getDescription();
		// The condition whose agreeOrNo is "1" becomes the preselected next task. If several have
		// "1", the last one wins. nextNodeType is not taken from the condition and always stays
		// the user-task description. Example: conditions ("1"→taskA, "0"→taskB) give
		// nextTaskDefKey = taskA, and the list holds two entries keyed "1" and "0".
		for (ProFlowCondSet bpmProDefFlowCondSet : bpmProDefFlowCondSets) {
			if ("1".equals(bpmProDefFlowCondSet.getAgreeOrNo())) {
				nextTaskDefKey = bpmProDefFlowCondSet.getAfterTaskKey();
				nextTaskName = bpmProDefFlowCondSet.getAfterTaskName();
				nextProDefId = bpmProDefFlowCondSet.getAfterProDefId();
			}
			String nextNodeDefKey = bpmProDefFlowCondSet.getAfterNodeKey();
			String nextNodeName = bpmProDefFlowCondSet.getAfterNodeName();
			nextNodeMap.put(nextNodeDefKey, nextNodeName);
			String nextProDefId1 = bpmProDefFlowCondSet.getAfterProDefId();
			String nextTaskDefKey1 = bpmProDefFlowCondSet.getAfterTaskKey();
			String nextTaskName1 = bpmProDefFlowCondSet.getAfterTaskName();
			String nextNodeType1 = bpmProDefFlowCondSet.getAfterNodeType().getDescription();
			// Array layout for this page is {task key, task name, definition id, node type}. The
			// parallel and conditional pages use a three-element layout without the task key, so
			// pages reading nextTaskMap must match the layout of the builder they came from.
			nextTaskMap.put(nextNodeDefKey,
					new String[] { nextTaskDefKey1, nextTaskName1, nextProDefId1, nextNodeType1 });
			Map<String, String> nextTaskMap1 = new ListOrderedMap();
			nextTaskMap1.put("nextNodeDefKey", nextNodeDefKey);
			nextTaskMap1.put("nextNodeName", nextNodeName);
			nextTaskMap1.put("nextNodeType", nextNodeType1);
			nextTaskMap1.put("nextProDefId", nextProDefId1);
			nextTaskMap1.put("nextTaskDefKey", nextTaskDefKey1);
			nextTaskMap1.put("nextTaskName", nextTaskName1);
			// "key" and "value" feed the page's choice list: the raw agreeOrNo code and its label
			// from ProFlowCondSet.getAgreeOrNoMap().
			nextTaskMap1.put("key", bpmProDefFlowCondSet.getAgreeOrNo());
			nextTaskMap1.put("value", ProFlowCondSet.getAgreeOrNoMap().get(bpmProDefFlowCondSet.getAgreeOrNo()));
			nextTaskList.add(nextTaskMap1);
			// Both lookup maps are keyed by the after-node key, so the page can map a chosen node
			// back to its agree/disagree code and label.
			nextTaskAgreeOrNoKeyMap.put(nextNodeDefKey, bpmProDefFlowCondSet.getAgreeOrNo());
			nextTaskAgreeOrNoValueMap.put(nextNodeDefKey,
					ProFlowCondSet.getAgreeOrNoMap().get(bpmProDefFlowCondSet.getAgreeOrNo()));
		}
		showTaskAgreeOrNoPageData.put("currentTaskDefKey", taskDefKey);
		showTaskAgreeOrNoPageData.put("currentTaskName", currentTaskName);
		showTaskAgreeOrNoPageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskAgreeOrNoPageData.put("nextProDefId", nextProDefId);
		showTaskAgreeOrNoPageData.put("nextNodeType", nextNodeType);
		showTaskAgreeOrNoPageData.put("nextTaskDefKey", nextTaskDefKey);
		showTaskAgreeOrNoPageData.put("nextTaskName", nextTaskName);
		showTaskAgreeOrNoPageData.put("nextNodeMap", nextNodeMap);
		showTaskAgreeOrNoPageData.put("nextTaskMap", nextTaskMap);
		showTaskAgreeOrNoPageData.put("nextTaskList", nextTaskList);
		showTaskAgreeOrNoPageData.put("nextTaskAgreeOrNoKeyMap", nextTaskAgreeOrNoKeyMap);
		showTaskAgreeOrNoPageData.put("nextTaskAgreeOrNoValueMap", nextTaskAgreeOrNoValueMap);
		// Preselects the "1" choice, which matches the default next task chosen in the loop above.
		showTaskAgreeOrNoPageData.put("agreeOrNo_agree", "1");

		showTaskAgreeOrNoPageData.put("pro_id", proDefId);
		showTaskAgreeOrNoPageData.put("pro_defKey", proDefKey);
		showTaskAgreeOrNoPageData.put("proInst_id", proInstId);
		showTaskAgreeOrNoPageData.put("execution_id", executionId);
		showTaskAgreeOrNoPageData.put("task_id", taskId);
		showTaskAgreeOrNoPageData.put("businessKey", businessKey);
		showTaskAgreeOrNoPageData.put("gateWayTranMode", gateWayTranMode);
		showTaskAgreeOrNoPageData.put("curProRunState", curProRunState);
		showTaskAgreeOrNoPageData.put("noShowOpinion", noShowOpinion);
		showTaskAgreeOrNoPageData.put("startUserId", startUserId);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskAgreeOrNoPageData.put("userOpinion", userOpinion);
		showTaskAgreeOrNoPageData.put("showTaskType", "showTaskAgreeOrNo");
		return showTaskAgreeOrNoPageData;
	}
	
	/**
	 * @methodName: getShowTaskSelectTranPageData
	 * @Description: 选择节点页面的数据
	 * @param proDefId proDefId pro 流程定义 id
	 * @param proDefKey proDefId pro 流程定义 Key
	 * @param proInstId proDefId pro 当前流程实例id
	 * @param executionId 当前任务的executionId
	 * @param taskId 当前任务id
	 * @param taskDefKey 任务key
	 * @param currentNeedCompleteTaskDefKey 完成任务key
	 * @param businessKey 对流程数据的唯一性标识
	 * @param gateWayTranMode 
	 * @param noShowOpinion
	 * @param curProRunState 当前流程运行状态
	 * @param startUserId 启动人id
	 * @param userID 当前用户标识
	 * @param userOpinion
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskSelectTranPageData(
			 String proDefId,//pro 流程定义 id
			 String proDefKey,//pro 流程定义 Key
			 String proInstId,//pro 当前流程实例id
		     String executionId,//当前任务的executionId
		     String taskId,//当前任务id
		     String taskDefKey,
		     String currentNeedCompleteTaskDefKey,
		     String businessKey,//对流程数据的唯一性标识
		     String gateWayTranMode,
		     Boolean noShowOpinion,
		     String curProRunState,//当前流程运行状态
		     String startUserId,//启动人id
		     String userID,//当前用户标识
		     String userOpinion) {
		/**1. 初始化基础参数*/
		Map<String, Object> showTaskSelectTranPageData = new ListOrderedMap();
		// Builds the page where the user picks one transition from the SELECTTRAN conditions
		// configured on the task being completed.
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		Map<String, String> nextNodeMap = new ListOrderedMap();
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		/**2. 流程定义网关*/
		List<ProFlowCondSet> bpmProDefFlowCondSets = proDefSetService.getBPMFlowCondSetList(proDefId,
				currentNeedCompleteTaskDefKey, GateWayTranMode.SELECTTRAN);
		/**2.1 流程网关的数据*/
		String nextTaskDefKey = bpmProDefFlowCondSets.get(0).getAfterTaskKey();
		// The first configured transition is the preselected default. get(0) requires at least one
		// SELECTTRAN condition; an empty list throws IndexOutOfBoundsException before anything is
		// returned.
		String nextTaskName = bpmProDefFlowCondSets.get(0).getAfterTaskName();
		String nextProDefId = bpmProDefFlowCondSets.get(0).getAfterProDefId();
		String nextNodeType = bpmProDefFlowCondSets.get(0).getAfterNodeType().getDescription();
		/**2.2 流程网关的数据进行赋值*/
		for (ProFlowCondSet bpmProDefFlowCondSet : bpmProDefFlowCondSets) {
			String nextNodeDefKey = bpmProDefFlowCondSet.getAfterNodeKey();
			String nextNodeName = bpmProDefFlowCondSet.getAfterNodeName();
			nextNodeMap.put(nextNodeDefKey, nextNodeName);
			String nextProDefId1 = bpmProDefFlowCondSet.getAfterProDefId();
			String nextTaskDefKey1 = bpmProDefFlowCondSet.getAfterTaskKey();
			String nextTaskName1 = bpmProDefFlowCondSet.getAfterTaskName();
			String nextNodeType1 = bpmProDefFlowCondSet.getAfterNodeType().getDescription();
			nextTaskMap.put(nextNodeDefKey,
					new String[] { nextTaskDefKey1, nextTaskName1, nextProDefId1, nextNodeType1 });
			Map<String, String> nextTaskMap1 = new ListOrderedMap();
			nextTaskMap1.put("nextNodeDefKey", nextNodeDefKey);
			nextTaskMap1.put("nextNodeName", nextNodeName);
			nextTaskMap1.put("nextNodeType", nextNodeType1);
			nextTaskMap1.put("nextProDefId", nextProDefId1);
			nextTaskMap1.put("nextTaskDefKey", nextTaskDefKey1);
			nextTaskMap1.put("nextTaskName", nextTaskName1);
			// Unlike the agree/disagree page, the choice key and label here are the after-node key
			// and name themselves.
			nextTaskMap1.put("key", nextNodeDefKey);
			nextTaskMap1.put("value", nextNodeName);
			nextTaskList.add(nextTaskMap1);
			// Marks the node entry whose task key equals the default. The default comes from the
			// first condition, so the first entry always matches. A later condition with the same
			// task key overwrites nextNodeDefKey and nextNodeName with its own node.
			if (nextTaskDefKey1.equals(nextTaskDefKey)) {
				showTaskSelectTranPageData.put("nextNodeDefKey", nextNodeDefKey);
				showTaskSelectTranPageData.put("nextNodeName", nextNodeName);
			}
		}
		/**3. 赋值结果*/
		showTaskSelectTranPageData.put("currentTaskDefKey", taskDefKey);
		showTaskSelectTranPageData.put("currentTaskName", currentTaskName);
		showTaskSelectTranPageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskSelectTranPageData.put("nextProDefId", nextProDefId);
		showTaskSelectTranPageData.put("nextNodeType", nextNodeType);
		showTaskSelectTranPageData.put("nextTaskDefKey", nextTaskDefKey);
		showTaskSelectTranPageData.put("nextTaskName", nextTaskName);
		showTaskSelectTranPageData.put("nextNodeMap", nextNodeMap);
		showTaskSelectTranPageData.put("nextTaskMap", nextTaskMap);
		showTaskSelectTranPageData.put("nextTaskList", nextTaskList);
		showTaskSelectTranPageData.put("pro_id", proDefId);
		showTaskSelectTranPageData.put("pro_defKey", proDefKey);
		showTaskSelectTranPageData.put("proInst_id", proInstId);
		showTaskSelectTranPageData.put("execution_id", executionId);
		showTaskSelectTranPageData.put("task_id", taskId);
		showTaskSelectTranPageData.put("businessKey", businessKey);
		showTaskSelectTranPageData.put("gateWayTranMode", gateWayTranMode);
		showTaskSelectTranPageData.put("curProRunState", curProRunState);
		showTaskSelectTranPageData.put("noShowOpinion", noShowOpinion);
		showTaskSelectTranPageData.put("startUserId", startUserId);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskSelectTranPageData.put("userOpinion", userOpinion);
		showTaskSelectTranPageData.put("showTaskType", "showTaskSelectTran");
		return showTaskSelectTranPageData;
	}	
	
	/**
	 * @methodName: getShowTaskParallelGatewayPageData
	 * @Description: 获取并行节点页面的数据
	 * @param proDefId proDefId pro 流程定义 id
	 * @param proDefKey proDefId pro 流程定义 key
	 * @param proInstId proDefId pro id
	 * @param executionId 当前任务ID
	 * @param taskId 任务ID
	 * @param taskDefKey 任务key
	 * @param currentNeedCompleteTaskDefKey 完成任务节点key
	 * @param businessKey busniessKey
	 * @param gateWayTranMode 节点网关
	 * @param noShowOpinion 意见标识
	 * @param curProRunState 当前的运行状态
	 * @param startUserId 启动人的id
	 * @param userID 用户Id
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskParallelGatewayPageData( String proDefId,//pro 流程定义 id
																   String proDefKey,//pro 流程定义 key
																   String proInstId,//pro id
															       String executionId,//当前任务ID
															       String taskId,//任务ID
															       String taskDefKey,
															       String currentNeedCompleteTaskDefKey,
															       String businessKey,
															       String gateWayTranMode,
															       Boolean noShowOpinion,
															       String curProRunState,
															       String startUserId,
															       String userID,
															       String userOpinion) {
		/**1. 初始化参数*/
		//返回结果
		Map<String, Object> showTaskParallelPageData = new ListOrderedMap();
		//当前任务定义
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		//当前任务多实例类型
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
		
		// The agree/disagree choices appear only for a multi-instance current task, as on the
		// single-successor page.
		Map<String, String> agreeOrNoMap = new ListOrderedMap();
		if (multiInstanceType != null) {
			agreeOrNoMap.put("1", "同意");
			agreeOrNoMap.put("0", "不同意");
		}
		showTaskParallelPageData.put("agreeOrNoMap", agreeOrNoMap);
		showTaskParallelPageData.put("agreeOrNo_agree", "1");
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextTaskSetMap = new ListOrderedMap();
		Map<String, String> nextTaskUserSetMap = new ListOrderedMap();
		Map<String, Integer> dynamicUserSelectParamsMap = new ListOrderedMap();
		Map<String, BpmNextTaskUserGroupForm> bpmNextTaskUserGroupFormMap = new ListOrderedMap();
		// The starter's display name comes from the identity service first name. It is passed into
		// every user-group form built below, and it is also returned to the page.
		String startUserName = bpIdentityService.getUserByUserId(startUserId).getFirstName();
		// Every successor is listed, with no condition check, because all parallel branches are
		// taken. Each branch gets its own task-set id, user type, selection flag and, when
		// configured, a prefilled user-group form.
		List<NodeTran> nodeTranList = bPMProDefHandlerService.getAfterNodeTask(proDefId, currentNeedCompleteTaskDefKey,
				false, true);
		for (NodeTran nodeTran : nodeTranList) {
			// Array layout here is {node name, definition id, node type}, keyed by node id. There
			// is no task-key element, unlike the agree/disagree and select-transition pages.
			nextTaskMap.put(nodeTran.getNodeId(),
					new String[] { nodeTran.getNodeName(), nodeTran.getProDefId(), nodeTran.getNodeType() });
			Map<String, String> nextTaskMap1 = new ListOrderedMap();
			nextTaskMap1.put("nextNodeDefKey", nodeTran.getNodeId());
			nextTaskMap1.put("nextNodeName", nodeTran.getNodeName());
			nextTaskMap1.put("nextNodeType", nodeTran.getNodeType());
			nextTaskMap1.put("nextProDefId", nodeTran.getProDefId());
			nextTaskMap1.put("nextTaskDefKey", nodeTran.getNodeId());
			nextTaskMap1.put("nextTaskName", nodeTran.getNodeName());
			nextTaskList.add(nextTaskMap1);
			// A successor without a ProTaskSet gets "" in both set maps and no entry in
			// bpmNextTaskUserGroupFormMap. The page therefore has to handle a missing form key for
			// that node.
			ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(nodeTran.getProDefId(), nodeTran.getNodeId());
			nextTaskSetMap.put(nodeTran.getNodeId(), bpmTaskSet == null ? "" : bpmTaskSet.getId());
			nextTaskUserSetMap.put(nodeTran.getNodeId(), bpmTaskSet == null ? "" : bpmTaskSet.getTaskUserType().name());
			// 0 for a multi-instance successor, 1 otherwise. The rule is worked out in
			// getDynamicUserSelectParams.
			dynamicUserSelectParamsMap.put(nodeTran.getNodeId(),
					getDynamicUserSelectParams(nodeTran.getProDefId(), nodeTran.getNodeId()));
			if (bpmTaskSet != null) {
				// The current user's name is looked up again for each successor that has a task
				// set. The node type passed is NodeTran's type string, which
				// genBpmNextTaskUserGroupForm compares against NodeType descriptions.
				bpmNextTaskUserGroupFormMap.put(nodeTran.getNodeId(),
						genBpmNextTaskUserGroupForm(nodeTran.getNodeType(), bpmTaskSet, proInstId, executionId,
								startUserId, startUserName, userID, bpIdentityService.getUserByUserId(userID).getFirstName()));
			}
		}
		showTaskParallelPageData.put("currentTaskDefKey", taskDefKey);
		showTaskParallelPageData.put("currentTaskName", currentTaskName);
		showTaskParallelPageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskParallelPageData.put("nextTaskMap", nextTaskMap);
		showTaskParallelPageData.put("nextTaskList", nextTaskList);
		showTaskParallelPageData.put("nextTaskSetMap", nextTaskSetMap);
		showTaskParallelPageData.put("nextTaskUserSetMap", nextTaskUserSetMap);
		showTaskParallelPageData.put("dynamicUserSelectParamsMap", dynamicUserSelectParamsMap);
		showTaskParallelPageData.put("bpmNextTaskUserGroupFormMap", bpmNextTaskUserGroupFormMap);
		showTaskParallelPageData.put("pro_id", proDefId);
		showTaskParallelPageData.put("pro_defKey", proDefKey);
		showTaskParallelPageData.put("proInst_id", proInstId);
		showTaskParallelPageData.put("execution_id", executionId);
		showTaskParallelPageData.put("task_id", taskId);
		showTaskParallelPageData.put("businessKey", businessKey);
		showTaskParallelPageData.put("gateWayTranMode", gateWayTranMode);
		showTaskParallelPageData.put("curProRunState", curProRunState);
		showTaskParallelPageData.put("noShowOpinion", noShowOpinion);
		showTaskParallelPageData.put("startUserId", startUserId);
		showTaskParallelPageData.put("startUserName", startUserName);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskParallelPageData.put("userOpinion", userOpinion);
		showTaskParallelPageData.put("showTaskType", "showTaskParallelGateway");
		return showTaskParallelPageData;
	}
	
	/**
	 * @methodName: getShowTaskFlowCondPageData
	 * @Description: 获取流转条件页面的数据
	 * @param proDefId proDefId pro id 流程定义ID
	 * @param proDefKey proDefId pro 流程定义Key
	 * @param proInstId proDefId pro 流程实例ID
	 * @param executionId acitviti 任务执行ID
	 * @param taskId 任务ID
	 * @param taskDefKey 任务KEY
	 * @param currentNeedCompleteTaskDefKey 当前完成节点KEY
	 * @param businessKey 对数据的唯一性标识
	 * @param gateWayTranMode 节点的网关
	 * @param noShowOpinion 意见标识
	 * @param curProRunState 当前流程运行状态
	 * @param startUserId 启动人ID
	 * @param userID 当前用户ID
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskFlowCondPageData( String proDefId,//pro id
															String proDefKey,//pro 流程定义Key
															String proInstId,//pro id
														    String executionId,//acitviti 任务执行ID
														    String taskId,//任务ID
														    String taskDefKey,
														    String currentNeedCompleteTaskDefKey,
														    String businessKey,
														    String gateWayTranMode,
														    Boolean noShowOpinion,
														    String curProRunState,
														    String startUserId,
														    String userID,
														    String userOpinion) {
		Map<String, Object> showTaskFlowCondPageData = new ListOrderedMap();
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
		Map<String, String> agreeOrNoMap = new ListOrderedMap();
		if (multiInstanceType != null) {
			agreeOrNoMap.put("1", "同意");
			agreeOrNoMap.put("0", "不同意");
		}
		showTaskFlowCondPageData.put("agreeOrNoMap", agreeOrNoMap);
		showTaskFlowCondPageData.put("agreeOrNo_agree", "1");
		// Put into the result right away so the key exists even when gateWayTranMode is empty and
		// no condition is evaluated. The later put at the end of the block stores the same map
		// object again.
		Map<String, Boolean> nextTaskFlowCondSetMap = new ListOrderedMap();
		showTaskFlowCondPageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextTaskSetMap = new ListOrderedMap();
		Map<String, String> nextTaskUserSetMap = new ListOrderedMap();
		Map<String, Integer> dynamicUserSelectParamsMap = new ListOrderedMap();
		Map<String, BpmNextTaskUserGroupForm> bpmNextTaskUserGroupFormMap = new ListOrderedMap();
		String startUserName = bpIdentityService.getUserByUserId(startUserId).getFirstName();
		List<ProFlowCondSet> bpmProDefFlowCondSets = new ArrayList<>();
		// With an empty gateWayTranMode, no FLOWCOND conditions are loaded and every next-node map
		// and list is returned empty. The page then has no successor to offer.
		if (StringUtil.isNotEmpty(gateWayTranMode)) {
			bpmProDefFlowCondSets = proDefSetService.getBPMFlowCondSetList(proDefId, currentNeedCompleteTaskDefKey,
					GateWayTranMode.FLOWCOND);
			Map<String, Object> entityFieldValues = new ListOrderedMap();
			try {
				// Field values of the business record identified by businessKey, which the
				// condition expressions can read. On SQLException the trace is printed and the
				// empty map stays, so conditions are evaluated without record fields.
				entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskDefKey,
						curProRunState, businessKey);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// One ScriptEngineManager is created per request and shared by every condition
			// evaluation in the loop.
			ScriptEngineManager factory = new ScriptEngineManager();
			for (ProFlowCondSet bpmProDefFlowCondSet : bpmProDefFlowCondSets) {
				Boolean isShow = false;
				// Each condition's result is recorded, including false ones, but only true
				// conditions contribute a next node. Example: three conditions evaluating true,
				// false, true leave three entries in nextTaskFlowCondSetMap and two in
				// nextTaskList.
				isShow = bpmBaseService.getFlowCondBoolean1(userID, gateWayTranMode, factory, bpmProDefFlowCondSet,
						proInstId, executionId, entityFieldValues);
				nextTaskFlowCondSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(), isShow);
				if (!isShow)
					continue;
				// Here the maps are keyed by the after-task key, while the list entries still
				// carry the after-node key as nextNodeDefKey. Two conditions with the same
				// after-task key overwrite each other in the maps but both appear in the list.
				nextTaskMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						new String[] { bpmProDefFlowCondSet.getAfterTaskName(), bpmProDefFlowCondSet.getAfterProDefId(),
								bpmProDefFlowCondSet.getAfterNodeType().getDescription() });
				Map<String, String> nextTaskMap1 = new ListOrderedMap();
				nextTaskMap1.put("nextNodeDefKey", bpmProDefFlowCondSet.getAfterNodeKey());
				nextTaskMap1.put("nextNodeName", bpmProDefFlowCondSet.getAfterNodeName());
				nextTaskMap1.put("nextNodeType", bpmProDefFlowCondSet.getAfterNodeType().getDescription());
				nextTaskMap1.put("nextProDefId", bpmProDefFlowCondSet.getAfterProDefId());
				nextTaskMap1.put("nextTaskDefKey", bpmProDefFlowCondSet.getAfterTaskKey());
				nextTaskMap1.put("nextTaskName", bpmProDefFlowCondSet.getAfterTaskName());
				nextTaskList.add(nextTaskMap1);
				ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(bpmProDefFlowCondSet.getAfterProDefId(),
						bpmProDefFlowCondSet.getAfterTaskKey());
				// A successor without a ProTaskSet gets "" for its set id and user type and no
				// prefilled user-group form, as on the parallel page.
				nextTaskSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(), bpmTaskSet == null ? "" : bpmTaskSet.getId());
				nextTaskUserSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						bpmTaskSet == null ? "" : bpmTaskSet.getTaskUserType().name());
				dynamicUserSelectParamsMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						getDynamicUserSelectParams(bpmProDefFlowCondSet.getAfterProDefId(),
								bpmProDefFlowCondSet.getAfterTaskKey()));
				if (bpmTaskSet != null) {
					bpmNextTaskUserGroupFormMap
							.put(bpmProDefFlowCondSet.getAfterTaskKey(),
									genBpmNextTaskUserGroupForm(bpmProDefFlowCondSet.getAfterNodeType().getDescription(),
											bpmTaskSet, proInstId, executionId, startUserId, startUserName, userID,
											bpIdentityService.getUserByUserId(userID).getFirstName()));
				}
			}
			showTaskFlowCondPageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);
		}
		showTaskFlowCondPageData.put("currentTaskDefKey", taskDefKey);
		showTaskFlowCondPageData.put("currentTaskName", currentTaskName);
		showTaskFlowCondPageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskFlowCondPageData.put("nextTaskMap", nextTaskMap);
		showTaskFlowCondPageData.put("nextTaskList", nextTaskList);
		showTaskFlowCondPageData.put("nextTaskSetMap", nextTaskSetMap);
		showTaskFlowCondPageData.put("nextTaskUserSetMap", nextTaskUserSetMap);
		showTaskFlowCondPageData.put("dynamicUserSelectParamsMap", dynamicUserSelectParamsMap);
		showTaskFlowCondPageData.put("bpmNextTaskUserGroupFormMap", bpmNextTaskUserGroupFormMap);
		showTaskFlowCondPageData.put("pro_id", proDefId);
		showTaskFlowCondPageData.put("pro_defKey", proDefKey);
		showTaskFlowCondPageData.put("proInst_id", proInstId);
		showTaskFlowCondPageData.put("execution_id", executionId);
		showTaskFlowCondPageData.put("task_id", taskId);
		showTaskFlowCondPageData.put("businessKey", businessKey);
		showTaskFlowCondPageData.put("gateWayTranMode", gateWayTranMode);

		showTaskFlowCondPageData.put("curProRunState", curProRunState);
		showTaskFlowCondPageData.put("noShowOpinion", noShowOpinion);
		showTaskFlowCondPageData.put("startUserId", startUserId);
		showTaskFlowCondPageData.put("startUserName", startUserName);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskFlowCondPageData.put("userOpinion", userOpinion);
		showTaskFlowCondPageData.put("showTaskType", "showTaskFlowCond");
		return showTaskFlowCondPageData;
	}
	
	/**
	 * @methodName: getShowTaskInclusiveGatewayPageData
	 * @Description: 包容网关下的流程实例数据
	 * @param proDefId proDefId 流程定义id
	 * @param proDefKey proDefId 流程定义Key
	 * @param proInstId proDefId 流程实例ID
	 * @param executionId acitviti 任务执行ID
	 * @param taskId 任务ID
	 * @param taskDefKey 任务KEY
	 * @param currentNeedCompleteTaskDefKey 当前完成节点KEY
	 * @param businessKey 对数据的唯一性标识
	 * @param gateWayTranMode 节点的网关
	 * @param noShowOpinion 意见标识
	 * @param curProRunState 当前流程运行状态
	 * @param startUserId 启动人ID
	 * @param userID 当前用户ID
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskInclusiveGatewayPageData( String proDefId,//流程定义id
																	String proDefKey,//流程定义Key
																    String proInstId,//流程实例ID
																    String executionId,//acitviti 任务执行ID
																    String taskId,//任务ID
																    String taskDefKey,//任务KEY
																    String currentNeedCompleteTaskDefKey,
																    String businessKey,
																    String gateWayTranMode,
																    Boolean noShowOpinion,
																    String curProRunState,
																    String startUserId,
																    String userID,
																    String userOpinion) {
		// Same evaluation as the flow-condition page. FLOWCOND conditions on the task being
		// completed are tested against the business record, and only the true ones become
		// selectable next nodes. Only the showTaskType marker differs.
		Map<String, Object> showTaskInclusivePageData = new ListOrderedMap();
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");

		Map<String, String> agreeOrNoMap = new ListOrderedMap();
		if (multiInstanceType != null) {
			agreeOrNoMap.put("1", "同意");
			agreeOrNoMap.put("0", "不同意");
		}
		showTaskInclusivePageData.put("agreeOrNoMap", agreeOrNoMap);
		showTaskInclusivePageData.put("agreeOrNo_agree", "1");

		// Placed in the result before evaluation so the key exists even when gateWayTranMode is
		// empty.
		Map<String, Boolean> nextTaskFlowCondSetMap = new ListOrderedMap();
		showTaskInclusivePageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);

		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextTaskSetMap = new ListOrderedMap();
		Map<String, String> nextTaskUserSetMap = new ListOrderedMap();
		Map<String, Integer> dynamicUserSelectParamsMap = new ListOrderedMap();
		Map<String, BpmNextTaskUserGroupForm> bpmNextTaskUserGroupFormMap = new ListOrderedMap();
		String startUserName = bpIdentityService.getUserByUserId(startUserId).getFirstName();
		List<ProFlowCondSet> bpmProDefFlowCondSets = new ArrayList<>();
		if (StringUtil.isNotEmpty(gateWayTranMode)) {
			bpmProDefFlowCondSets = proDefSetService.getBPMFlowCondSetList(proDefId, currentNeedCompleteTaskDefKey,
					GateWayTranMode.FLOWCOND);
			Map<String, Object> entityFieldValues = new ListOrderedMap();
			try {
				entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskDefKey,
						curProRunState, businessKey);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			ScriptEngineManager factory = new ScriptEngineManager();
			for (ProFlowCondSet bpmProDefFlowCondSet : bpmProDefFlowCondSets) {
				Boolean isShow = false;
				// Records every condition's result and skips the false ones. More than one true
				// condition yields more than one next node, each with its own task settings and
				// user-group form.
				isShow = bpmBaseService.getFlowCondBoolean1(userID, gateWayTranMode, factory, bpmProDefFlowCondSet,
						proInstId, executionId, entityFieldValues);
				nextTaskFlowCondSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(), isShow);
				if (!isShow)
					continue;
				nextTaskMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						new String[] { bpmProDefFlowCondSet.getAfterTaskName(), bpmProDefFlowCondSet.getAfterProDefId(),
								bpmProDefFlowCondSet.getAfterNodeType().getDescription() });
				Map<String, String> nextTaskMap1 = new ListOrderedMap();
				nextTaskMap1.put("nextNodeDefKey", bpmProDefFlowCondSet.getAfterNodeKey());
				nextTaskMap1.put("nextNodeName", bpmProDefFlowCondSet.getAfterNodeName());
				nextTaskMap1.put("nextNodeType", bpmProDefFlowCondSet.getAfterNodeType().getDescription());
				nextTaskMap1.put("nextProDefId", bpmProDefFlowCondSet.getAfterProDefId());
				nextTaskMap1.put("nextTaskDefKey", bpmProDefFlowCondSet.getAfterTaskKey());
				nextTaskMap1.put("nextTaskName", bpmProDefFlowCondSet.getAfterTaskName());
				nextTaskList.add(nextTaskMap1);
				ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(bpmProDefFlowCondSet.getAfterProDefId(),
						bpmProDefFlowCondSet.getAfterTaskKey());
				nextTaskSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(), bpmTaskSet == null ? "" : bpmTaskSet.getId());
				nextTaskUserSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						bpmTaskSet == null ? "" : bpmTaskSet.getTaskUserType().name());
				dynamicUserSelectParamsMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						getDynamicUserSelectParams(bpmProDefFlowCondSet.getAfterProDefId(),
								bpmProDefFlowCondSet.getAfterTaskKey()));
				if (bpmTaskSet != null) {
					bpmNextTaskUserGroupFormMap
							.put(bpmProDefFlowCondSet.getAfterTaskKey(),
									genBpmNextTaskUserGroupForm(bpmProDefFlowCondSet.getAfterNodeType().getDescription(),
											bpmTaskSet, proInstId, executionId, startUserId, startUserName, userID,
											bpIdentityService.getUserByUserId(userID).getFirstName()));
				}
			}
			showTaskInclusivePageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);
		}
		showTaskInclusivePageData.put("currentTaskDefKey", taskDefKey);
		showTaskInclusivePageData.put("currentTaskName", currentTaskName);
		showTaskInclusivePageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskInclusivePageData.put("nextTaskMap", nextTaskMap);
		showTaskInclusivePageData.put("nextTaskList", nextTaskList);
		showTaskInclusivePageData.put("nextTaskSetMap", nextTaskSetMap);
		showTaskInclusivePageData.put("nextTaskUserSetMap", nextTaskUserSetMap);
		showTaskInclusivePageData.put("dynamicUserSelectParamsMap", dynamicUserSelectParamsMap);
		showTaskInclusivePageData.put("bpmNextTaskUserGroupFormMap", bpmNextTaskUserGroupFormMap);
		showTaskInclusivePageData.put("pro_id", proDefId);
		showTaskInclusivePageData.put("pro_defKey", proDefKey);
		showTaskInclusivePageData.put("proInst_id", proInstId);
		showTaskInclusivePageData.put("execution_id", executionId);
		showTaskInclusivePageData.put("task_id", taskId);
		showTaskInclusivePageData.put("businessKey", businessKey);
		showTaskInclusivePageData.put("gateWayTranMode", gateWayTranMode);

		showTaskInclusivePageData.put("curProRunState", curProRunState);
		showTaskInclusivePageData.put("noShowOpinion", noShowOpinion);
		showTaskInclusivePageData.put("startUserId", startUserId);
		showTaskInclusivePageData.put("startUserName", startUserName);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskInclusivePageData.put("userOpinion", userOpinion);
		// Shares the "showTaskInclusive" marker with getShowTaskInclusiveGatewaySelectPageData, so
		// the page cannot tell the two builders apart by this key.
		showTaskInclusivePageData.put("showTaskType", "showTaskInclusive");
		return showTaskInclusivePageData;
	}
	
	/**
	 * @methodName: getShowTaskInclusiveGatewaySelectPageData
	 * @Description: 根据网关获取流程实例数据
	 * @param proDefId proDefId 流程定义id
	 * @param proDefKey proDefId 流程定义Key
	 * @param proInstId proDefId 流程实例ID
	 * @param executionId acitviti 任务执行ID
	 * @param taskId 任务ID
	 * @param taskDefKey 任务KEY
	 * @param currentNeedCompleteTaskDefKey 当前完成节点KEY
	 * @param businessKey 对数据的唯一性标识
	 * @param gateWayTranMode 节点的网关
	 * @param noShowOpinion 意见标识
	 * @param curProRunState 当前流程运行状态
	 * @param startUserId 启动人ID
	 * @param userID 当前用户ID
	 * @param userOpinion 用户意见
	 * @return Map 返回类型
	 */
	@Transactional
	public Map<String, Object> getShowTaskInclusiveGatewaySelectPageData( String proDefId,//流程定义id
																	String proDefKey,//流程定义Key
																    String proInstId,//流程实例ID
																    String executionId,//acitviti 任务执行ID
																    String taskId,//任务ID
																    String taskDefKey,//任务KEY
																    String currentNeedCompleteTaskDefKey,
																    String businessKey,
																    String gateWayTranMode,
																    Boolean noShowOpinion,
																    String curProRunState,
																    String startUserId,
																    String userID,
																    String userOpinion) {
		// Lists every FLOWCOND condition on the task being completed without evaluating any of
		// them, so the user can choose among all branches. nextTaskFlowCondSetMap is never filled
		// here and reaches the page empty.
		Map<String, Object> showTaskInclusivePageData = new ListOrderedMap();
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");

		Map<String, String> agreeOrNoMap = new ListOrderedMap();
		if (multiInstanceType != null) {
			agreeOrNoMap.put("1", "同意");
			agreeOrNoMap.put("0", "不同意");
		}
		showTaskInclusivePageData.put("agreeOrNoMap", agreeOrNoMap);
		showTaskInclusivePageData.put("agreeOrNo_agree", "1");

		Map<String, Boolean> nextTaskFlowCondSetMap = new ListOrderedMap();
		showTaskInclusivePageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);

		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextTaskSetMap = new ListOrderedMap();
		Map<String, String> nextTaskUserSetMap = new ListOrderedMap();
		Map<String, Integer> dynamicUserSelectParamsMap = new ListOrderedMap();
		Map<String, BpmNextTaskUserGroupForm> bpmNextTaskUserGroupFormMap = new ListOrderedMap();
		String startUserName = bpIdentityService.getUserByUserId(startUserId).getFirstName();
		List<ProFlowCondSet> bpmProDefFlowCondSets = new ArrayList<>();
		if (StringUtil.isNotEmpty(gateWayTranMode)) {
			bpmProDefFlowCondSets = proDefSetService.getBPMFlowCondSetList(proDefId, currentNeedCompleteTaskDefKey,
					GateWayTranMode.FLOWCOND);

			Map<String, Object> entityFieldValues = new ListOrderedMap();
			try {
				entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskDefKey,
						curProRunState, businessKey);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			ScriptEngineManager factory = new ScriptEngineManager();

			for (ProFlowCondSet bpmProDefFlowCondSet : bpmProDefFlowCondSets) {
				// Like the evaluated pages, entries are keyed by the after-task key. Here no
				// condition is skipped, so every configured branch gets a next-node entry,
				// task-set data and, when a task set exists, a user-group form.
				nextTaskMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),new String[] { bpmProDefFlowCondSet.getAfterTaskName(), bpmProDefFlowCondSet.getAfterProDefId(),bpmProDefFlowCondSet.getAfterNodeType().getDescription() });
				Map<String, String> nextTaskMap1 = new ListOrderedMap();
				nextTaskMap1.put("nextNodeDefKey", bpmProDefFlowCondSet.getAfterNodeKey());
				nextTaskMap1.put("nextNodeName", bpmProDefFlowCondSet.getAfterNodeName());
				nextTaskMap1.put("nextNodeType", bpmProDefFlowCondSet.getAfterNodeType().getDescription());
				nextTaskMap1.put("nextProDefId", bpmProDefFlowCondSet.getAfterProDefId());
				nextTaskMap1.put("nextTaskDefKey", bpmProDefFlowCondSet.getAfterTaskKey());
				nextTaskMap1.put("nextTaskName", bpmProDefFlowCondSet.getAfterTaskName());
				nextTaskList.add(nextTaskMap1);
				ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(bpmProDefFlowCondSet.getAfterProDefId(),
						bpmProDefFlowCondSet.getAfterTaskKey());
				nextTaskSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(), bpmTaskSet == null ? "" : bpmTaskSet.getId());
				nextTaskUserSetMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						bpmTaskSet == null ? "" : bpmTaskSet.getTaskUserType().name());
				dynamicUserSelectParamsMap.put(bpmProDefFlowCondSet.getAfterTaskKey(),
						getDynamicUserSelectParams(bpmProDefFlowCondSet.getAfterProDefId(),
								bpmProDefFlowCondSet.getAfterTaskKey()));
				if (bpmTaskSet != null) {
					bpmNextTaskUserGroupFormMap
							.put(bpmProDefFlowCondSet.getAfterTaskKey(),
									genBpmNextTaskUserGroupForm(bpmProDefFlowCondSet.getAfterNodeType().getDescription(),
											bpmTaskSet, proInstId, executionId, startUserId, startUserName, userID,
											bpIdentityService.getUserByUserId(userID).getFirstName()));
				}
			}
			showTaskInclusivePageData.put("nextTaskFlowCondSetMap", nextTaskFlowCondSetMap);
		}
		showTaskInclusivePageData.put("currentTaskDefKey", taskDefKey);
		showTaskInclusivePageData.put("currentTaskName", currentTaskName);
		showTaskInclusivePageData.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		showTaskInclusivePageData.put("nextTaskMap", nextTaskMap);
		showTaskInclusivePageData.put("nextTaskList", nextTaskList);
		showTaskInclusivePageData.put("nextTaskSetMap", nextTaskSetMap);
		showTaskInclusivePageData.put("nextTaskUserSetMap", nextTaskUserSetMap);
		showTaskInclusivePageData.put("dynamicUserSelectParamsMap", dynamicUserSelectParamsMap);
		showTaskInclusivePageData.put("bpmNextTaskUserGroupFormMap", bpmNextTaskUserGroupFormMap);
		showTaskInclusivePageData.put("pro_id", proDefId);
		showTaskInclusivePageData.put("pro_defKey", proDefKey);
		showTaskInclusivePageData.put("proInst_id", proInstId);
		showTaskInclusivePageData.put("execution_id", executionId);
		showTaskInclusivePageData.put("task_id", taskId);
		showTaskInclusivePageData.put("businessKey", businessKey);
		showTaskInclusivePageData.put("gateWayTranMode", gateWayTranMode);

		showTaskInclusivePageData.put("curProRunState", curProRunState);
		showTaskInclusivePageData.put("noShowOpinion", noShowOpinion);
		showTaskInclusivePageData.put("startUserId", startUserId);
		showTaskInclusivePageData.put("startUserName", startUserName);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showTaskInclusivePageData.put("userOpinion", userOpinion);
		showTaskInclusivePageData.put("showTaskType", "showTaskInclusive");
		return showTaskInclusivePageData;
	}

	@Transactional
	public Map<String, Object> getShowTaskReturnAgainHandlePageData(String proDefId, String proDefKey,
			String proInstId, String executionId, String taskId, String taskDefKey,
			String currentNeedCompleteTaskDefKey, String businessKey, String gateWayTranMode, Boolean noShowOpinion,
			String curProRunState, String startUserId, String userID, Boolean backToMe,String userOpinion) {
		// Builds the "return again" page, which offers earlier tasks of this instance, taken from
		// task history, as the targets to send the work back to.
		Map<String, Object> map = new ListOrderedMap();
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		String preProDefId = proDefId;
		String preNodeType = NodeType.USERTASK.getDescription();
		String preTaskDefKey = "";
		String preTaskName = "";
		// Historic tasks of the whole instance, in the order the task service returns them. That
		// order decides which earlier task becomes the default.
		List<HistoricTaskInstance> historicTaskInstanceList = bpTaskService.getHisTaskInstsByProInstId(proInstId);
		List<Map<String,String>> nextTaskList = new ArrayList<>();
		Map<String,String> nextNodeMap=new ListOrderedMap();
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		// A null backToMe is treated as false, so the assignee filter below is off unless the
		// caller asks for it.
		backToMe = (backToMe == null ? false : backToMe);
		for (HistoricTaskInstance historicTaskInstance : historicTaskInstanceList) {
			// Tasks with the same definition key as the current task are skipped, so the user is
			// never offered a return to the node being completed.
			if (taskDefKey.equals(historicTaskInstance.getTaskDefinitionKey()))
				continue;
			// With backToMe on, only historic tasks whose assignee is the current user (from
			// bpmBaseService) are offered.
			if (backToMe == true
					&& !bpmBaseService.getCurrentUserId().equals(historicTaskInstance.getAssignee()))
				continue;
			// The first historic task that passes both filters becomes the preselected target. If
			// none passes, the target stays "" and all maps and lists stay empty.
			if (StringUtil.isEmpty(preTaskDefKey)) {
				preTaskDefKey = historicTaskInstance.getTaskDefinitionKey();
				preTaskName = historicTaskInstance.getName();
			}
			// A task key that occurs several times in history keeps one entry in the two maps, at
			// its first position with the latest name. nextTaskList gets one entry per historic
			// task, though. Example: history A, B, A with current task C gives maps with keys A
			// and B, and a list of three entries.
			nextNodeMap.put(historicTaskInstance.getTaskDefinitionKey(),historicTaskInstance.getName());
			nextTaskMap.put(historicTaskInstance.getTaskDefinitionKey(),
					new String[] { historicTaskInstance.getTaskDefinitionKey(), historicTaskInstance.getName(),
							historicTaskInstance.getProcessDefinitionId(), NodeType.USERTASK.getDescription() });
			Map<String, String> nextTaskMap1 = new ListOrderedMap();
			nextTaskMap1.put("nextNodeDefKey", historicTaskInstance.getTaskDefinitionKey());
			nextTaskMap1.put("nextNodeName", historicTaskInstance.getName());
			nextTaskMap1.put("nextNodeType", NodeType.USERTASK.getDescription());
			nextTaskMap1.put("nextProDefId", historicTaskInstance.getProcessDefinitionId());
			nextTaskMap1.put("nextTaskDefKey", historicTaskInstance.getTaskDefinitionKey());
			nextTaskMap1.put("nextTaskName", historicTaskInstance.getName());
			nextTaskMap1.put("key", historicTaskInstance.getTaskDefinitionKey());
			//下拉显示值为任务名
			nextTaskMap1.put("value", historicTaskInstance.getName());
			nextTaskList.add(nextTaskMap1);
		}
		map.put("currentTaskDefKey", taskDefKey);
		map.put("currentTaskName", currentTaskName);
		map.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		// The default target's definition id and node type are not read from history. They are
		// always the current definition id and the user-task description.
		map.put("nextProDefId", preProDefId);
		map.put("nextNodeType", preNodeType);
		map.put("nextTaskDefKey", preTaskDefKey);
		map.put("nextTaskName", preTaskName);
		map.put("nextNodeMap", nextNodeMap);
		map.put("nextTaskMap", nextTaskMap);
		map.put("nextTaskList", nextTaskList);

		map.put("pro_id", proDefId);
		map.put("pro_defKey", proDefKey);
		map.put("proInst_id", proInstId);
		map.put("execution_id", executionId);
		map.put("task_id", taskId);
		map.put("businessKey", businessKey);
		map.put("gateWayTranMode", gateWayTranMode);

		map.put("curProRunState", curProRunState);
		map.put("noShowOpinion", noShowOpinion);
		map.put("startUserId", startUserId);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		map.put("userOpinion", userOpinion);
		map.put("showTaskType", "showTaskReturnAgain");
		return map;
	}

	@Transactional
	public Map<String, Object> getShowTaskJumpHandlePageData(String proDefId, String proDefKey,
			String proInstId, String executionId, String taskId, String taskDefKey,
			String currentNeedCompleteTaskDefKey, String businessKey, String gateWayTranMode, Boolean noShowOpinion,
			String curProRunState, String startUserId, String userID,String userOpinion) {
		Map<String, Object> map = new ListOrderedMap();

		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, taskDefKey);
		String nextProDefId = proDefId;
		String nextNodeType = NodeType.USERTASK.getDescription();
		String nextTaskDefKey = "";
		String nextTaskName = "";
		// Jump targets come from getAfterNodeTask called with the flag pair true, false, the
		// reverse of the pair used by the single-successor, parallel and call-activity lookups.
		List<NodeTran> nodeTrans = bPMProDefHandlerService.getAfterNodeTask(proDefId, currentNeedCompleteTaskDefKey,
				true, false);
		// The first jump target is preselected. An empty list leaves nextTaskDefKey and
		// nextTaskName as "" and the definition id as the current one.
		if (nodeTrans.size() > 0) {
			nextProDefId = nodeTrans.get(0).getProDefId();
			nextTaskDefKey = nodeTrans.get(0).getNodeId();
			nextTaskName = nodeTrans.get(0).getNodeName();
			nextNodeType = nodeTrans.get(0).getNodeType();
		}
		Map<String, String[]> nextTaskMap = new ListOrderedMap();
		List<Map<String, String>> nextTaskList = new ArrayList<>();
		Map<String, String> nextNodeMap = new ListOrderedMap();
		for (NodeTran nodeTran : nodeTrans) {
			nextNodeMap.put(nodeTran.getNodeId(),nodeTran.getNodeName());
			nextTaskMap.put(nodeTran.getNodeId(),
					new String[] { nodeTran.getNodeId(), nodeTran.getNodeName(), nodeTran.getProDefId(),
							nodeTran.getNodeType() });
			Map<String, String> nextTaskMap1 = new ListOrderedMap();
			nextTaskMap1.put("nextNodeDefKey", nodeTran.getNodeId());
			nextTaskMap1.put("nextNodeName", nodeTran.getNodeName());
			nextTaskMap1.put("nextNodeType", nodeTran.getNodeType());
			nextTaskMap1.put("nextProDefId", nodeTran.getProDefId());
			nextTaskMap1.put("nextTaskDefKey", nodeTran.getNodeId());
			nextTaskMap1.put("nextTaskName", nodeTran.getNodeName());
			// Choice key and label are the target node's id and name, as on the select-transition
			// page.
			nextTaskMap1.put("key", nodeTran.getNodeId());
			nextTaskMap1.put("value", nodeTran.getNodeName());
			nextTaskList.add(nextTaskMap1);
		}
		map.put("currentTaskDefKey", taskDefKey);
		map.put("currentTaskName", currentTaskName);
		map.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		map.put("nextProDefId", nextProDefId);
		map.put("nextNodeType", nextNodeType);
		map.put("nextTaskDefKey", nextTaskDefKey);
		map.put("nextTaskName", nextTaskName);
		map.put("nextNodeMap", nextNodeMap);
		map.put("nextTaskMap", nextTaskMap);
		map.put("nextTaskList", nextTaskList);

		map.put("pro_id", proDefId);
		map.put("pro_defKey", proDefKey);
		map.put("proInst_id", proInstId);
		map.put("execution_id", executionId);
		map.put("task_id", taskId);
		map.put("businessKey", businessKey);
		map.put("gateWayTranMode", gateWayTranMode);

		map.put("curProRunState", curProRunState);
		map.put("noShowOpinion", noShowOpinion);
		map.put("startUserId", startUserId);
		try {
			userOpinion = bpmBaseService.getChinaText(userOpinion);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		map.put("userOpinion", userOpinion);
		map.put("showTaskType", "showTaskJump");
		return map;
	}

	@Transactional
	public String showDynamicUserGroup(
			String bp,
			String currentUserId,
			String bpmTaskSetId,
			String roleUserIds,
			String dynamicUserIds,
			String dynamicGroupIds) {
		// 返回到页面的值
		Staff staff = (Staff) baseDao.get(Staff.class, currentUserId);
		// Loads the current user's Staff record through baseDao and passes it with bp and the
		// dynamic user and group id strings to bpmStaffService.staffTreeService. The JSON it
		// returns is handed back unchanged.
		String json = bpmStaffService.staffTreeService(null, staff,bp , null, null, dynamicUserIds, dynamicGroupIds);
		return json;
	}

	/**
	 * @methodName: genBpmNextTaskUserGroupForm
	 * @Description: 生成下一节点用户角色表单
	 * @param nodeType 节点类型
	 * @param proTaskSet 任务定义
	 * @param proInst_id 下一节点实例ID
	 * @param execution_id 下一节点执行ID
	 * @param startUserId 启动人ID
	 * @param startUserName 启动人名称
	 * @param currentUserId 当前用户ID
	 * @param currentUserName 当前用户名称
	 * @return BpmNextTaskUserGroupForm 返回类型
	 */
	@Transactional
	public BpmNextTaskUserGroupForm genBpmNextTaskUserGroupForm(
																String nodeType,
																ProTaskSet proTaskSet,
																String proInst_id,
																String execution_id,
																String startUserId,
																String startUserName,
																String currentUserId,
																String currentUserName) {

		// Prefills the handler choice for one next node from its task-user type. A user set
		// already saved for this instance and task usually takes priority over the configured
		// defaults. dynamicUserIdNum is "1" when the form names the handler directly and "n" when
		// the page must offer the dynamic id lists for the user to choose from. Each type check
		// below compares against a different constant, so at most one branch runs. An unlisted
		// type leaves only dynamicUserSelectParams set.
		BpmNextTaskUserGroupForm bpmNextTaskUserGroupForm = new BpmNextTaskUserGroupForm();
		// The selection flag is taken from the activiti definition id of the task set's
		// definition, not from the caller's definition id, so it follows the node's own process.
		bpmNextTaskUserGroupForm
				.setDynamicUserSelectParams(getDynamicUserSelectParams(
						proTaskSet.getProDefSet().getProDefinition().getActProDefID(), proTaskSet.getTaskKey()));
		// Per-instance user set for this task, looked up once and reused by every branch. A null
		// result means nothing was saved for this instance yet.
		ProTaskUserSet bpmProInstTaskUserSet = proTaskUserSetService.getBpmProInstTaskUserSet(proInst_id, proTaskSet);
		if (TaskUserType.START.equals(proTaskSet.getTaskUserType())) {
			// START on a user task: the process starter becomes the only handler.
			if (NodeType.USERTASK.getDescription().equals(nodeType)) {
				bpmNextTaskUserGroupForm.setUserIds(startUserId);
				bpmNextTaskUserGroupForm.setUserNames(startUserName);
				bpmNextTaskUserGroupForm.setGroupIds(null);
				bpmNextTaskUserGroupForm.setGroupNames(null);
				bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
			}//callActivity 调用活动
			// START on a call activity: the handler is the saved user set or, failing that, the
			// current user. Every user and group known to the identity service is then offered as
			// a dynamic candidate, marked "n".
			if (NodeType.callActivity.getDescription().equals(nodeType)) {
				if (bpmProInstTaskUserSet != null) {
					bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
					bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
				} else {
					bpmNextTaskUserGroupForm.setUserIds(currentUserId);
					bpmNextTaskUserGroupForm.setUserNames(currentUserName);
				}
				bpmNextTaskUserGroupForm.setGroupIds(null);
				bpmNextTaskUserGroupForm.setGroupNames(null);
				List<User> userList = bpIdentityService.getUserQuery().list();
				List<Group> groupList = bpIdentityService.getGroupQuery().list();
				// 用户id
				String userIds = "";
				// 组id
				String groupIds = "";
				// 用户名称
				String userNames = "";
				// 组名称
				String groupNames = "";
				// Builds comma-joined lists with a trailing comma, which the four setters below
				// strip off. Example: users u1 and u2 give "u1,u2," and then "u1,u2". With no
				// users, the result is "".
				for (User user : userList) {
					userIds += user.getId() + ",";
					userNames += user.getFirstName() + ",";
				}

				for (Group group : groupList) {
					groupIds += group.getId() + ",";
					groupNames += group.getName() + ",";
				}

				bpmNextTaskUserGroupForm
						.setDynamicUserIds(userIds.length() > 0 ? userIds.substring(0, userIds.length() - 1) : "");
				bpmNextTaskUserGroupForm
						.setDynamicUserNames(
								userNames.length() > 0 ? userNames.substring(0, userNames.length() - 1) : "");
				bpmNextTaskUserGroupForm
						.setDynamicGroupIds(
								groupIds.length() > 0 ? groupIds.substring(0, groupIds.length() - 1) : "");
				bpmNextTaskUserGroupForm
						.setDynamicGroupNames(
								groupNames.length() > 0 ? groupNames.substring(0, groupNames.length() - 1) : "");
				bpmNextTaskUserGroupForm.setDynamicUserIdNum("n");
			}
		}
		// ASSIGNEE: the saved users, or the users configured on the task set. Groups are cleared
		// because only direct assignees apply.
		if (TaskUserType.ASSIGNEE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {
				bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
			} else {
				bpmNextTaskUserGroupForm.setUserIds(proTaskSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(proTaskSet.getUserNames());
			}
			bpmNextTaskUserGroupForm.setGroupIds(null);
			bpmNextTaskUserGroupForm.setGroupNames(null);
			bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
		}
		// CANDIDATE keeps groups as well as users, from the saved set or from the task
		// configuration.
		if (TaskUserType.CANDIDATE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {
				bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
				bpmNextTaskUserGroupForm.setGroupIds(bpmProInstTaskUserSet.getGroupIds());
				bpmNextTaskUserGroupForm.setGroupNames(bpmProInstTaskUserSet.getGroupNames());
			} else {
				bpmNextTaskUserGroupForm.setUserIds(proTaskSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(proTaskSet.getUserNames());
				bpmNextTaskUserGroupForm.setGroupIds(proTaskSet.getGroupIds());
				bpmNextTaskUserGroupForm.setGroupNames(proTaskSet.getGroupNames());
			}
			bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
		}
		// DYNAMICASSIGNEE: a saved set fixes the handler. Otherwise the configured users are
		// merged with the members of every configured group to decide between a fixed and a chosen
		// handler.
		if (TaskUserType.DYNAMICASSIGNEE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {
				bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
				bpmNextTaskUserGroupForm.setGroupIds(null);
				bpmNextTaskUserGroupForm.setGroupNames(null);
				bpmNextTaskUserGroupForm.setDynamicUserIds(null);
				bpmNextTaskUserGroupForm.setDynamicUserNames(null);
				bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
				bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
				bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
			} else {
				String[] userIds = ArrayUtils.EMPTY_STRING_ARRAY;
				String[] userNames = ArrayUtils.EMPTY_STRING_ARRAY;
				if (StringUtil.isNotEmpty(proTaskSet.getUserIds())) {
					// Names are split alongside ids, so the two arrays line up by position only if
					// the configured id and name strings hold the same number of comma-separated
					// entries.
					userIds = proTaskSet.getUserIds().split(",");
					userNames = proTaskSet.getUserNames().split(",");
				}
				if (StringUtil.isNotEmpty(proTaskSet.getGroupIds())) {
					//角色
					for (String groupId : proTaskSet.getGroupIds().split(",")) {
						List<User> users = bpIdentityService.getUsersByGroupId(groupId);
						for (User user : users) {
							// Skips users already collected, so a person who is both configured
							// directly and in a group, or in two groups, counts once.
							if (ArrayUtils.contains(userIds, user.getId()))
								continue;
							// ArrayUtils.add returns a new, longer array, so both arrays are
							// reassigned to keep ids and names in step.
							userIds = (String[]) ArrayUtils.add(userIds, user.getId());
							userNames = (String[]) ArrayUtils.add(userNames, user.getFirstName());
						}
					}
				}
				// More than one distinct user means the page offers a choice, marked "n". The
				// dynamic lists are the raw configured user and group strings, not the expanded
				// list. Example: configured "u1" plus a group holding u2 and u1 gives two distinct
				// users, so the dynamic ids stay "u1" and the configured group ids.
				if (userIds.length > 1) {
					bpmNextTaskUserGroupForm.setUserIds(null);
					bpmNextTaskUserGroupForm.setUserNames(null);
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIds(proTaskSet.getUserIds());
					bpmNextTaskUserGroupForm.setDynamicUserNames(proTaskSet.getUserNames());
					bpmNextTaskUserGroupForm.setDynamicGroupIds(proTaskSet.getGroupIds());
					bpmNextTaskUserGroupForm.setDynamicGroupNames(proTaskSet.getGroupNames());
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("n");
				} else {
					// One collected user becomes the fixed handler. With none collected,
					// StringUtils.join of the empty arrays gives "" for ids and names.
					bpmNextTaskUserGroupForm.setUserIds(StringUtils.join(userIds, ","));
					bpmNextTaskUserGroupForm.setUserNames(StringUtils.join(userNames, ","));
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIds(null);
					bpmNextTaskUserGroupForm.setDynamicUserNames(null);
					bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
					bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
				}
			}
		}
		// SAMEASSIGNEE: reuse whoever handled this same task key earlier in the instance.
		if (TaskUserType.SAMEASSIGNEE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {
				bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
			} else {
				String taskDefKey = proTaskSet.getTaskKey();
				// The history lookup tries the exact execution first, then falls back to the first
				// historic task of the instance with this key. If neither exists, the starter is
				// used.
				HistoricTaskInstance hisTask = bpTaskService.getHisTaskByProInstIdExecutionIdTaskDefKey(proInst_id,
						execution_id, taskDefKey);
				if (hisTask == null) {
					List<HistoricTaskInstance> hisTasks = bpTaskService.getHisTaskByProInstIdTaskDefKey(proInst_id,taskDefKey);
					if (hisTasks.size() > 0) {
						hisTask = hisTasks.get(0);
					}
				}
				if (hisTask != null) {
					bpmNextTaskUserGroupForm.setUserIds(hisTask.getAssignee());
					// The display name is the identity service's first name for the historic
					// assignee.
					bpmNextTaskUserGroupForm
							.setUserNames(bpIdentityService.getUserByUserId(hisTask.getAssignee()).getFirstName());
				} else {
					bpmNextTaskUserGroupForm.setUserIds(startUserId);
					bpmNextTaskUserGroupForm.setUserNames(startUserName);
				}
			}
			bpmNextTaskUserGroupForm.setGroupIds(null);
			bpmNextTaskUserGroupForm.setGroupNames(null);
			bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
 		}
		// BUSASSIGNEE: the saved set, else the process starter.
		if (TaskUserType.BUSASSIGNEE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {
				bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
				bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
			} else {
				bpmNextTaskUserGroupForm.setUserIds(startUserId);
				bpmNextTaskUserGroupForm.setUserNames(startUserName);
			}
			bpmNextTaskUserGroupForm.setGroupIds(null);
			bpmNextTaskUserGroupForm.setGroupNames(null);
			bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
		}
		// DEPTROLE: a saved set with exactly one id becomes a fixed handler, and one with several
		// ids becomes a dynamic choice. Without a saved set, the handler is computed from the
		// configured roles inside a reference department.
		if (TaskUserType.DEPTROLE.equals(proTaskSet.getTaskUserType())) {
			if (bpmProInstTaskUserSet != null) {//1.当前节点实例不为空
				// split(",") on a string with no comma returns one element, so a single saved id
				// takes the fixed branch.
				if (bpmProInstTaskUserSet.getUserIds().split(",").length == 1) {//1.1当前节点实例的userId只有一个
					bpmNextTaskUserGroupForm.setUserIds(bpmProInstTaskUserSet.getUserIds());
					bpmNextTaskUserGroupForm.setUserNames(bpmProInstTaskUserSet.getUserNames());
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
					bpmNextTaskUserGroupForm.setDynamicUserIds(null);
					bpmNextTaskUserGroupForm.setDynamicUserNames(null);
					bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
					bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
				} else if (bpmProInstTaskUserSet.getUserIds().split(",").length > 1) {//1.2当前节点实例的userId大于1
					bpmNextTaskUserGroupForm.setUserIds(null);
					bpmNextTaskUserGroupForm.setUserNames(null);
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("n");
					bpmNextTaskUserGroupForm.setDynamicUserIds(bpmProInstTaskUserSet.getUserIds());
					bpmNextTaskUserGroupForm.setDynamicUserNames(bpmProInstTaskUserSet.getUserNames());
					bpmNextTaskUserGroupForm.setDynamicGroupIds(bpmProInstTaskUserSet.getGroupIds());
					bpmNextTaskUserGroupForm.setDynamicGroupNames(bpmProInstTaskUserSet.getGroupNames());
				}
			} else {//2.当前节点实例为空
				/*
				 * 部门角色：在办理人所在部门中找出属于所配置角色的员工，
				 * 没有则返回该办理人，只有一个则直接返回该员工，多个则作为动态办理人返回
				 */
				String taskDefKey = proTaskSet.getTaskKey();
				String roleIds = proTaskSet.getRoleIds();
				// The reference person is the earlier assignee of this task key, looked up by
				// execution first and then by instance. If no history exists, the current user is
				// used. That person's department bounds the search below.
				HistoricTaskInstance hisTask = bpTaskService.getHisTaskByProInstIdExecutionIdTaskDefKey(proInst_id,execution_id, taskDefKey);
				if (hisTask == null) {
					List<HistoricTaskInstance> hisTasks = bpTaskService.getHisTaskByProInstIdTaskDefKey(proInst_id,taskDefKey);
					if (hisTasks.size() > 0) {
						hisTask = hisTasks.get(0);
					}
				}
				String otherNodeAssigneeId;
				if (hisTask == null) {
					otherNodeAssigneeId = currentUserId;
				} else {
					otherNodeAssigneeId = hisTask.getAssignee();
				}
				
				// Loads the reference person's Staff record and their department through baseDao.
				Staff otherNodeStaff = (Staff) baseDao.get(Staff.class, otherNodeAssigneeId);
				Department departmentOtherNode = (Department) baseDao.get(Department.class,otherNodeStaff.getDepartmentId());
				String roleString = "";
				// Collects the configured role ids that are held by some staff of the department
				// or that are defined on the department. Duplicates can occur and are harmless,
				// because users are deduplicated later. Example: configured "r1,r2", with r1 held
				// by staff and also a department role, gives "r1,r1,", trimmed to "r1,r1".
				List<Staff> usersOfDepartment = bpmBaseService.getUsersOfDepartment(departmentOtherNode.getId());
				for (Staff staff : usersOfDepartment) {
					List<Role> roles2 = staff.getRoles();
					for (Role role : roles2) {
						if (ArrayUtils.contains(roleIds.split(","), role.getId()))
							roleString += role.getId() + ",";
					}
				}
				List<Role> roles = roleService.getRolesByDeptId(departmentOtherNode.getId());
				for (Role role : roles) {
					if (ArrayUtils.contains(roleIds.split(","), role.getId()))
						roleString += role.getId() + ",";
				}
				roleString = roleString.length() > 0 ? roleString.substring(0, roleString.length() - 1) : "";
				roleIds = roleString;
				List<String> roleUserIdList = new ArrayList<>();
				List<String> roleUserNameList = new ArrayList<>();
				for (String roleId : roleIds.split(",")) {
					Role role = (Role) baseDao.get(Role.class, roleId);
					if (role == null || role.getStaffs() == null)
						continue;
					List<Staff> staffs = role.getStaffs();
					// Each role's members pass through bpmBusinessService.getAssigneeFromBus with
					// the reference person. Only those in the reference department are kept,
					// deduplicated by id in first-seen order.
					staffs = bpmBusinessService.getAssigneeFromBus(otherNodeAssigneeId, staffs);
					for (Staff staff : staffs) {
						if (staff.getDepartmentId().equals(departmentOtherNode.getId())
								&& !roleUserIdList.contains(staff.getId())) {
							roleUserIdList.add(staff.getId());
							roleUserNameList.add(staff.getName());
						}
					}
				}
				// Three outcomes: no match keeps the reference person as handler; exactly one
				// match makes that staff member the handler; several matches become a dynamic
				// choice marked "n".
				if (roleUserIdList.isEmpty()) {
					bpmNextTaskUserGroupForm.setUserIds(otherNodeAssigneeId);
					bpmNextTaskUserGroupForm.setUserNames(bpIdentityService.getUserByUserId(otherNodeAssigneeId).getFirstName());
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
					bpmNextTaskUserGroupForm.setDynamicUserIds(null);
					bpmNextTaskUserGroupForm.setDynamicUserNames(null);
					bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
					bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
				}
				if (roleUserIdList.size() == 1) {
					// The display name comes from the identity service's first name rather than
					// from the Staff record already collected.
					bpmNextTaskUserGroupForm.setUserIds(roleUserIdList.get(0));
					bpmNextTaskUserGroupForm.setUserNames(bpIdentityService.getUserByUserId(roleUserIdList.get(0)).getFirstName());
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("1");
					bpmNextTaskUserGroupForm.setDynamicUserIds(null);
					bpmNextTaskUserGroupForm.setDynamicUserNames(null);
					bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
					bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
				}
				if (roleUserIdList.size() > 1) {
					bpmNextTaskUserGroupForm.setUserIds(null);
					bpmNextTaskUserGroupForm.setUserNames(null);
					bpmNextTaskUserGroupForm.setGroupIds(null);
					bpmNextTaskUserGroupForm.setGroupNames(null);
					bpmNextTaskUserGroupForm.setDynamicUserIdNum("n");
					bpmNextTaskUserGroupForm
							.setDynamicUserIds(StringUtils.join(roleUserIdList.toArray(), ","));
					bpmNextTaskUserGroupForm
							.setDynamicUserNames(StringUtils.join(roleUserNameList.toArray(), ","));
					bpmNextTaskUserGroupForm.setDynamicGroupIds(null);
					bpmNextTaskUserGroupForm.setDynamicGroupNames(null);
				}
			}
		}
		return bpmNextTaskUserGroupForm;
	}

	/**
	 * Resolves the activity from the definition and delegates. An empty task key returns 1 at
	 * once, without touching the definition.
	 */
	@Transactional
	public Integer getDynamicUserSelectParams(
											  String proDefId,
											  String taskDefKey) {
		if (StringUtil.isEmpty(taskDefKey))
			return 1;
		ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskDefKey);
		Integer dynamicUserSelectParams = getDynamicUserSelectParams(activityImpl, proDefId, taskDefKey);
		return dynamicUserSelectParams;
	}

	/**
	 * @methodName: getDynamicUserSelectParams
	 * @Description: 获取动态选择人员配置参数
	 * @param activityImpl
	 * @param proDefId
	 * @param taskDefKey
	 * @return Integer 返回类型
	 */
	@Transactional
	public Integer getDynamicUserSelectParams(
											  ActivityImpl activityImpl,
											  String proDefId,
											  String taskDefKey){
		// Returns 0 when the activity is multi-instance. A plain activity nested inside a parent
		// activity inherits the parent's answer only when it is the parent's first task. Every
		// other case returns 1. Example: the first task inside a multi-instance subprocess returns
		// 0, and its second task returns 1.
		String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
		if (multiInstanceType == null) {
			ActivityImpl parentActivity = activityImpl.getParentActivity();
			if (parentActivity != null) {
				if (taskDefKey
						.equals(bpDefinitionService.getFirstTaskDefKeyOfActivityImpl(proDefId, parentActivity))) {
					// Recurses with the parent activity but the same task key, so a chain of
					// nested parents is checked as long as the task stays the first task of each
					// level.
					return getDynamicUserSelectParams(parentActivity, proDefId, taskDefKey);
				} else
					return 1;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Lazy department/staff tree for one expand request. With no pDeptId it returns the top-level
	 * departments; otherwise it returns the children and staff of pDeptId. Departments are
	 * appended with their whole staff and sub-department subtree from getStaffsOfDept.
	 */
	public List<Map> selflazyTree(String pDeptId, String access, Staff staff,String bp,String levelNum) {
		// 是否为管理员用户
		boolean isAdmin = "administrator".equals(staff.getLoginName());
		List<Department> dept_list = null;
		List<Department> depts = new ArrayList<Department>();
		//是否允许显示管理员用户
		access = access == null ? "false" : access;
		// A null access is treated as "false". Boolean.valueOf yields true only for "true" in any
		// letter case, after trimming.
		boolean accessAble = Boolean.valueOf(access.trim());
		// 根据参数id,判断是否为第一次加载
		if (pDeptId == null) {// 1.为第一次，判断用户是否为管理员，并为其显示所有部门信息
			if (isAdmin) {
				// The administrator starts from the root department, collapsed. Other users start
				// from the departments returned for them by getCurrentDepts, each loaded by its
				// "deptId" field.
				Department rootDept = departmentService.getRoot();
				rootDept.setOpen(false);
				depts.add(rootDept);
			} else {
				JSONArray jsonArray = bpmBaseService.getCurrentDepts(staff.getId());
				for (int i = 0; i < jsonArray.length(); i++) {
					depts.add((Department) baseDao.get(Department.class,
							jsonArray.getJSONObject(i).getString("deptId")));
				}
			}
		} else {// 2.否，显示当前节点的信息
			// On expand, each child department is marked closed before it is added.
			List<Department> deptListTemp = departmentService.getChild(pDeptId);
			for (Department dept : deptListTemp) {
				dept.setOpen(false);
				depts.add(dept);
			}
		}
		List<Map> mapList = new ArrayList<Map>();
		// 初始化该人员的列表
		List<Map> staffMapList = new ArrayList<Map>();
		// Servlet-context setting that decides where the expanded department's own staff go. "1"
		// puts them before the departments, and null, blank or "0" puts them after.
		Object deptStaffOrder = ServletContextHolder.getServletContext().getAttribute("deptStaffOrder");
		if (pDeptId != null) {
			List<Staff> staffs = staffService.getStaffsByDeptId(pDeptId);// 根据部门id[pDeptId]获取属于该部门的员工信息。

			if (staffs != null && staffs.size() > 0) {
				// 对员工信息进行遍历
				for (Iterator<Staff> iterator = staffs.iterator(); iterator.hasNext();) {
					Staff staffTree = (Staff) iterator.next();
					// Only staff whose deleted flag is 0 are shown.
					if (staffTree.getDeleted() == 0) {// 判断员工的删除标识是否为正常情况
						String staffId = staffTree.getId();
						String tempStaffId = "staff_" + staffId;
						// The id and name are changed to "staff_" + id and "name(login)" only to
						// build the tree map, then restored. Later code reading the same Staff
						// object therefore sees the original values.
						staffTree.setId(tempStaffId);
						String staffName = staffTree.getName();
						String tempStaffName = staffTree.getName() + "(" + staffTree.getLoginName() + ")";
						staffTree.setName(tempStaffName);
						// The administrator account is listed only when accessAble is true.
						// Otherwise the next check leaves it out.
						if(accessAble && "administrator".equals(staffTree.getLoginName())){
							staffMapList.add(ztreeStaffHelp.parseObjToMap(staffTree,bp));
							staffTree.setName(staffName);
							staffTree.setId(staffId);
							continue;
						} 
						if (!"administrator".equals(staffTree.getLoginName())) {// 去除用户"adminstrator"
							staffMapList.add(ztreeStaffHelp.parseObjToMap(staffTree,bp));
						}
						staffTree.setName(staffName);
						staffTree.setId(staffId);
					}
				}
			}
		}
		// 人员排在部门之前
		if (deptStaffOrder != null && deptStaffOrder.toString().equals("1")) {
			// With "1", the expanded department's staff come before its sub-departments.
			mapList.addAll(staffMapList);
		}
		for (Department dept1 : depts) {// 遍历加载部门

			Department dept = new Department();

			// Copies the department into a fresh Department instance, and the level and parent
			// flag are read from and set on that copy.
			DomainUtil.setFormObjToEntityObj(dept1, dept);

			// 获取当前部门节点的id[deptId]，等级[DeptLevel]

			String deptId = dept.getId();

			String curDeptLevel = dept.getLevelNum();

			// 根据该部门节点的id[deptId]，获取属于该部门或下面的所有部门

			List<Department> deptchilds = departmentService.getAllChild(deptId);

			// 根据该部门节点的Id，获取该部门下的员工

			List<Staff> staffschilds = getStaffsByDeptId(deptId);

			// 将当前节点设置为非父节点

			dept.setIsParent(false);

			// 如果有下级部门或下级员工，则设置为父节点

			if ((null != deptchilds && deptchilds.size() > 0)

					|| (null != staffschilds && staffschilds.size() > 0)) {

				// A department counts as a parent when getAllChild returns any descendant or it
				// has at least one undeleted staff member.
				dept.setIsParent(true);

			}

			// 为了复用，可能配置中未配置该参数

			if (!StringUtil.isEmpty(levelNum) && dept.getParentId() != null) {

				// A numeric levelNum limits depth for non-root departments. Deeper departments are
				// not added, and those at exactly levelNum are marked as leaves. Example: levelNum
				// "2" adds a level-1 department, adds a level-2 one as a leaf, and skips a level-3
				// one. Both values must parse as integers.
				if (Integer.parseInt(curDeptLevel) <= Integer.parseInt(levelNum)) {

					if (Integer.parseInt(curDeptLevel) == Integer.parseInt(levelNum)) {

						dept.setIsParent(false);

					}

					// The tree map is built from a Department freshly loaded through baseDao,
					// converted by the staff helper via its ZTreeMap interface.
					mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));

				}

			} else {

				mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));

			}

			// 从dept获取该部门下的员工信息

			List<Map<String, Object>> staffTreeListContainDynamic = new ArrayList<Map<String, Object>>();

			// Appends the department's staff and every sub-department with its staff, depth-first,
			// after the department node itself. A department skipped by the level limit still has
			// its subtree appended.
			mapList.addAll(getStaffsOfDept(staffTreeListContainDynamic, dept1.getId(),bp));

		}
		// 根据人员加载的顺序选择人员排列位置
		if (deptStaffOrder == null || deptStaffOrder.toString().trim().equals("") || deptStaffOrder.toString().equals("0")) {
			// The default ordering puts the expanded department's staff after the department
			// nodes.
			mapList.addAll(staffMapList);
		}
		return mapList;

	}

	public List<Map> orgLazyTree(String type, String pDeptId, Staff staff,String bp,String levelNum) {

		// type为all时显示根部门，否则显示用户所在组织
		List<Department> depts = new ArrayList<Department>();
		if (pDeptId == null) {
			Department org = new Department();
			// Type "all" starts from the root department. Any other type, including null, starts
			// from the organization that contains the user's own department.
			if (type != null && type.equals("all")) {
				org = departmentService.getRoot();
			} else {
				org = departmentService.getOrganization(staff.getDepartmentId());
			}
			depts.add(org);
		} else {
			List<Department> deptListTemp = departmentService.getChild(pDeptId);
			depts.addAll(deptListTemp);
		}

		List<Map> mapList = new ArrayList<Map>();
		List<Map> staffMapList = new ArrayList<Map>();
		// 加载当前部门下的员工
		if (pDeptId != null) {
			// On expand, the department's undeleted staff other than "administrator" are listed
			// before its sub-departments, with ids and names changed briefly as in selflazyTree.
			List<Staff> staffs = staffService.getStaffsByDeptId(pDeptId);
			if (staffs != null && staffs.size() > 0) {
				Staff staffTree;
				for (Iterator<Staff> iterator = staffs.iterator(); iterator.hasNext();) {
					staffTree = iterator.next();
					// 显示用户，去除删除标识
					if (!"administrator".equals(staffTree.getLoginName()) && staffTree.getDeleted() == 0) {
						String staffId = staffTree.getId();
						String tempStaffId = "staff_" + staffId;
						staffTree.setId(tempStaffId);
						String staffName = staffTree.getName();
						String tempStaffName = staffTree.getName() + "(" + staffTree.getLoginName() + ")";
						staffTree.setName(tempStaffName);
						staffMapList.add(ztreeStaffHelp.parseObjToMap(staffTree,bp));
						staffTree.setName(staffName);
						staffTree.setId(staffId);
					}
				}
			}
			mapList.addAll(staffMapList);
		}
		for (Department dept1 : depts) {
			Department dept = new Department();

			DomainUtil.setFormObjToEntityObj(dept1, dept);
			String deptId = dept.getId();
			String curDeptLevel = dept.getLevelNum();

			List<Staff> staffschilds = getStaffsByDeptId(deptId);
			dept.setIsParent(false);

			// The parent flag here uses the department state's child count instead of querying
			// descendants, plus the undeleted staff from getStaffsByDeptId.
			if (dept.getState().getChildDeptNum() > 0 || (null != staffschilds && staffschilds.size() > 0)) {// 存在子部门或员工
				dept.setIsParent(true);

			}
			// 为了复用，可能配置中未配置该参数
			if (!StringUtil.isEmpty(levelNum) && dept.getParentId() != null) {
				// Same depth limit as selflazyTree: deeper departments are skipped, and those at
				// levelNum become leaves.
				if (Integer.parseInt(curDeptLevel) <= Integer.parseInt(levelNum)) {
					if (Integer.parseInt(curDeptLevel) == Integer.parseInt(levelNum)) {
						dept.setIsParent(false);
					}
					mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));
				}
			} else {
				mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));
			}
			List<Map<String, Object>> staffTreeListContainDynamic = new ArrayList<Map<String, Object>>();
			mapList.addAll(getStaffsOfDept(staffTreeListContainDynamic, dept1.getId(),bp));
		}
		return mapList;

	}

	/**
	 * 按部门、角色、人员加载树节点
	 */
	@Transactional
	public List<Map> lazyTreeDRS(String bp, String pDeptId, Staff staff, String levelNum) {
        // 首次加载显示根部门，否则显示下级部门
        List<Department> depts = new ArrayList<Department>();
        // The first load always starts at the root department. Each later call expands one
        // department into its roles, role members and sub-departments.
        if (pDeptId == null) {
        	depts.add(departmentService.getRoot());
        } else {
            List<Department> deptListTemp = departmentService.getChild(pDeptId);
            depts.addAll(deptListTemp);
        }

        List<Map> mapList = new ArrayList<Map>();
        List<Map> roleMapList = new ArrayList<Map>();
        List<Map> staffinRoleMapList = new ArrayList<Map>();
        // 加载当前部门下的角色及其人员
        if (pDeptId != null) {
           // Roles of the expanded department, with their members as child nodes.
           List<Role> roles = roleService.getRolesByDeptId(pDeptId);
            if (roles != null && roles.size() > 0) {
           	 Iterator<Role> roleIterator = roles.iterator();
           	 Role roleTree;
           	 while(roleIterator.hasNext()) {
           		 roleTree=roleIterator.next();
           		 if (roleTree.getDeleted() == 0) {
           			 // 显示角色，去除删除标识
           			 String roleId = roleTree.getId();
           			 String tempRoleId="role_"+roleId;
           			 // The role id gets a "role_" prefix while its map is built. Members then take
           			 // that prefixed id as nodePid, so they nest under the role node. The original
           			 // id is restored after the members are processed.
           			 roleTree.setId(tempRoleId);
           			roleMapList.add(ztreeRoleHelp.parseObjToMap(roleTree,bp));
           			 /**
           			  * 将角色下的人员信息放入到树中
           			  */
           			List<Staff> staffs = roleTree.getStaffs();
           			if (staffs != null && staffs.size() > 0) {
           				for(Staff staffTree:staffs) {
           					if (staffTree.getDeleted() == 0) {
   	       					// 显示用户，去除删除标识
   	       					String staffId = staffTree.getId();
   	       					String tempStaffId = "staff_" + staffId;
   	       					// Member ids and names are changed only for the conversion and
   	       					// restored after, as in the staff trees.
   	       					staffTree.setId(tempStaffId);
   	       					String staffName = staffTree.getName();
   	       					String tempStaffName = staffTree.getName() + "(" + staffTree.getLoginName() + ")";
   	       					staffTree.setName(tempStaffName);
   	       					staffTree.setNodePid(roleTree.getId());
   	       					staffinRoleMapList.add(ztreeStaffHelp.parseObjToMap(staffTree,bp));
   	       					staffTree.setName(staffName);
   	       					staffTree.setId(staffId);
           					}
         					}
           			}
           			roleTree.setId(roleId);
           		 }
           	 }	
            }
            // Role nodes come first, then all role members, then the sub-departments.
            mapList.addAll(roleMapList);
            mapList.addAll(staffinRoleMapList);
        }
        for (Department dept1 : depts) {
            Department dept = new Department();
            DomainUtil.setFormObjToEntityObj(dept1, dept);
            String curDeptLevel = dept.getLevelNum();
            String deptId1 = dept.getId();
            List<Role> rolechilds = getRolesByDeptId(deptId1);
            dept.setIsParent(false);
            // A department is a parent when its state reports child departments or it has
            // undeleted roles.
            if (dept.getState().getChildDeptNum() > 0 || (null != rolechilds && rolechilds.size() > 0)){
                dept.setIsParent(true);
            }
            // 为了复用，可能配置中未配置该参数
            if (!StringUtil.isEmpty(levelNum) && dept.getParentId() != null) {
                // Same depth limit on non-root departments, with levelNum parsed as an integer.
                if (Integer.parseInt(curDeptLevel) <= Integer.parseInt(levelNum)) {
                    if (Integer.parseInt(curDeptLevel) == Integer.parseInt(levelNum))
                        dept.setIsParent(false);
                    mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));
                }
            } else {
                mapList.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, dept1.getId()),bp));
            }
            List<Map<String, Object>> roleTreeListContainDynamic = new ArrayList<Map<String, Object>>();
            // Appends each department's roles, members and nested sub-departments recursively. The
            // staff argument is passed along to every level.
            mapList.addAll(getStaffsOfRolesDept(roleTreeListContainDynamic, dept1.getId(),bp,staff));
        }
        return mapList;
	}
	
	
	/**
	 * 递归获取部门及其下级部门的人员树节点
	 */
	@Transactional
	public List<Map<String, Object>> getStaffsOfDept(List<Map<String, Object>> staffTreeListContainDynamic, String departmentId,String bp) 
	{
		// 在部门树中添加部门人员
		List<Staff> staffs = staffService.getStaffsByDeptId(departmentId);
		// Walks the department depth-first. Its staff come first, then for each child department
		// the department node followed by that child's own subtree. Example: department D with
		// staff s1 and child E holding s2 yields [s1, E, s2]. The same list is filled at every
		// level and returned.
		for (Staff staff : staffs) {
			// 去除用户“administrator”
			if ("administrator".equals(staff.getLoginName()))
				continue;
			// Each staff member is loaded again through baseDao before its id is prefixed with
			// "staff_" for the conversion and restored after.
			Staff staffDynamic = (Staff) baseDao.get(Staff.class, staff.getId());
			String staffId = staff.getId();
			String tempStaffId = "staff_" + staffId;
			staffDynamic.setId(tempStaffId);
			Map<String, Object> staffMap = ztreeStaffHelp.parseObjToMap(staffDynamic,bp);
			staffDynamic.setId(staffId);
			// 人员节点挂在当前部门下
			staffMap.put("pid", departmentId);
			staffTreeListContainDynamic.add(staffMap);
		}
		List<Department> deptList = departmentService.getChild(departmentId);
		for (Department department : deptList) {
			staffTreeListContainDynamic.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class,department.getId()),bp));
			getStaffsOfDept(staffTreeListContainDynamic, department.getId(),bp);
		}

		return staffTreeListContainDynamic;
	}
	
	/**
	 * 获取部门下未删除的员工
	 */
	public List<Staff> getStaffsByDeptId(String deptId) {
		// HQL query for undeleted staff of one department, ordered by orderId ascending.
		List<Staff> staffList=baseDao.findByHql("from Staff as s where s.deleted = 0 and s.departmentId=? order by s.orderId asc",new Object[] { deptId });
		return staffList;
	}
	
	/**
	 * 递归获取部门及其下级部门的角色和人员树节点
	 */
	public List<Map<String,Object>> getStaffsOfRolesDept(List<Map<String, Object>> roleTreeListContainDynamic, String departmentId,String bp,Staff staff) {
		// These lists are fresh on every call, so each department adds only its own roles and
		// members before its children are walked.
		List<Map<String,Object>> roleMapList=new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> staffinRoleMapList = new ArrayList<Map<String,Object>>();
		if(departmentId != null)
		{
			 List<Role> roles = roleService.getRolesByDeptId(departmentId);
	         if (roles != null && roles.size() > 0) {
	        	 Iterator<Role> roleIterator = roles.iterator();
	        	 Role roleTree;
	        	 while(roleIterator.hasNext()) {
	        		 roleTree=roleIterator.next();
	        		 // Only undeleted roles and undeleted members are added. Both get a temporary
	        		 // prefixed id, and members point at the prefixed role id through nodePid.
	        		 if (roleTree.getDeleted() == 0) {
	        			 // 显示角色，去除删除标识
	        			 String roleId = roleTree.getId();
	        			 String tempRoleId = "role_" + roleId;
	        			 roleTree.setId(tempRoleId);
	        			roleMapList.add(ztreeRoleHelp.parseObjToMap(roleTree,bp));
	        			/**
	        			 * 将角色下的人员信息放入到树中
	        			 */
	        			List<Staff> staffs = roleTree.getStaffs();
	        			if (staffs != null && staffs.size() > 0) {
	        				for(Staff staffTree:staffs) {
	        					if (staffTree.getDeleted() == 0) {
		        					// 显示用户，去除删除标识
		        					String staffId = staffTree.getId();
		        					String tempStaffId = "staff_" + staffId;
		        					staffTree.setId(tempStaffId);
		        					String staffName = staffTree.getName();
		        					String tempStaffName = staffTree.getName() + "(" + staffTree.getLoginName() + ")";
		        					staffTree.setName(tempStaffName);
		        					staffTree.setNodePid(roleTree.getId());
		        					staffinRoleMapList.add(ztreeStaffHelp.parseObjToMap(staffTree,bp));
		        					staffTree.setName(staffName);
		        					staffTree.setId(staffId);
	        					}
	        				}
	        			}
	        			roleTree.setId(roleId);
	        		 }
	        	 }
	         }
	         // Per department: role nodes, then member nodes, then for each child department its
	         // node followed by its own recursive subtree.
	         roleTreeListContainDynamic.addAll(roleMapList);
	         roleTreeListContainDynamic.addAll(staffinRoleMapList);
	         
	         List<Department> deptList = departmentService.getChild(departmentId);
	         for(Department department:deptList) {
		        roleTreeListContainDynamic.add(ztreeStaffHelp.parseObjToMap((ZTreeMap) baseDao.get(Department.class, department.getId()),bp));
		        getStaffsOfRolesDept(roleTreeListContainDynamic, department.getId(),bp,staff);
	         }
		}
       return roleTreeListContainDynamic;
	}
	
	/**
	 * 获取部门下未删除的角色
	 */
	public List<Role> getRolesByDeptId(String deptId){
		// HQL query for undeleted roles of one department, ordered by department order, then role
		// orderId, then insert time.
		List<Role> roleList = baseDao.findByHql("from Role as r where r.deleted = 0 and r.departmentId=? order by dept.orderId asc,orderId asc,insertTime ",new Object[] { deptId });
		return roleList;
	}
	
	public List<Staff> getStaffList(String id) {
        if (id!=null) {
            // Staff linked to the role through undeleted StaffRoleRelation rows, where the staff
            // member is also undeleted, ordered by staff orderId. A null id returns null instead
            // of running the query.
            List<Staff> staffList=baseDao.findByHql("select r.staff from StaffRoleRelation as r where r.deleted = 0 and r.staff.deleted=0 and r.role.id=? order by r.staff.orderId asc ",new Object[] { id });            
            return staffList;
        }else {
            return null;
        }
    }
	
}
