/*
 * Serves a mobile client that runs a workflow step: it works out which nodes can follow the
 * current task and, for a chosen node, which users can be assigned to it. getNextTaskDefList wraps
 * showNextTask, which chooses one ProRunNodeUserService page-data call and tags the result with a
 * display mode; the choice depends on the pressed button, the node's gateway setting and the type
 * of node behind its first outgoing transition. Each next node goes to the client as a Base64
 * taskDefID made of comma-joined fields. getTaskUserList decodes that token and builds user, role
 * and selectable-user lists, through showNextTaskAssign unless it is returning the task to a prior
 * assignee. adjustTaskDefID appends a JSON payload to such a token, and each public method runs in
 * a transaction.
 */
package bap.plugins.bpm.rest.mobile.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.NextTaskShowType;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.BpmNextTaskUserGroupForm;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.ProRunNodeUserService;
import bap.plugins.bpm.util.workflow.Base64;
import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程执行 -- 获取下一节点的默认人员
 */
@Service
public class WFProRunRESTNodeUserService extends BaseService {

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private BPInstanceService bpInstanceService;

	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private BPIdentityService bpIdentityService;

	@Autowired
	private ProDefSetAuthService proDefSetAuthService;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	/**
	 * Supplies the page data for every routing case and the user-group form; the methods here only
	 * choose which call to make and reshape its result.
	 */
	@Autowired
	private ProRunNodeUserService proRunNodeUserService;

	/**
	 * Returns nextTaskShowType copied from showNextTask plus nextTaskDefList, which holds one
	 * entry per possible next node with name, taskDefID and routeName. taskDefID encodes
	 * "proDefId,nodeType,taskDefKey,routeId", and the last field is a single space when there is
	 * no route: a node reached by route r1 gives "p,userTask,t2,r1", while a plain next node gives
	 * "p,userTask,t2, " before encoding.
	 */
	@Transactional
	public JSONObject getNextTaskDefList(
			String proDefID, 
			String taskID, 
			String businessKey,
			String userID, 
			String buttonID) {
		JSONObject jsonObject = new JSONObject();
		JSONArray showNextTaskArray = new JSONArray();
		JSONObject showNextTaskObject = this.showNextTask(proDefID, taskID, businessKey, userID, buttonID);
		jsonObject.put("nextTaskShowType", showNextTaskObject.getString("nextTaskShowType"));
		
		// Without nextTaskList the page data describes one next node through top-level fields, so
		// a single entry is built from them; opt is used here because get would throw on the
		// missing key.
		if(showNextTaskObject.opt("nextTaskList") == null){
			JSONObject nextTaskObject = new JSONObject();
			nextTaskObject.put("name", showNextTaskObject.get("nextTaskName"));
			//流程定义ID,节点类型,节点ID,走向Id(分支为走向ID，网关为空)
  			nextTaskObject.put("taskDefID", Base64.getBase64(
  					showNextTaskObject.get("nextProDefId") + ","
 					+ showNextTaskObject.get("nextNodeType") + ","
 					+ showNextTaskObject.get("nextTaskDefKey") + ", "
 					));
			nextTaskObject.put("routeName", showNextTaskObject.get("nextTaskName"));
			showNextTaskArray.put(nextTaskObject);
		}else{
			//是个基础对象组成的的数组。 nextTaskObject
			JSONArray nextTaskArray = (JSONArray) showNextTaskObject.get("nextTaskList");
			//是个基础对象组成的的数组。 nextTaskObject
			Iterator<Object> iterator = nextTaskArray.iterator();
			while (iterator.hasNext()) {
				
				JSONObject nextTask = (JSONObject) iterator.next();
				JSONObject nextTaskObject = new JSONObject();
				nextTaskObject.put("name", nextTask.get("nextTaskName"));
				// 走向网关子对象，用于完成任务的时候，判断走哪条路径
				if ("showTaskAgreeOrNo".equals(showNextTaskObject.get("showTaskType").toString())
						|| "showTaskSelectTran".equals(showNextTaskObject.get("showTaskType").toString())
						|| "showTaskReturnAgain".equals(showNextTaskObject.get("showTaskType").toString())
						|| "showTaskJump".equals(showNextTaskObject.get("showTaskType").toString())) {
					//流程定义ID,节点类型,节点ID,走向Id(分支为走向ID，网关为空)
					nextTaskObject.put("taskDefID", Base64.getBase64(
							nextTask.get("nextProDefId") + "," 
							+ nextTask.get("nextNodeType") + ","
							+ nextTask.get("nextTaskDefKey") + ","
							+ nextTask.get("key").toString()
							));
					nextTaskObject.put("routeID", nextTask.get("key"));
					nextTaskObject.put("routeName", nextTask.get("value"));
				} else {
					// Other page types leave the route field as a blank and reuse the node name as
					// routeName.
					nextTaskObject.put("taskDefID", Base64.getBase64(
							nextTask.get("nextProDefId") + ","
							+ nextTask.get("nextNodeType") + ","
							+ nextTask.get("nextTaskDefKey") + ", "
							));
					nextTaskObject.put("routeName", nextTask.get("nextTaskName"));
				}
				showNextTaskArray.put(nextTaskObject);
			}
		}
		jsonObject.put("nextTaskDefList", showNextTaskArray);
		
		return jsonObject;
	}
	
	
	/*
	 * 得到下一节点的信息列表
	 */
	@Transactional
	public JSONObject showNextTask(
			String proDefId, 
			String taskId, 
			String businessKey, 
			String userID,
			String buttonID) {
		
		//获取流程的部分信息
		String curProRunState = ProRunState.START.name(), startUserId = userID, taskDefKey = "", proInstId = "", executionId = "";
		
		// An empty taskId means the process is being started: the node is the definition's first
		// task, the caller counts as start user, and the instance and execution ids stay empty.
		// Otherwise the live task supplies its node key, instance, execution and the instance's
		// start user, and the state becomes TASK.
		if (StringUtil.isEmpty(taskId)) {// 启动的时候
			//获取第一个节点的key
			taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId);
			//设置流程运行状态为已经开始
			curProRunState = ProRunState.START.name();
			
		} else {
			// 审批的时候
			// 通过任务Id获取taskDefKey
			Task task = bpTaskService.getTask(taskId);
			taskDefKey = task.getTaskDefinitionKey();
			curProRunState = ProRunState.TASK.name();// 状态已存在
			startUserId = bpInstanceService.getStartUserIdByProInstId(task.getProcessInstanceId());
			proInstId = task.getProcessInstanceId();
			executionId = task.getExecutionId();
		}
		
		// 得到流程设集合，任务集合
		ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
		// A task setting must exist for taskDefKey, because its id is passed to the rights lookup
		// below.
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefId, taskDefKey);
				
		String bpUserIdentity = UserIdentity.ASSIGNEE.name();
		// 是否有审批意见操作按钮
		String widgetRightMark = proDefSetAuthService.getWidgetRightMark(proDefId,
				UserIdentity.valueOf(bpUserIdentity).getOrdinal(), "button",
				String.valueOf(ProBaseOpera.InputOpinion.getOrdinal()), proDefId, "button",
				String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()), proTaskSet.getId());
		Boolean noShowOpinion;
		// The lookup is made for the ASSIGNEE identity on this node's InputOpinion button.
		// noShowOpinion is true when no right mark is configured or the mark is "0"; any other
		// mark shows the opinion input.
		if (widgetRightMark != null) {
			noShowOpinion = "0".equals(widgetRightMark);
		} else {
			noShowOpinion = true;
		}
		
		// Order of precedence for the result: a ReturnAgainHandle or JumpSend button returns at
		// once; otherwise single-task data is the default, a gateway mode on this node replaces
		// it, and the node type behind the first outgoing transition may replace it again.
		// nextTaskShowType holds an enum ordinal as a string.
		JSONObject jsn = new JSONObject();
		
		//返回重办
		if (ProBaseOpera.ReturnAgainHandle.name().equals(buttonID)) {
			curProRunState = ProRunState.RETURNAGAIN.name();
			
			jsn = new JSONObject(proRunNodeUserService.getShowTaskReturnAgainHandlePageData(
					proDefId, //流程定义
					proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
					proInstId, //流程实例编号
					executionId,  //执行编号
					taskId,  //任务编号
					taskDefKey,  //任务定义关键字
					taskDefKey,  //当前任务定义关键字
					businessKey,  //流程运行相关实体编号
					"",  //网关动态修改节点Key
					noShowOpinion, //是否不显示审批意见
					curProRunState, //流程状态
					startUserId,  //启动人编号
					userID, //当前用户编号
					false,  //是否个人代办
					""
				));
			jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.RADIO.getOrdinal()));
			
			return jsn;
		}
		
		//跳转发送
		if (ProBaseOpera.JumpSend.name().equals(buttonID)) {
			curProRunState = ProRunState.TASKJUMP.name();
			
			jsn = new JSONObject(proRunNodeUserService.getShowTaskJumpHandlePageData(
					proDefId, //流程定义
					proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
					proInstId, //流程实例编号
					executionId,  //执行编号
					taskId,  //任务编号
					taskDefKey,  //任务定义关键字
					taskDefKey,  //当前任务定义关键字
					businessKey,  //流程运行相关实体编号
					"",  //网关动态修改节点Key
					noShowOpinion, //是否不显示审批意见
					curProRunState, //流程状态
					startUserId,  //启动人编号
					userID, //当前用户编号
					""
				));
			
			jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.RADIO.getOrdinal()));
			
			return jsn;
		}
			
		//当前节点为单一任务节点时
		jsn = new JSONObject(proRunNodeUserService.getShowTaskSinglePageData(
				proDefId, //流程定义Id
				proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
				proInstId,//流程实例编号
				executionId, //执行编号
				taskId, //任务编号
				taskDefKey, //任务定义关键字
				taskDefKey, //当前任务定义关键字
				businessKey, //流程运行相关实体编号
				"", //网关动态修改节点Key
				noShowOpinion, //是否不显示审批意见
				curProRunState, //流程状态
				startUserId, //启动人编号
				userID, //当前用户编号
				""
				));
		
		// ALL is the default display mode for a plain next node; the gateway checks below can
		// overwrite both jsn and this mode.
		jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.ALL.getOrdinal()));
		
		// The gateway setting is looked up by the current node's key; with no setting or no mode,
		// gateWayTranMode stays null and the node-type branch further down is skipped as well.
		ProGateWaySet proGateWaySet = proDefSetService.getProGateWaySetByTaskDefKey(proDefId, taskDefKey);
		GateWayTranMode gateWayTranMode = null;
		if (proGateWaySet != null) {
			gateWayTranMode = proGateWaySet.getGateWayTranMode();
			if (gateWayTranMode != null) { // 获取网关设置
				if (GateWayTranMode.AGREEORNO.equals(gateWayTranMode)) {
					jsn = new JSONObject(proRunNodeUserService.getShowTaskAgreeOrNoPageData(
							proDefId, //流程定义数据
							proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
							proInstId, //流程实例编号
							executionId, //执行编号
							taskId, //任务Id
							taskDefKey, //任务Key
							taskDefKey, //当前任务的TaskDefKey
							businessKey, //流程运行相关实体编号
							gateWayTranMode.name(), //网关控制方式
							noShowOpinion, //是否不显示审批意见
							curProRunState, //流程状态
							startUserId, //启动人编号
							userID, //当前用户编号
							""
						));
					
					jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.RADIO.getOrdinal()));
				}
				if (GateWayTranMode.SELECTTRAN.equals(gateWayTranMode)) {
					
					jsn = new JSONObject(proRunNodeUserService.getShowTaskSelectTranPageData(
							proDefId, //流程定义数据
							proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
							proInstId, //流程实例编号
							executionId, //执行编号
							taskId, //任务Id
							taskDefKey, //任务Key
							taskDefKey, //当前任务的TaskDefKey
							businessKey, //流程运行相关实体编号
							gateWayTranMode.name(), //网关控制方式
							noShowOpinion, //是否不显示审批意见
							curProRunState, //流程状态
							startUserId, //启动人编号
							userID, //当前用户编号
							""
							));
					
					// nextTaskList is cast without a check, so SELECTTRAN page data must contain
					// it as an array. More than two routes switch the mode to CHECKBOX; with two
					// or fewer, for example 2 routes, RADIO is used.
					if (((JSONArray) jsn.get("nextTaskList")).length() > 2) {
						jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.CHECKBOX.getOrdinal()));
					} else {
						jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.RADIO.getOrdinal()));
					}
				}
				if (GateWayTranMode.FLOWCOND.equals(gateWayTranMode)) {
					jsn = new JSONObject(proRunNodeUserService.getShowTaskFlowCondPageData(
							proDefId, //流程定义数据
							proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
							proInstId, //流程实例编号
							executionId, //执行编号
							taskId, //任务Id
							taskDefKey, //任务Key
							taskDefKey, //当前任务的TaskDefKey
							businessKey, //流程运行相关实体编号
							gateWayTranMode.name(), //网关控制方式
							noShowOpinion, //是否不显示审批意见
							curProRunState, //流程状态
							startUserId, //启动人编号
							userID, //当前用户编号
							""
							));
					jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.ALL.getOrdinal()));
				}
			}
		}
		// By this point curProRunState is START or TASK, because the return-again and jump
		// branches have already returned, so this branch runs exactly when a gateway mode was
		// found.
		if ((!ProRunState.END.name().equals(curProRunState)) && (gateWayTranMode != null)) {
			List<PvmTransition> pvmTransitions = bpDefinitionService.getTransByProDefIdActId(proDefId, taskDefKey);
			// Only the first outgoing transition is examined, so the node must have at least one;
			// the type property of its destination decides whether a parallel or an inclusive
			// gateway follows.
			PvmActivity destination = (PvmActivity) pvmTransitions.get(0).getDestination();
			String nodeType = (String) destination.getProperty("type");

			// A parallel gateway replaces whatever the mode-based branch produced, whatever the
			// mode is.
			if (NodeType.PARALLELGATEWAY.getDescription().equals(nodeType)) { // 并行网关--并行网关后面节点都需要执行
				jsn = new JSONObject(proRunNodeUserService.getShowTaskParallelGatewayPageData(
						proDefId, //流程定义数据
						proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
						proInstId, //流程实例编号
						executionId, //执行编号
						taskId, //任务Id
						taskDefKey, //任务Key
						taskDefKey, //当前任务的TaskDefKey
						businessKey, //流程运行相关实体编号
						gateWayTranMode.name(), //网关控制方式
						noShowOpinion, //是否不显示审批意见
						curProRunState, //流程状态
						startUserId, //启动人编号
						userID, //当前用户编号
						""
						));
				jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.ALL.getOrdinal()));
			}
			if (NodeType.INCLUSIVEGATEWAY.getDescription().equals(nodeType)) { // 判定包容网关-包容网关满足条件的后面节点都需要执行
				// An inclusive gateway only overrides the result when the mode is FLOWCOND; under
				// AGREEORNO or SELECTTRAN the earlier result stands.
				if (GateWayTranMode.FLOWCOND.equals(gateWayTranMode)) {
					
					jsn = new JSONObject(proRunNodeUserService.getShowTaskInclusiveGatewayPageData(
							proDefId, //流程定义数据
							proDefSet.getProDefinition().getProDefKey(), //流程定义关键字
							proInstId, //流程实例编号
							executionId, //执行编号
							taskId, //任务Id
							taskDefKey, //任务Key
							taskDefKey, //当前任务的TaskDefKey
							businessKey, //流程运行相关实体编号
							gateWayTranMode.name(), //网关控制方式
							noShowOpinion, //是否不显示审批意见
							curProRunState, //流程状态
							startUserId, //启动人编号
							userID, //当前用户编号
							""
							));
					
					jsn.put("nextTaskShowType", String.valueOf(NextTaskShowType.ALL.getOrdinal()));
				}
			}
		}
		return jsn;
	}

	/*
	 * 调整传入的参数--taskDefID
	 */
	@Transactional
	public String adjustTaskDefID(String taskDefID, JSONObject jsn) {
		// Decodes the token, trims the trailing space left by an empty route field, appends "||"
		// and the JSON text, then re-encodes. For example, "p,userTask,t2, " with {"a":1} becomes
		// "p,userTask,t2,||{"a":1}" before encoding.
		taskDefID = Base64.getFromBase64(taskDefID).trim() + "||" + jsn.toString();
		return Base64.getBase64(taskDefID);
	}
	
	/*
	 * 推送修改后的人员集合
	 * taskDefID------Base64( 流程定义ID 0, 节点类型 1, 节点ID 2, 走向Id 3)
	 */
	@Transactional
	public JSONObject getTaskUserList(String userID, String taskID, String taskDefID, String buttonID) {
		//拆分taskDefID 
		String[] taskDefIDDetail = Base64.getFromBase64(taskDefID).split(",");
		
		// taskID must name a live task, because its instance and execution scope both the
		// return-again lookup and the assignment lookup.
		Task task = bpTaskService.getTask(taskID);
		// The node settings come from decoded parts 0 and 2. When that node has no settings,
		// taskType is "0" and taskName is "结束".
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(taskDefIDDetail[0], taskDefIDDetail[2]);

		JSONObject taskUserListObject = new JSONObject();
		taskUserListObject.put("taskDefID", taskDefIDDetail[2]);
		taskUserListObject.put("taskType", proTaskSet == null ? "0" : (proTaskSet.isMultiInst() ? "1" : "0"));// 0为单任务节点，1为群体任务节点
		taskUserListObject.put("taskName", (proTaskSet == null ? "结束" : proTaskSet.getTaskName()));

		// 返回重办
		if (ProBaseOpera.ReturnAgainHandle.name().equals(buttonID)) {
			taskUserListObject.put("isSelect", "0");// 计算仅当为群体任务而且是用角色配置用户时，群体用户任务节点(0为不需要选择，1为需要选择)
			taskUserListObject.put("selectNum", "0");// 本次执行的节点需要派发：0 指定单一人或某角色（不用选择人员），1 按选择框数量指定多个人，2 指定某几个人
			
			// Return-again goes back to whoever handled the target node before. The historic task
			// for that node in the same instance and execution gives a single assignee, so no
			// selection lists are sent, and the lookup must find such a task.
			HistoricTaskInstance historicTaskInstance = bpTaskService.getHisTaskByProInstIdExecutionIdTaskDefKey(
					task.getProcessInstanceId(), task.getExecutionId(), taskDefIDDetail[2]);
			String assigneeId = historicTaskInstance.getAssignee();
			
			String assigneeName = bpIdentityService.getUserByUserId(assigneeId).getFirstName();
			JSONArray userArray = new JSONArray();
			JSONObject userObject = new JSONObject();
			userObject.put("ID", assigneeId);
			userObject.put("name", assigneeName);
			userArray.put(userObject);

			taskUserListObject.put("userList", userArray);

			taskUserListObject.put("roleList", new JSONArray());
			taskUserListObject.put("waitSelectUserList", new JSONArray());
			return taskUserListObject;
		}

		// Otherwise the assignment data is built from decoded parts 0, 1 and 2, the task's
		// instance and execution, and the start user of the historic instance.
		JSONObject taskUserListObjectDetail = this.showNextTaskAssign(
				taskDefIDDetail[0], 
				taskDefIDDetail[1], 
				task.getProcessInstanceId(), 
				task.getExecutionId(),
				taskDefIDDetail[2], 
				bpInstanceService.getHisProInstByProInstId(task.getProcessInstanceId()).getStartUserId(),
				userID);

		// The form is absent when the next node has no task settings, because showNextTaskAssign
		// returns before adding it; every list below is then empty, and isSelect and selectNum are
		// "0".
		JSONObject bpmNextTaskUserGroupForm = (JSONObject) taskUserListObjectDetail.opt("bpmNextTaskUserGroupForm");
		/*
		 * 任务处理人员查询组合。1. taskType = 1 且 isSelect == 0 时，代表需要用两个List列表来渲染“list + multiList”2. taskType = 1 且 isSelect == 1时，代表需要用waitSelectUserList渲染一个“list”3. taskType = 0 且 isSelect == 0时，代表不需要渲染人员。
		 */

		// 如果是群组用户组--必须进行多人选择
		taskUserListObject.put("isSelect", (bpmNextTaskUserGroupForm == null) ? "0" 
				: ("1".equals(bpmNextTaskUserGroupForm.optString("dynamicUserIdNum"))) ? "0" : "1");
		// isSelect is "0" only when there is no form or dynamicUserIdNum is "1". selectNum copies
		// the form's dynamicUserSelectParams; if the form lacks that key, opt gives null and
		// org.json put with null leaves selectNum out.
		taskUserListObject.put("selectNum", (bpmNextTaskUserGroupForm == null) ? "0"
				: bpmNextTaskUserGroupForm.opt("dynamicUserSelectParams"));

		/*
		 *  userList -- 在isSelect == 0 的情况下才有用。
		 *  用在isSelect == 0 时。这个时候需要用户显示单选或多选。的确定选项。
		 *  用来显示和配置需要操作的部分。指定人...
		 *  也是任务的操作前判断值。
		 */
		JSONArray userArray = new JSONArray();
		// userIds and userNames are parallel comma lists. A missing key gives "" and so one empty
		// id, which the loop skips; each non-empty id at position i needs a name at the same
		// position.
		String[] userIds = (bpmNextTaskUserGroupForm == null) ? (new String[0])
				: bpmNextTaskUserGroupForm.optString("userIds").toString().split(",");
		String[] userNames = (bpmNextTaskUserGroupForm == null) ? (new String[0])
				: bpmNextTaskUserGroupForm.optString("userNames").toString().split(",");
		for (int i = 0; i < userIds.length; i++) {
			if (StringUtil.isEmpty(userIds[i])) {
				continue;
			}
			JSONObject userObject = new JSONObject();
			userObject.put("ID", userIds[i]);
			userObject.put("name", userNames[i]);
			userArray.put(userObject);
		}

		taskUserListObject.put("userList", userArray);

		// 配置角色及其人员集合roleList
		JSONArray groupArray = new JSONArray();
		String[] groupIds = (bpmNextTaskUserGroupForm == null) ? (new String[0])
				: bpmNextTaskUserGroupForm.optString("groupIds").toString().split(",");
		String[] groupNames = (bpmNextTaskUserGroupForm == null) ? (new String[0])
				: bpmNextTaskUserGroupForm.optString("groupNames").toString().split(",");

		// Each configured group becomes a role entry that lists its current members, fetched by
		// group id; empty ids are skipped.
		for (int i = 0; i < groupIds.length; i++) {
			if(!StringUtil.isEmpty(groupIds[i])) {
				JSONObject groupObject = new JSONObject();
				groupObject.put("ID", groupIds[i]);
				groupObject.put("name", groupNames[i]);
				JSONArray userArray1 = new JSONArray();
				List<User> users = bpIdentityService.getUsersByGroupId(groupIds[i]);
				for (User user : users) {
					JSONObject userObject = new JSONObject();
					userObject.put("ID", user.getId());
					userObject.put("name", user.getFirstName());
					userArray1.put(userObject);
				}
				groupObject.put("users", userArray1);
				groupArray.put(groupObject);
			}
		}

		taskUserListObject.put("roleList", groupArray);

		/*
		 * 用于前端界面的选择
		 */
		String dynamicUserIds = (bpmNextTaskUserGroupForm == null) ? ""
				: bpmNextTaskUserGroupForm.optString("dynamicUserIds").toString();
		String dynamicUserNames = (bpmNextTaskUserGroupForm == null) ? ""
				: bpmNextTaskUserGroupForm.optString("dynamicUserNames").toString();

		// The three dynamic arrays stay parallel by index, holding the id, display name and role
		// name of each candidate sent in waitSelectUserList.
		String[] userIdsDynamic = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] userNmaesDynamic = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] roleNames = ArrayUtils.EMPTY_STRING_ARRAY;
		
		if (StringUtil.isNotEmpty(dynamicUserIds)) {
			userIdsDynamic = dynamicUserIds.split(",");
			userNmaesDynamic = dynamicUserNames.split(",");
		}
		
		// Each directly listed dynamic user takes the name of its first group as its role, or ""
		// when it has none.
		for (String userId : userIdsDynamic) {
			List<Group> groups = bpIdentityService.getGroupsByUserId(userId);
			roleNames = ArrayUtils.add(roleNames, (groups == null || groups.isEmpty()) ? "" : groups.get(0).getName());
		}

		String[] groupIdsDynamic = ArrayUtils.EMPTY_STRING_ARRAY;
		if (bpmNextTaskUserGroupForm != null
				&& StringUtil.isNotEmpty(bpmNextTaskUserGroupForm.optString("dynamicGroupIds").toString())) {
			groupIdsDynamic = bpmNextTaskUserGroupForm.optString("dynamicGroupIds").toString().split(",");
		}
		
		// Members of dynamic groups are appended unless already present, so a user listed directly
		// or in an earlier group keeps its first role; for example, u1 in both g1 and g2 appears
		// once with g1's name.
		for (String groupId : groupIdsDynamic) {
			List<User> users = bpIdentityService.getUsersByGroupId(groupId);

			for (User user : users) {
				if (ArrayUtils.contains(userIdsDynamic, user.getId())) {
					continue;
				}
				userIdsDynamic = ArrayUtils.add(userIdsDynamic, user.getId());
				userNmaesDynamic = ArrayUtils.add(userNmaesDynamic, user.getFirstName());
				String roleName = (bpIdentityService.getGroupByGroupId(groupId) == null) ? "" : bpIdentityService.getGroupByGroupId(groupId).getName();
				roleNames = ArrayUtils.add(roleNames, roleName);
			}
		}

		JSONArray waitSelectUserArray = new JSONArray();
		// The loop relies on dynamicUserNames having as many entries as dynamicUserIds, so that
		// the three arrays line up.
		for (int i = 0; i < userIdsDynamic.length; i++) {
			JSONObject waitSelectUserObject = new JSONObject();
			waitSelectUserObject.put("ID", userIdsDynamic[i]);
			waitSelectUserObject.put("name", userNmaesDynamic[i]);
			waitSelectUserObject.put("role", roleNames[i]);
			waitSelectUserArray.put(waitSelectUserObject);
		}

		taskUserListObject.put("waitSelectUserList", waitSelectUserArray);

		return taskUserListObject;
	}

	/**
	 * Builds the assignment data for one next node. bpmTaskUserSet and dynamicUserSelectParams are
	 * always set, while bpmNextTaskUserGroupForm is added only when the node has task settings.
	 * startUserID must match a Staff row, since its name is read without a null check.
	 */
	@Transactional
	public JSONObject showNextTaskAssign(
			String nextProDefId, 
			String nextNodeType, 
			String proInst_id, 
			String execution_id,
			String nextTaskDefKey, 
			String startUserID, 
			String userID) {
		
		JSONObject jsObj = new JSONObject();
		Staff staffStart = (Staff) baseDao.getUniqueByPk(Staff.class, "id", startUserID);
		String startUserName = staffStart.getName();
		
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(nextProDefId, nextTaskDefKey);
		// INIT is reported as the user type when the node has no task settings.
		jsObj.put("bpmTaskUserSet", proTaskSet == null ? TaskUserType.INIT.name() : proTaskSet.getTaskUserType().name());
		Integer dynamicUserSelectParams = proRunNodeUserService.getDynamicUserSelectParams(nextProDefId, nextTaskDefKey);
		jsObj.put("dynamicUserSelectParams", dynamicUserSelectParams);
		if (proTaskSet == null) {
			return jsObj;
		}
		
		// 下一节点不属于当前流程实例时，改用父流程实例
		if (!nextProDefId.equals(bpInstanceService.getProInstByProInstId(proInst_id).getProcessDefinitionId())) {
			ProcessInstance superProInst = bpInstanceService.getSuperProInstByProInstId(proInst_id);
			if (superProInst != null) {
				proInst_id = superProInst.getProcessInstanceId();
				execution_id = superProInst.getId();
			}
		}
		
		BpmNextTaskUserGroupForm bpmNextTaskUserGroupForm = proRunNodeUserService.genBpmNextTaskUserGroupForm(
				nextNodeType,
				proTaskSet,
				proInst_id,
				execution_id, 
				startUserID, 
				startUserName,
				userID,
				bpIdentityService.getUserByUserId(userID).getFirstName());

		// The form is converted through JSONObject's bean constructor, which exposes its public
		// getters as keys; getTaskUserList reads keys such as userIds and dynamicUserIds from the
		// result.
		jsObj.put("bpmNextTaskUserGroupForm", new JSONObject(bpmNextTaskUserGroupForm));
		return jsObj;
	}

}
