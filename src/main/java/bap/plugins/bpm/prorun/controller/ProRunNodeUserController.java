/*
 * Spring MVC controller for the step of a running process where the user chooses the next task and
 * its handlers. Each page handler passes a page type to getPageData, either fixed or taken from
 * the showTaskType request value, together with the bound ProRunInfo. It copies the result into
 * the view model and returns a JSP under jspPath. getPageData picks the matching
 * ProRunNodeUserService call, then adds per-next-task handler settings from ProDefSetService and
 * BPIdentityService unless the service already supplied them. The tree endpoints return JSON for
 * person pickers and turn any failure into an empty 500 response.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.BpmNextTaskUserGroupForm;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.service.ProRunNodeUserService;
import bap.util.AuthInfoUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ListOrderedMap;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程执行 -- 选择下一任务及其执行人员
 */
@Controller
@RequestMapping("prorun/nodeUser")
public class ProRunNodeUserController extends BaseController {

	@Autowired
	private ProRunNodeUserService proRunNodeUserService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private BPIdentityService bpIdentityService;

	/**
	 * Folder prefix for every view name returned below; each page handler appends a name equal to
	 * its own mapping.
	 */
	private String jspPath = "bpm/prorun/workflow/";

	/**
	 * 选择下一任务页面：showTaskType 的页面数据，以及完成任务的表单
	 */
	@RequestMapping("showNextTask")
	public String showNextTask(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "showTaskType", required = false) String showTaskType,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion,
			@RequestParam(value = "backToMe", required = false) Boolean backToMe) {
		// The page type comes from the request here; a null or unrecognised value falls through to
		// the single-task data in getPageData, while the view stays showNextTask.
		map.putAll(getPageData(showTaskType, bpmProRunInfo, noShowOpinion, userOpinion, backToMe));
		return jspPath + "showNextTask";
	}

	@RequestMapping("showTaskSingle")
	public String showTaskSingle(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		// The fixed type string selects the service call in getPageData and is also the JSP name,
		// so renaming one in this or the following handlers means renaming both.
		map.putAll(getPageData("showTaskSingle", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskSingle";
	}

	@RequestMapping("showTaskAgreeOrNo")
	public String showTaskAgreeOrNo(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskAgreeOrNo", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskAgreeOrNo";
	}

	@RequestMapping("showTaskSelectTran")
	public String showTaskSelectTran(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskSelectTran", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskSelectTran";
	}

	@RequestMapping("showTaskFlowCond")
	public String showTaskFlowCond(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskFlowCond", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskFlowCond";
	}

	@RequestMapping("showTaskParallelGateway")
	public String showTaskParallelGateway(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskParallelGateway", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskParallelGateway";
	}

	@RequestMapping("showTaskInclusiveGateway")
	public String showTaskInclusiveGateway(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskInclusiveGateway", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskInclusiveGateway";
	}

	@RequestMapping("showTaskInclusiveGatewaySelect")
	public String showTaskInclusiveGatewaySelect(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskInclusiveGatewaySelect", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskInclusiveGatewaySelect";
	}

	/**
	 * 打回再办：可退回的已办任务
	 */
	@RequestMapping("showTaskReturnAgainHandle")
	public String showTaskReturnAgainHandle(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion,
			@RequestParam(value = "backToMe", required = false) Boolean backToMe) {
		// Only this handler and showNextTask forward backToMe; getPageData uses it solely in the
		// return-again branch.
		map.putAll(getPageData("showTaskReturnAgainHandle", bpmProRunInfo, noShowOpinion, userOpinion, backToMe));
		return jspPath + "showTaskReturnAgainHandle";
	}

	/**
	 * 任务跳转：可跳转到的后续任务
	 */
	@RequestMapping("showTaskJumpHandle")
	public String showTaskJumpHandle(Map<String, Object> map, ProRunInfo bpmProRunInfo,
			@RequestParam(value = "noShowOpinion", required = false) Boolean noShowOpinion,
			@RequestParam(value = "userOpinion", required = false) String userOpinion) {
		map.putAll(getPageData("showTaskJumpHandle", bpmProRunInfo, noShowOpinion, userOpinion, null));
		return jspPath + "showTaskJumpHandle";
	}

	/**
	 * 选择人员：部门及其人员树
	 */
	@RequestMapping("selflazyTree")
	public ResponseEntity<String> selflazyTree(HttpServletRequest request,
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "access", required = false) String access,
			@RequestParam(value = "levelNum", required = false) String levelNum) {
		try {
			// The service result is wrapped in an org.json JSONArray, so it must be a collection,
			// array or JSON array text that JSONArray accepts.
			return new ResponseEntity<String>(new JSONArray(proRunNodeUserService.selflazyTree(id, access,
					AuthInfoUtil.getStaff(), request.getContextPath(), levelNum)).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("人员树加载出错", e);
			// Any exception, including a failed JSONArray conversion, is logged and answered with
			// status 500 and an empty body, so clients must check the status before parsing.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 选择人员：组织（type为all时从根部门）及其人员树
	 */
	@RequestMapping("orgLazyTree")
	public ResponseEntity<String> orgLazyTree(HttpServletRequest request,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "levelNum", required = false) String levelNum) {
		try {
			// Same wrapping and error handling as selflazyTree; type and id go to the service
			// unchanged.
			return new ResponseEntity<String>(new JSONArray(proRunNodeUserService.orgLazyTree(type, id,
					AuthInfoUtil.getStaff(), request.getContextPath(), levelNum)).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("组织人员树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 选择人员：部门、角色及其人员树
	 */
	@RequestMapping("lazyTreeDRS")
	public ResponseEntity<String> lazyTreeDRS(HttpServletRequest request,
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "levelNum", required = false) String levelNum) {
		try {
			// Here the context path is the first argument, unlike in the other tree calls.
			return new ResponseEntity<String>(new JSONArray(proRunNodeUserService.lazyTreeDRS(request.getContextPath(), id,
					AuthInfoUtil.getStaff(), levelNum)).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门角色人员树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 选择人员：动态人员、角色构成的人员树
	 */
	@RequestMapping("showDynamicUserGroup")
	public ResponseEntity<String> showDynamicUserGroup(HttpServletRequest request,
			@RequestParam(value = "bpmTaskSetId", required = false) String bpmTaskSetId,
			@RequestParam(value = "roleUserIds", required = false) String roleUserIds,
			@RequestParam(value = "dynamicUserIds", required = false) String dynamicUserIds,
			@RequestParam(value = "dynamicGroupIds", required = false) String dynamicGroupIds) {
		try {
			// The service already returns text, which is sent without JSONArray wrapping; it
			// receives the staff id rather than the staff object.
			return new ResponseEntity<String>(proRunNodeUserService.showDynamicUserGroup(request.getContextPath(),
					AuthInfoUtil.getStaffID(), bpmTaskSetId, roleUserIds, dynamicUserIds, dynamicGroupIds), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("动态人员树加载出错", e);
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 读取选择下一任务页面的数据，补上各下一任务按设置可选的执行人员
	 */
	private Map<String, Object> getPageData(String showTaskType, ProRunInfo info, Boolean noShowOpinion, String userOpinion,
			Boolean backToMe) {
		// The current staff id goes to every page-data call and later to the handler-form builder.
		String userID = AuthInfoUtil.getStaffID();
		Map<String, Object> pageData;
		// An exact, case-sensitive match on the type picks the service call; every call receives
		// the same ProRunInfo fields, opinion flag, start user and current user.
		if ("showTaskAgreeOrNo".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskAgreeOrNoPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskSelectTran".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskSelectTranPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskFlowCond".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskFlowCondPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskParallelGateway".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskParallelGatewayPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskInclusiveGateway".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskInclusiveGatewayPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskInclusiveGatewaySelect".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskInclusiveGatewaySelectPageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else if ("showTaskReturnAgainHandle".equals(showTaskType)) {
			// The only branch that uses backToMe, passed just before userOpinion; a null value is
			// passed through unchanged.
			pageData = proRunNodeUserService.getShowTaskReturnAgainHandlePageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, backToMe, userOpinion);
		} else if ("showTaskJumpHandle".equals(showTaskType)) {
			pageData = proRunNodeUserService.getShowTaskJumpHandlePageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		} else {
			// Fallback for showTaskSingle, which has no branch of its own, and for a null or
			// unknown type.
			pageData = proRunNodeUserService.getShowTaskSinglePageData(info.getPro_id(), info.getPro_defKey(), info.getProInst_id(),
					info.getExecution_id(), info.getTask_id(), info.getCurrentTaskDefKey(), info.getCurrentNeedCompleteTaskDefKey(),
					info.getBusinessKey(), info.getGateWayTranMode(), noShowOpinion, info.getCurProRunState(), info.getStartUserId(), userID, userOpinion);
		}
		if (!pageData.containsKey("bpmNextTaskUserGroupFormMap")) { // 并行网关、条件设置页面已带执行人员
			// Unchecked cast: the service must put a list of maps under nextTaskList, or nothing
			// at all.
			List<Map<String, Object>> nextTaskList = (List<Map<String, Object>>) pageData.get("nextTaskList");
			// ListOrderedMap keeps keys in the order next tasks are visited; a repeated task key
			// keeps its first position but takes the later value.
			Map<String, String> nextTaskUserSetMap = new ListOrderedMap();
			Map<String, BpmNextTaskUserGroupForm> bpmNextTaskUserGroupFormMap = new ListOrderedMap();
			// Without a nextTaskList, the page data itself is read as the only next task, so its
			// own nextProDefId, nextTaskDefKey and nextNodeType keys are used.
			for (Map<String, Object> nextTask : nextTaskList == null ? Collections.singletonList(pageData) : nextTaskList) {
				ProTaskSet proTaskSet = proDefSetService.getProTaskSet((String) nextTask.get("nextProDefId"), (String) nextTask.get("nextTaskDefKey"));
				// Next tasks with no ProTaskSet are left out of both maps.
				if (proTaskSet == null) {
					continue;
				}
				// Records the handler-selection type by its enum constant name.
				nextTaskUserSetMap.put(proTaskSet.getTaskKey(), proTaskSet.getTaskUserType().name());
				// Builds the selectable-handler form from the node type, task setting, instance,
				// execution, the start user's id and first name, and the current staff id and
				// name; the start user is looked up again for each next task.
				bpmNextTaskUserGroupFormMap.put(proTaskSet.getTaskKey(), proRunNodeUserService.genBpmNextTaskUserGroupForm(
						(String) nextTask.get("nextNodeType"), proTaskSet, info.getProInst_id(), info.getExecution_id(), info.getStartUserId(),
						bpIdentityService.getUserByUserId(info.getStartUserId()).getFirstName(), userID, AuthInfoUtil.getStaffName()));
			}
			// Both maps are stored even when empty, so the page finds the keys whenever this block
			// runs.
			pageData.put("nextTaskUserSetMap", nextTaskUserSetMap);
			pageData.put("bpmNextTaskUserGroupFormMap", bpmNextTaskUserGroupFormMap);
		}
		return pageData;
	}
}
