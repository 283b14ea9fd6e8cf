/*
 * Drives the workflow run pages and answers their AJAX calls. main and startProRun both lead to
 * bpmApply: main stores a requestPath for the main JSP, and startProRun forwards on the server
 * with a query string. bpmApply sets the run state to START, TASK or END. It then builds the apply
 * page model, including the URLs for choosing the next task, returning to an earlier node and
 * jumping, and each of these URLs carries the run state. startWorkFlow, getTask and completeTask
 * render no view; they print a short plain-text result to the PrintWriter, and startWorkFlow and
 * completeTask print "no" on failure.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPMService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefParamsSetService;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.BPMFormService;
import bap.plugins.bpm.prorun.service.ProTaskUserSetService;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.core.widget.service.WidgetPermissionOuterService;
import bap.pp.dict.form.AccessWidgetForm;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.util.ReflectUtil;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程执行主程序入口控制器
 */
@Controller
@RequestMapping("/prorun/main")
public class ProRunMainController extends BaseController {

	// Service注入 start
	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private BPInstanceService bpInstanceService;

	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private BPMFormService bpmFormService;

	@Autowired
	private ProDefSetAuthService proDefSetAuthService;

	@Autowired
	private ProDefParamsSetService proDefParamsSetService;

	@Autowired
	private WidgetPermissionOuterService widgetPermissionOuterService;

	@Autowired
	private ProTaskUserSetService proTaskUserSetService;

	/**
	 * Starts process instances in startWorkFlow and completes tasks in completeTask, using the
	 * ProRunInfo bound from the request.
	 */
	@Autowired
	private BPMService bpmService;
	// Service注入 end

	/**
	 * jsp路径
	 */
	private String jspPath = "bpm/prorun/workflow/";

	/**
	 * requestMapping
	 */
	private String requestMapping = "prorun/main";

	/**
	 * 下一任务的人员（userIds等）每个任务一个值，多个人员以逗号分隔，绑定时不拆分
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Applies to every String[] parameter bound by this controller, including startWorkFlow's
		// businessKey. A submitted value "a,b" arrives as a single element "a,b", so
		// businessKey[0] holds the whole value.
		binder.registerCustomEditor(String[].class, new StringArrayPropertyEditor(null));
	}

	/**
	 * 流程执行主页面入口
	 * 
	 * @param map
	 * @param requestPath    不为空则直接跳转到该地址；否则，跳转到插件流程业务表单地址。
	 * @param businessKey    业务表数据主键
	 * @param bpUserIdentity 流程用户身份，存在：发起人、执行人、可查看人。
	 * @return
	 */
	@GetMapping("main")
	public String main(Map<String, Object> map,
			@RequestParam(value = "requestPath", required = false) String requestPath,
			@RequestParam(value = "completeTaskRequestURL", required = false) String completeTaskRequestURL,
			// bpmApply/prorun/busform/loadUserOnlineFormEdit/{id}
			@RequestParam(value = "pro_id", required = false) String pro_id,
			@RequestParam(value = "pro_defKey", required = false) String pro_defKey,
			@RequestParam(value = "task_defKey", required = false) String task_defKey,
			@RequestParam(value = "proInst_id", required = false) String proInst_id,
			@RequestParam(value = "execution_id", required = false) String execution_id,
			@RequestParam(value = "task_id", required = false) String task_id,
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "businessKey", required = false) String businessKey,
			@RequestParam(value = "returnMenu", required = false) String returnMenu,
			@RequestParam(value = "bpUserIdentity", required = false) String bpUserIdentity) {
		// 点击待办任务新增按扭跳转
		if (StringUtil.isEmpty(proInst_id) && StringUtil.isNotEmpty(task_id)) {
			// Runs when only a task id is known, as when a to-do item is opened. The task must
			// exist, and every other identifier is taken from it, overwriting whatever the request
			// supplied.
			Task task = bpTaskService.getTask(task_id);
			// 申请流程定义ID
			pro_id = task.getProcessDefinitionId();
			// 申请流程定义的KEY
			pro_defKey = bpDefinitionService.getProDefByProDefId(pro_id).getKey();
			// 点击待办任务新增按扭跳转的待办节点
			task_defKey = task.getTaskDefinitionKey();
			proInst_id = task.getProcessInstanceId();
			execution_id = task.getExecutionId();
			// 向上找关联子流程上级流程
			Map<Object, Object> processInstanceMap = new ListOrderedMap();
			// The ListOrderedMap keeps insertion order, and it is seeded with the task's own
			// instance and task name before findSuperProInst climbs to the top-level instance.
			ProcessInstance processInstance = bpInstanceService.getProInstByProInstId(proInst_id);
			processInstanceMap.put(processInstance, task.getName());
			ProcessInstance topProcessInstance = bpInstanceService.findSuperProInst(task.getProcessInstanceId(),
					processInstanceMap);
			// Both id and businessKey come from the top-level instance, so a task inside a
			// sub-process opens the parent process's business record.
			id = topProcessInstance.getBusinessKey();
			businessKey = topProcessInstance.getBusinessKey();

			// Looks up the business form URL configured for this task node in TASK state. It
			// becomes the completeTaskRequestURL passed on to bpmApply.
			completeTaskRequestURL = BPSingleton.getBPMFormBusService().getFormUrl(pro_id, task_defKey,
					ProRunState.TASK.name());
		}
		// A caller-supplied requestPath is used unchanged, and none of the other parameters are
		// added to it.
		if (StringUtil.isNotEmpty(requestPath)) {
			map.put("requestPath", requestPath);
		} else {
			// completeTaskRequestURL is percent-encoded because it can carry its own query string
			// and a {id} placeholder, which must reach bpmApply as one parameter value. All other
			// values are appended without encoding.
			map.put("requestPath",
					new StringBuilder().append("prorun/main/bpmApply?completeTaskRequestURL=")
							.append(URLEncoder.encode(completeTaskRequestURL, StandardCharsets.UTF_8)).append("&pro_id=").append(pro_id).append("&pro_defKey=")
							.append(pro_defKey).append("&task_defKey=").append(task_defKey).append("&proInst_id=")
							.append(proInst_id).append("&execution_id=").append(execution_id).append("&task_id=")
							.append(task_id).append("&id=").append(id).append("&businessKey=").append(businessKey)
							.append("&returnMenu=").append(returnMenu).append("&bpUserIdentity=")
							.append(bpUserIdentity).toString());
		}
		// The main JSP loads requestPath, which normally points back at bpmApply below.
		return jspPath + "main";
	}

	/**
	 * 启动工作流
	 * 
	 * @param map
	 * @param proDefID
	 * @return
	 */
	@GetMapping("startProRun/{proDefID}")
	public String startProRun(Map<String, Object> map, @PathVariable("proDefID") String proDefID) {
		// The page builds its AJAX calls from rm, which holds this controller's request mapping
		// without a leading slash.
		map.put("rm", requestMapping);
		// ajax 方式
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());

		// Three lookups by the same definition id: the engine definition (for its key), the first
		// task node (where the new instance starts) and the platform's own settings (for the form
		// type).
		ProcessDefinition proDef = bpDefinitionService.getProDefByProDefId(proDefID);
		String startTaskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefID);
		ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);

		String url = null;
		// For an online form, the URL keeps the {id} placeholder. bpmApply later replaces it with
		// the business key, or with "0" when the key is an empty string.
		if (FormType.ONLINE.equals(proDefSet.getFormType())) { // 在线表单
			url = "prorun/busform/loadUserOnlineFormEdit/{id}";
		} else {
			// 取用户自定义的表单地址
			url = proDefSet.getUrl();
		}
		// Forwards within the same request. proInst_id, execution_id, task_id and businessKey are
		// empty, so bpmApply treats the call as a new start with identity ASSIGNEE. For example,
		// the online form URL ends up as
		// prorun/busform/loadUserOnlineFormEdit/0?returnMenu=prorundef/list&... .
		return new StringBuilder().append("forward:/prorun/main/bpmApply?completeTaskRequestURL=").append(URLEncoder.encode(url, StandardCharsets.UTF_8))
				.append("&pro_id=").append(proDefID).append("&pro_defKey=").append(proDef.getKey())
				.append("&proInst_id=").append("&execution_id=").append("&task_id=").append("&task_defKey=")
				.append(startTaskDefKey).append("&businessKey=").append("&returnMenu=").append("prorundef/list")
				.append("&bpUserIdentity=ASSIGNEE").toString();
	}

	/**
	 * 申请工作流
	 * 
	 * @param map
	 * @param completeTaskRequestURL 页面业务表单地址
	 * @param pro_id                 流程定义ID
	 * @param pro_defKey
	 * @param proInst_id             流程实例
	 * @param execution_id           执行ID
	 * @param task_id                任务ID
	 * @param task_defKey            从任务中得到的用户想当前执行的节点
	 * @param businessKey            业务主键
	 * @param assigneeIdOfBus        业务指派执行人员ID
	 * @param loginName              流程申请人的登录名，此父项只在接口时出现
	 * @param busOperaClassName      行号，节点的初始化，任务节点指定执行人时，比如设置执行人，完成任务的时，是否更新执行人采用不同的方式
	 * @param busOperaMethodName
	 * @param busOperaMethodParamsClassName
	 * @param returnMenu                    显示该流程实例完成任务后返回的菜单
	 * @return
	 */
	@RequestMapping("bpmApply")
	public String bpmApply(Map<String, Object> map,
			@RequestParam(value = "completeTaskRequestURL", required = false) String completeTaskRequestURL,
			@RequestParam(value = "pro_id", required = false) String pro_id,
			@RequestParam(value = "pro_defKey", required = false) String pro_defKey,
			@RequestParam(value = "proInst_id", required = false) String proInst_id,
			@RequestParam(value = "execution_id", required = false) String execution_id,
			@RequestParam(value = "task_id", required = false) String task_id,
			@RequestParam(value = "task_defKey", required = false) String task_defKey,
			@RequestParam(value = "businessKey", required = false) String businessKey,
			@RequestParam(value = "assigneeIdOfBus", required = false) String assigneeIdOfBus,
			@RequestParam(value = "loginName", required = false) String loginName,
			@RequestParam(value = "busOperaClassName", required = false) String busOperaClassName,
			@RequestParam(value = "busOperaMethodName", required = false) String busOperaMethodName,
			@RequestParam(value = "busOperaMethodParamsClassName", required = false) String busOperaMethodParamsClassName,
			@RequestParam(value = "returnMenu", required = false) String returnMenu,
			@RequestParam(value = "businessMenu", required = false) String businessMenu,
			@RequestParam(value = "bpUserIdentity", required = false) String bpUserIdentity
	) {
		// 设置当前流程状态是启动标志
		String curProRunState = ProRunState.START.name();

		// 申请人ID
		String startUserId = StringUtil.isNotEmpty(loginName) ? (String) baseDao
				.getUniqueResultBySql("select id from sys_staff where loginName=?", new Object[] { loginName })
				: AuthInfoUtil.getStaffID();
		// 当前用户ID
		String currentUserId = startUserId;
		// 当前用户名称
		String currentUserName = AuthInfoUtil.getStaffName();

		// 判断是否是任务申请，而非发起流程。如果是，则取得任务的发起者、当前需要完成或跳转的节点等信息
		if (StringUtil.isNotEmpty(task_id)) {
			// 读取当前待办任务
			Task task = bpTaskService.getTask(task_id);
			// 将执行人为空的设为执行人
			if (task.getAssignee() == null) {
				// A task with no assignee is claimed by the current staff member before the page
				// is built, so later completion runs under that user.
				bpTaskService.claim(task_id, AuthInfoUtil.getStaffID());
			}

			// 设置当前流程状态是开始任务标志
			curProRunState = ProRunState.TASK.name();

			// 流程发起用户ID
			startUserId = bpInstanceService.getStartUserIdByProInstId(proInst_id);
		}

		// currentTaskName 当前待办任务名
		// currentTaskDefKey 当前待办任务定义KEY
		// currentNeedCompleteTaskDefKey 当前已经完成并需要完成（复制）的任务定义KEY
		String currentTaskDefKey = task_defKey;
		// The task name is read from the definition by node key rather than from a runtime task,
		// so it also works on a start, where no task exists yet.
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(pro_id, currentTaskDefKey);
		// This is always the same key as currentTaskDefKey here. It is kept as a separate value
		// because the node-user URLs send it under its own parameter name.
		String currentNeedCompleteTaskDefKey = currentTaskDefKey;
		// 判断该节点的下一步是否是结束节点
		if (bpDefinitionService.isEndEventAfterNodeTask(pro_id, currentTaskDefKey)) {
			// END takes priority over START or TASK when the step after this node is an end event.
			// With END, the transition check, the jump links and the gateway page choice are all
			// skipped.
			curProRunState = ProRunState.END.name();
		}

		// 默认使用处理节点流向方式
		String selectNextTaskRequestURL = "prorun/nodeUser/showTaskSingle";
		// Every page choice comes as a pair: a direct request URL and a showNextTask URL that
		// names the same page through showTaskType. Both are always changed together.
		String selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskSingle";

		// The gateway configuration for the node being completed. A null result keeps the
		// single-task pages and leaves gateWayTranMode null in every URL.
		ProGateWaySet proGateWaySet = proDefSetService.getProGateWaySetByTaskDefKey(pro_id,
				currentNeedCompleteTaskDefKey);
		// 节点流向方式
		GateWayTranMode gateWayTranMode = null;
		if (proGateWaySet != null) {
			gateWayTranMode = proGateWaySet.getGateWayTranMode();
			// AGREEORNO, SELECTTRAN and FLOWCOND each pick their own page pair. Because
			// gateWayTranMode holds one value, at most one of these three branches matches.
			if (gateWayTranMode.AGREEORNO.equals(gateWayTranMode)) {
				selectNextTaskRequestURL = "prorun/nodeUser/showTaskAgreeOrNo";
				selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskAgreeOrNo";
			}
			if (gateWayTranMode.SELECTTRAN.equals(gateWayTranMode)) {
				selectNextTaskRequestURL = "prorun/nodeUser/showTaskSelectTran";
				selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskSelectTran";
			}
			if (gateWayTranMode.FLOWCOND.equals(gateWayTranMode)) {
				selectNextTaskRequestURL = "prorun/nodeUser/showTaskFlowCond";
				selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskFlowCond";
			}
		}

		// Only runs for a node that does not lead straight to an end event, where there is an
		// outgoing path to examine.
		if (!ProRunState.END.name().equals(curProRunState)) {
			// 下一步父节点（由流向出去的的第一个方向决定）
			List<PvmTransition> pvmTransitions = bpDefinitionService.getTransByProDefIdActId(pro_id,
					currentNeedCompleteTaskDefKey);
			// Only the first outgoing transition's destination is examined. Its "type" property
			// decides whether a gateway page replaces the earlier choice. The node needs at least
			// one outgoing transition.
			PvmActivity destination = pvmTransitions.get(0).getDestination();
			// 由流向决定节点
			String nodeType = (String) destination.getProperty("type");
			// A parallel gateway overrides any configured transfer mode, because every branch
			// after it is taken.
			if (NodeType.PARALLELGATEWAY.getDescription().equals(nodeType)) { // 并行网关
				selectNextTaskRequestURL = "prorun/nodeUser/showTaskParallelGateway";
				selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskParallelGateway";
			}
			// An inclusive gateway switches pages only when the node is configured for FLOWCOND.
			// With any other mode, the page chosen from the gateway setting stays in place.
			if (NodeType.INCLUSIVEGATEWAY.getDescription().equals(nodeType) && GateWayTranMode.FLOWCOND.equals(gateWayTranMode)) { // 包容网关
				selectNextTaskRequestURL = "prorun/nodeUser/showTaskInclusiveGateway";
				selectNextTaskURL = "prorun/nodeUser/showNextTask?showTaskType=showTaskInclusiveGateway";
			}
		}

		// 权限控制使用：当前能参与流程操作的用户身份
		ProDefSet proDefSet = proDefSetService.getProDefSet(pro_id);
		// 读取流程任务集--使用于获取按扭的配置权限
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(pro_id, currentTaskDefKey);
		// 获取用户身份的输入意见权限
		String widgetRightMark = proDefSetAuthService.getWidgetRightMark(pro_id,
				UserIdentity.valueOf(bpUserIdentity).getOrdinal(), "button",
				String.valueOf(ProBaseOpera.InputOpinion.getOrdinal()), pro_id, "button",
				String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()), proTaskSet.getId());
		// true 不显示意见输入框
		Boolean noShowOpinion;
		// A right mark of "0" hides the opinion box, any other non-null mark shows it, and a
		// missing mark (null) hides it too. For example, "1" gives noShowOpinion=false.
		if (widgetRightMark != null) {
			noShowOpinion = "0".equals(widgetRightMark);
		} else {
			noShowOpinion = true;
		}

		// 选下一个任务页面公用的操作地址
		String publicNextTaskURL = new StringBuilder().append("?pro_id=").append(pro_id).append("&pro_defKey=")
				.append(pro_defKey).append("&currentTaskDefKey=").append(currentTaskDefKey)
				.append("&currentNeedCompleteTaskDefKey=").append(currentNeedCompleteTaskDefKey)
				.append("&businessKey=" // businessKey
				).append("&gateWayTranMode=").append(gateWayTranMode).append("&noShowOpinion=").append(noShowOpinion)
				.append("&startUserId=").append(startUserId).toString();

		// 处理任务
		if (StringUtil.isNotEmpty(task_id)) {
			// When handling a task, the shared query also carries the instance, execution and task
			// ids and the real businessKey. When starting, only the definition-level values are
			// sent and businessKey is left blank.
			publicNextTaskURL = "?pro_id=" + pro_id + "&pro_defKey=" + pro_defKey + "&currentTaskDefKey="
					+ currentTaskDefKey + "&currentNeedCompleteTaskDefKey=" + currentNeedCompleteTaskDefKey
					+ "&proInst_id=" + proInst_id + "&execution_id=" + execution_id + "&task_id=" + task_id
					+ "&businessKey=" + businessKey + "&gateWayTranMode=" + gateWayTranMode + "&noShowOpinion="
					+ noShowOpinion + "&startUserId=" + startUserId;
		}

		// The direct page URL takes the shared query as it is, starting with '?'.
		selectNextTaskRequestURL += publicNextTaskURL + "&curProRunState=" + curProRunState;
		// The showNextTask URL already holds '?showTaskType=...', so the '?' of the shared query
		// becomes '&'. For example:
		// prorun/nodeUser/showNextTask?showTaskType=showTaskSingle&pro_id=...&curProRunState=START.
		selectNextTaskURL += publicNextTaskURL.replace("?", "&") + "&curProRunState=" + curProRunState;
		map.put("selectNextTaskRequestURL", selectNextTaskRequestURL);
		map.put("selectNextTaskURL", selectNextTaskURL);

		// 是否是开始节点的下一节点
		boolean isFirstTask = currentTaskDefKey.equals(bpDefinitionService.getFirstTaskDefKeyByProDefId(pro_id));
		// 打回再办地址
		if (isFirstTask) { // 开始任务后，再无返回再办节点的需求了
			// The node right after the start has nowhere to be returned to. Empty strings tell the
			// page to offer no return-again action.
			map.put("showTaskReturnAgainHandleURL", "");
			map.put("showTaskReturnAgainURL", "");
		} else { // 否则可以进行“打回再办”操作
			// Return-again reuses the shared query but sends the state RETURNAGAIN in place of the
			// derived run state.
			map.put("showTaskReturnAgainHandleURL",
					"prorun/nodeUser/showTaskReturnAgainHandle" + publicNextTaskURL + "&curProRunState="
							+ ProRunState.RETURNAGAIN.name());
			map.put("showTaskReturnAgainURL", "prorun/nodeUser/showNextTask?showTaskType=showTaskReturnAgainHandle"
					+ publicNextTaskURL.replace("?", "&") + "&curProRunState=" + ProRunState.RETURNAGAIN.name());
		}

		// 任务跳转地址
		if (ProRunState.END.name().equals(curProRunState)) {// 如果就是结束节点，没有跳转的需求了
			// A node that leads straight to an end event gets empty jump URLs, so the page offers
			// no jump.
			map.put("showTaskJumpHandleURL", "");
			map.put("showTaskJumpURL", "");
		} else {
			// Jump pages receive the TASKJUMP state in the same way that return-again receives
			// RETURNAGAIN.
			map.put("showTaskJumpHandleURL",
					"prorun/nodeUser/showTaskJumpHandle" + publicNextTaskURL + "&curProRunState="
							+ ProRunState.TASKJUMP.name());
			map.put("showTaskJumpURL", "prorun/nodeUser/showNextTask?showTaskType=showTaskJumpHandle"
					+ publicNextTaskURL.replace("?", "&") + "&curProRunState=" + ProRunState.TASKJUMP.name());
		}

		// These values are repeated as plain model attributes so the JSP can post them back when
		// the task is submitted, separate from the URLs built above.
		map.put("pro_id", pro_id);
		map.put("pro_defKey", pro_defKey);
		map.put("currentTaskDefKey", currentTaskDefKey);
		map.put("currentTaskName", currentTaskName);
		map.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		map.put("proInst_id", proInst_id);
		map.put("execution_id", execution_id);
		map.put("task_id", task_id);
		// 这里返回的businessKey一般为空字符串
		map.put("businessKey", businessKey);
		map.put("gateWayTranMode", gateWayTranMode);
		map.put("noShowOpinion", noShowOpinion);
		map.put("startUserId", startUserId);
		map.put("curProRunState", curProRunState);
		// businessMenu is used only when returnMenu is null; an empty returnMenu is kept as it is.
		returnMenu = returnMenu == null ? businessMenu : returnMenu;
		map.put("returnMenu", returnMenu);
		map.put("busOperaClassName", busOperaClassName);
		map.put("busOperaMethodName", busOperaMethodName);
		map.put("busOperaMethodParamsClassName", busOperaMethodParamsClassName);
		map.put("assigneeIdOfBus", assigneeIdOfBus);// 业务指派执行人员ID

		// 初始化表字段名，可能是被多次指派的
		String busCode = "";

		// These hold comma-joined business field names and matching values. They are later stored
		// as process variables and read back in the else branch and by getTask.
		String busEntityFieldNameCode, busEntityFieldValueCode;
		// With no instance id the business entity is new, so serial-number (SN) fields get fresh
		// values. An existing instance reuses what was stored when it started.
		if (StringUtil.isEmpty(proInst_id)) { // 需要新增
			busEntityFieldNameCode = "";
			busEntityFieldValueCode = "";

			// 编号字段
			List<FormField> formFields = proDefSetService.getFormFields(proDefSet, CtrlType.SN);

			// 取得编号字段的初始化规则，然后替换，之后初始化业务实体属性
			// ch88888888,ch88888888,ch88888888
			if (!Collections.EMPTY_LIST.equals(formFields)) {
				// One code is generated for the current staff name and used for every SN field.
				// For example, SN fields code and serial with generated value C give the names
				// "code,serial" and the values "C,C".
				busCode = proDefParamsSetService.getInitBusCode(pro_id, AuthInfoUtil.getStaffName());
				for (FormField formField : formFields) {
					busEntityFieldNameCode = busEntityFieldNameCode + formField.getBusField().getFieldName() + ",";
					busEntityFieldValueCode = busEntityFieldValueCode + busCode + ",";
				}
			}
			// Removes the trailing comma added by the loop. With no SN fields, both strings stay
			// empty.
			busEntityFieldNameCode = busEntityFieldNameCode.length() > 0
					? busEntityFieldNameCode.substring(0, busEntityFieldNameCode.length() - 1) : "";
			busEntityFieldValueCode = busEntityFieldValueCode.length() > 0
					? busEntityFieldValueCode.substring(0, busEntityFieldValueCode.length() - 1) : "";

			map.put("busEntityFieldNameCode", busEntityFieldNameCode);
			map.put("busEntityFieldValueCode", busEntityFieldValueCode);
			// 设置流程实例业务实体的标题
			map.put("busEntityTitle", "");
		} else { // 是更新操作
					// 取已经设置的实例变量
			HistoricVariableInstanceEntity textValue = bpInstanceService.getHisProInstVar(proInst_id,
					ProRun.BUSENTITYFIELDNAMECODE.getDescription());
			// Values for an existing instance come from historic process variables. A variable
			// that is missing yields "" rather than null.
			map.put("busEntityFieldNameCode", textValue == null ? "" : textValue.getTextValue());
			textValue = bpInstanceService.getHisProInstVar(proInst_id, ProRun.BUSENTITYFIELDVALUECODE.getDescription());
			map.put("busEntityFieldValueCode", textValue == null ? "" : textValue.getTextValue());
			// 设置流程实例业务实体的标题
			textValue = bpInstanceService.getHisProInstVar(proInst_id, ProRun.BUSENTITYTITLE.getDescription());

			// When no business entity title was stored, the instance description variable is used
			// as the title.
			if (textValue == null) {
				textValue = bpInstanceService.getHisProInstVar(proInst_id, ProInfo.PROINSTDESC.getDescription());
			}
			map.put("busEntityTitle", textValue == null ? "" : textValue.getTextValue());
		}

		// 处理任务
		completeTaskRequestURL = completeTaskRequestURL.replaceFirst("\\{id\\}", "".equals(businessKey) ? "0" : businessKey);
		// The first {id} placeholder has already been replaced with businessKey, or with "0" for
		// an empty key. A '&' or '?' is then chosen so the parameters below attach correctly
		// whether or not the form URL already has a query.
		if (completeTaskRequestURL.contains("?")) {
			completeTaskRequestURL += "&";
		} else {
			completeTaskRequestURL += "?";
		}
		// field区域处理
		WidgetGroup widgetGroupField = proDefSetAuthService.getWidgetGroup(pro_id, "field",
				String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()), proTaskSet.getId());
		// ownerType is the identity ordinal plus 100, the same offset used for the widget
		// permission lookups below. For example, ordinal 1 gives ownerType=101 and
		// bpmProDefUserIdentitySetId=1.
		completeTaskRequestURL = completeTaskRequestURL + "returnMenu=" + returnMenu + "&proDefId=" + pro_id
				+ "&proInstId=" + proInst_id + "&executionId=" + execution_id + "&taskId=" + task_id + "&businessKey="
				+ businessKey + "&busCode=" + busCode + "&bpmProDefUserIdentitySetId="
				+ String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()) + "&"
				+ "accessWidgetGroupId" + "=" + widgetGroupField.getUniqueCode() + "&"
				+ "ownerType" + "=" + (UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100);
		map.put("completeTaskRequestURL", completeTaskRequestURL);

		// Reads which widgets of the field group this identity (ownerType) may edit. Each widget
		// id is then turned into its widget name and display name.
		AccessWidgetForm accessWidgetForm = widgetPermissionOuterService
				.getAccessWidgetForm(UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100, widgetGroupField.getId());
		List<String> fieldList = accessWidgetForm.getEditIdList();
		JSONArray jsonArray = new JSONArray(); // 创建JSONRray对象
		// Builds a JSON array of {fieldName, fieldDesc} objects, one for each editable widget, in
		// the order returned by getEditIdList.
		for (String widgetId : fieldList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("fieldName", ((Widget) baseDao.get(Widget.class, widgetId)).getWidgetName());
			jsonObject.put("fieldDesc", ((Widget) baseDao.get(Widget.class, widgetId)).getName());
			jsonArray.put(jsonObject);
		}
		// An empty edit list still puts an empty JSON array into the model.
		map.put("editFieldJson", jsonArray);

		// The form use type depends on the node and on the run state. The same value is also
		// copied into the showBPMOpera URL.
		map.put("bpFormUseType", BPSingleton.getBPMFormBusService().getBpFormUseType(pro_id, currentTaskDefKey, curProRunState));

		// button区域处理
		WidgetGroup widgetGroupButton = proDefSetAuthService.getWidgetGroup(pro_id, "button",
				String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()), proTaskSet.getId());
		widgetPermissionOuterService.getAccessWidgetForm(
				UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100, widgetGroupButton.getId());
		// 进行模板选择的业务流程调用地址
		String showBPMOpera = "prorun/opera/showBPMOpera?proDefId=" + pro_id + "&proInstId=" + proInst_id
				+ "&executionId=" + execution_id + "&taskId=" + task_id + "&currentTaskDefKey=" + currentTaskDefKey
				+ "&bpmProDefUserIdentitySetId="
				+ String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()) + "&bpFormUseType="
				+ map.get("bpFormUseType") + "&" + "accessWidgetGroupId" + "="
				+ widgetGroupButton.getUniqueCode() + "&" + "ownerType" + "="
				+ (UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100);
		// The operation toolbar URL carries the button group's unique code. The field form URL
		// carries the field group's code instead.
		map.put("showBPMOpera", showBPMOpera);

		// lable区域处理: 标签工具栏地址
		String showBPMLabel = "prorun/label/showBPMLabel?proDefId=" + pro_id + "&proInstId=" + proInst_id
				+ "&executionId=" + execution_id + "&taskId=" + task_id + "&businessKey=" + businessKey
				+ "&bpmProDefUserIdentitySetId="
				+ String.valueOf(UserIdentity.valueOf(bpUserIdentity).getOrdinal()) + "&bpmTaskSetId="
				+ proTaskSet.getId() + "&bpUserIdentity=" + bpUserIdentity + "&curProRunState=" + curProRunState;
		// The label toolbar receives the task set id and the raw identity name in addition to its
		// ordinal.
		map.put("showBPMLabel", showBPMLabel);

		map.put("bpUserIdentity", bpUserIdentity);
		// Fixed display settings for the page. hasOfficeTemplate is always false here.
		map.put("showTaskUseArtDialog", "1");
		map.put("windowShowMode", "open");
		// 使用office插件的模板是否存在
		boolean hasOfficeTemplate = false;
		map.put("hasOfficeTemplate", hasOfficeTemplate);
		map.put("usePlatform", "1");

		map.put("currentUserName", currentUserName);

		// 获取在线表单数据
		map.put("busOnlineTableData", new JSONObject(new ListOrderedMap()));
		// The model already holds an empty JSON object. If loading the entity's table values
		// throws any exception, that object stays and the flag tells the page that no data exists.
		boolean isExistsBusOnlineTableData = true;
		try {
			// Loads the business entity's table field values for this node and state, keyed by
			// businessKey.
			Map<String, Object> busTableData = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(pro_id,
					currentTaskDefKey, curProRunState, businessKey);
			map.put("busOnlineTableData", new JSONObject(busTableData));
		} catch (Exception e) {
			isExistsBusOnlineTableData = false;
		}
		map.put("isExistsBusOnlineTableData", isExistsBusOnlineTableData);
		// Macro data is built for currentUserId. That is the staff member resolved from loginName
		// when one was given, otherwise the logged-in staff member, and it is not changed in the
		// task branch.
		map.put("macrosDatas", bpmFormService.getMacrosDatas(currentUserId));

		// Renders the apply page with everything placed in the model above.
		return jspPath + "bpmApply";
	}

	/**
	 * 申请流程，但没有业务表单时直接发起到这个方法
	 * 
	 * @param out
	 * @param map
	 * @param businessKey            业务主键
	 * @param busOperaClassName      行号，节点的初始化，任务节点指定执行人时，比如设置执行人，完成任务的时，是否更新执行人采用不同的方式
	 * @param busOperaMethodName
	 * @param busOperaMethodParamsClassName
	 * @param assigneeIdOfBus               业务指派执行人员ID
	 * @param bpmProRunInfo                 运行时参数
	 */
	@RequestMapping("startWorkFlow")
	@Transactional
	public void startWorkFlow(PrintWriter out, Map<String, Object> map,
			@RequestParam(value = "businessKey", required = false) String[] businessKey,
			@RequestParam(value = "busOperaClassName", required = false) String busOperaClassName,
			@RequestParam(value = "busOperaMethodName", required = false) String busOperaMethodName,
			@RequestParam(value = "busOperaMethodParamsClassName", required = false) String busOperaMethodParamsClassName,
			@RequestParam(value = "assigneeIdOfBus", required = false) String assigneeIdOfBus, ProRunInfo bpmProRunInfo) {
		// Any exception in this block marks the surrounding transaction rollback-only, prints "no"
		// and logs the error. Successful work such as the started instance and the saved assignees
		// is then discarded together.
		try {
			// Because of the binder, businessKey[0] is the whole submitted value. When that value
			// is empty, the entity id carried in ProRunInfo is used instead.
			String idString = StringUtil.isEmpty(businessKey[0]) ? bpmProRunInfo.getBizEntityId() : businessKey[0];

			// The run info is stamped with the logged-in staff id before the flow is started.
			bpmProRunInfo.setCurrentUserId(AuthInfoUtil.getStaffID());
			ProcessInstance proInst = bpmService.startFlowById(idString, bpmProRunInfo);
			// Assignees chosen by the business form are saved against the new instance's first
			// task node, which is looked up from the instance's own definition.
			if (StringUtil.isNotEmpty(assigneeIdOfBus)) { // 设置环节上的指派人员

				String firstTaskDefKey = bpDefinitionService
						.getFirstTaskDefKeyByProDefId(proInst.getProcessDefinitionId());
				proTaskUserSetService.saveOrUpdateBpmProInstTaskUserSet(proInst.getProcessInstanceId(), firstTaskDefKey,
						assigneeIdOfBus);
			}
			// The historic record is read to get the instance start time, which is passed to the
			// business method below.
			HistoricProcessInstance hisProInst = bpInstanceService.getHisProInstByProInstId(proInst.getId());

			if (StringUtil.isNotEmpty(busOperaClassName) && StringUtil.isNotEmpty(busOperaMethodName)
					&& StringUtil.isNotEmpty(busOperaMethodParamsClassName)) {
				// 调用用户自定义的方法(只限系统属性bpm.busOperaClasses中列出的类，逗号分隔)
				if (!ArrayUtils.contains(System.getProperty("bpm.busOperaClasses", "").split(","), busOperaClassName)) {
					// Only class names listed in the comma-separated system property
					// bpm.busOperaClasses are loaded. Any other name throws here and ends in
					// rollback and "no".
					throw new IllegalArgumentException("业务类未在bpm.busOperaClasses中列出: " + busOperaClassName);
				}
				Class<?> busOperaClass = ReflectUtil.loadClass(busOperaClassName);
				busOperaMethodParamsClassName.split(",");

				// The parameter types are built as two String classes. A public method with
				// exactly that signature must exist on the class.
				Class[] busOperaMethodParamsClassArray = new Class[] {};
				busOperaMethodParamsClassArray = (Class[]) ArrayUtils.add(busOperaMethodParamsClassArray, String.class);
				busOperaMethodParamsClassArray = (Class[]) ArrayUtils.add(busOperaMethodParamsClassArray, String.class);

				Method method = busOperaClass.getMethod(busOperaMethodName, busOperaMethodParamsClassArray);
				// The class needs an accessible no-argument constructor. The call passes the
				// business id and the start time formatted as yyyy-MM-dd HH:mm:ss.
				method.invoke(busOperaClass.newInstance(), idString,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(hisProInst.getStartTime()).toString());
			}
			// On success the response body is the new process instance id.
			out.print(proInst.getProcessInstanceId());
		} catch (Exception e) {
			// This needs the transaction opened by @Transactional on this method, or
			// currentTransactionStatus() has nothing to return.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			out.print("no");
			LoggerBox.EXCEPTION_LOGGER.record("完成任务失败", e);
		}
	}

	/**
	 * Prints "instanceId,executionId,taskId,businessKey,fieldValues", or an empty body when the
	 * instance has no current task. The field values are themselves comma-joined, so for example
	 * "P1,E1,T1,B1,C,C" carries two field values after the business key.
	 */
	@RequestMapping("getTask")
	@Transactional
	public void getTask(PrintWriter out, @RequestParam(value = "proInstId", required = false) String proInstId) {
		// The task is found through the runtime instance, so the instance must still be running
		// when this is called.
		ProcessInstance proInst = bpInstanceService.getProInstByProInstId(proInstId);
		Task task = bpTaskService.getTaskByProInst(proInst);
		String currentProRun = "";
		// 业务实体属性字段的值
		HistoricVariableInstanceEntity busEntityFieldValueCodeNew = bpInstanceService.getHisProInstVar(
				proInstId, ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// 业务实体属性字段值
		String fieldValueCode = busEntityFieldValueCodeNew == null ? ""
				: busEntityFieldValueCodeNew.getTextValue() == null ? "" : busEntityFieldValueCodeNew.getTextValue();

		// The field values are read before this check, but they only appear in the output when a
		// task exists.
		if (task != null) {
			// 流程实例ID,执行ID,任务ID,业务主键,业务实体属性字段值
			currentProRun = proInst.getProcessInstanceId() + "," + task.getExecutionId() + "," + task.getId() + ","
					+ proInst.getBusinessKey() + "," + fieldValueCode;
		}
		// The body is written whether or not a task was found.
		out.print(currentProRun);
	}

	/**
	 * 完成任务
	 * 
	 * @param out
	 * @param map
	 * @param bpmProRunInfo 任务上下文属性，由前台拼接生成
	 */
	@RequestMapping("completeTask")
	public void completeTask(PrintWriter out, Map<String, Object> map, ProRunInfo bpmProRunInfo) {
		// All task-completion logic, including the next-task choice carried in ProRunInfo, is done
		// by bpmService for the logged-in staff id. This method only maps the outcome to "yes" or
		// "no".
		try {
			bpmService.completeTask(bpmProRunInfo, AuthInfoUtil.getStaffID());
			out.print("yes");
		} catch (Exception e) {
			out.print("no");
			LoggerBox.EXCEPTION_LOGGER.record("完成任务失败", e);
		}
	}
}
