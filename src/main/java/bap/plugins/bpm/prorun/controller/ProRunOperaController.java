/*
 * Spring MVC controller under "prorun/opera" that drives the operation panel of a running workflow
 * task. Page endpoints fill the model map with button lists and names, then return a JSP view
 * under jspPath, picking an "official" subfolder when bpFormUseType is "officialDoc". Action
 * endpoints call a workflow service and write a bare "yes" or "no" to the response, catching every
 * exception as "no". getBpmOperaOfFormViewSetURL returns a URL that targets
 * loadBpmOperaOfFormViewSet, so a client first asks for that URL and then loads the button area
 * from it.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.controller.BaseController;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.service.ProRunOperaService;
import bap.plugins.bpm.prorun.service.ProTaskUserSetService;
import bap.plugins.bpm.prorun.service.task.ProTaskCreateService;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.util.AuthInfoUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.activiti.engine.identity.User;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("prorun/opera")
public class ProRunOperaController extends BaseController {

	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPIdentityService bpIdentityService;
	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private ProRunOperaService proRunOperaService;

	@Autowired
	private ProDefSetAuthService proDefSetAuthService;

	@Autowired
	private ProTaskCreateService proTaskCreateService;

	@Autowired
	private ProTaskUserSetService proTaskUserSetService;

	/**
	 * Shared prefix of every view name returned here; the view resolver maps it to a JSP location.
	 */
	private String jspPath = "bpm/prorun/workflow/";

	/**
	 * Renders the full operation panel: buttons shown before and after the form, the current
	 * task's name and the name of whoever is handling it.
	 */
	@RequestMapping("showBPMOpera")
	public String showBPMOpera(Map<String, Object> map,
			@RequestParam(value = "proDefId", required = false) String proDefId,
			@RequestParam(value = "proInstId", required = false) String proInstId,
			@RequestParam(value = "executionId", required = false) String executionId,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "currentTaskDefKey", required = false) String currentTaskDefKey,
			@RequestParam(value = "bpmProDefUserIdentitySetId", required = false) String bpmProDefUserIdentitySetId,
			@RequestParam(value = "bpFormUseType", required = false) String bpFormUseType) {

		// The task settings are looked up by definition id plus task key;
		// loadBpmOperaOfFormViewSet instead loads them directly by primary key.
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefId,
				currentTaskDefKey);

		// Each button is a String array built by the service, filtered by the task settings, the
		// identity id and the logged-in staff member.
		List<String[]> bpmProOperaButtonListBefore = proRunOperaService
				.getBpmProOperaButtonListBefore(proDefId, taskId, proTaskSet,
						bpmProDefUserIdentitySetId, AuthInfoUtil.getStaffID());
		map.put("bpmProOperaButtonListBefore", bpmProOperaButtonListBefore);

		List<String[]> bpmProOperaButtonListAfter = proRunOperaService
				.getBpmProOperaButtonListAfter(proDefId);
		map.put("bpmProOperaButtonListAfter", bpmProOperaButtonListAfter);

		String currentTaskName = bpTaskService
				.getTaskNameByProDefIdTaskDefKey(proDefId, currentTaskDefKey);
		map.put("currentTaskName", currentTaskName);

		// The enum ordinal is compared as text because the identity id arrives as a request
		// string; a null id fails the test and takes the else branch.
		if (String.valueOf(UserIdentity.COMPLETEUSER.getOrdinal()).equals(
				bpmProDefUserIdentitySetId)) {

			// In this identity mode the panel names every current assignee of the process instance
			// rather than the logged-in user.
			List<Task> taskList = bpTaskService.getTasksByProInstId(proInstId);

			String taskAssigneeName = "";
			for (Task task : taskList) {
				// Unassigned tasks and assignee ids with no matching user are skipped, so they add
				// nothing to the name list.
				if (task.getAssignee() != null) {
					User taskAssignee = bpIdentityService.getUserByUserId(task
							.getAssignee());
					if (taskAssignee != null) {
						taskAssigneeName += taskAssignee.getFirstName() + ";";
					}
				}
			}

			// Drops the trailing separator, e.g. "Ann;Bob;" becomes "Ann;Bob"; when no name was
			// found the string stays empty and is left as is.
			if (taskAssigneeName.length() > 0) {
				taskAssigneeName = taskAssigneeName.substring(0,
						taskAssigneeName.length() - 1);
			}

			map.put("currentUserName", taskAssigneeName);
		} else {
			map.put("currentUserName", AuthInfoUtil.getStaffName());
		}

		// A null or other bpFormUseType falls back to the plain view, since "officialDoc".equals
		// is called on the literal.
		String string = jspPath
				+ ("officialDoc".equals(bpFormUseType) ? "official/bpmOpera"
						: "bpmOpera");
		return string;
	}

	/**
	 * Writes a relative URL for loadBpmOperaOfFormViewSet, carrying the request parameters plus
	 * the unique code of the "button" widget group.
	 */
	@RequestMapping("getBpmOperaOfFormViewSetURL")
	public void getBpmOperaOfFormViewSetURL(
			PrintWriter out,
			@RequestParam(value = "proDefId", required = false) String proDefId,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "bpmProDefUserIdentitySetId", required = false) String bpmProDefUserIdentitySetId,
			@RequestParam(value = "bpmTaskSetId", required = false) String bpmTaskSetId,
			@RequestParam(value = "bpmProDefFormViewSetId", required = false) String bpmProDefFormViewSetId,
			@RequestParam(value = "bpFormUseType", required = false) String bpFormUseType) {

		WidgetGroup widgetGroupButton = proDefSetAuthService.getWidgetGroup(
				proDefId, "button", bpmProDefUserIdentitySetId, bpmTaskSetId);

		// Parameters are concatenated without URL encoding, so values are passed through as given.
		String string = "prorun/opera/loadBpmOperaOfFormViewSet?proDefId="
				+ proDefId + "&taskId=" + taskId + "&bpmTaskSetId="
				+ bpmTaskSetId + "&bpFormUseType=" + bpFormUseType
				+ "&bpmProDefUserIdentitySetId=" + bpmProDefUserIdentitySetId
				+ "&" + "accessWidgetGroupId" + "="
				+ widgetGroupButton.getUniqueCode() + "&"
				+ "ownerType" + "="
				+ (Integer.valueOf(bpmProDefUserIdentitySetId) + 100);
		out.print(string);
	}

	/**
	 * Sends the task back to its previous step; the client reads "yes" or "no".
	 */
	@RequestMapping("ReturnAgainHandle")
	public void ReturnAgainHandle(PrintWriter out, Map<String, Object> map,
			@RequestParam(value = "taskId", required = false) String taskId) {
		try {
			bpTaskService.rejecttoPreTask(taskId);
			out.print("yes");
		} catch (Exception e) {
			out.print("no");
		}
	}

	@RequestMapping("loadBpmOperaOfFormViewSet")
	public String loadBpmOperaOfFormViewSet(Map<String, Object> map,
			@RequestParam(value = "proDefId", required = false) String proDefId,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "bpmTaskSetId", required = false) String bpmTaskSetId,
			@RequestParam(value = "bpmProDefUserIdentitySetId", required = false) String bpmProDefUserIdentitySetId,
			@RequestParam(value = "bpFormUseType", required = false) String bpFormUseType) {

		// Loads task settings by their own id, as passed in the URL from
		// getBpmOperaOfFormViewSetURL.
		ProTaskSet proTaskSet = (ProTaskSet) baseDao.get(ProTaskSet.class, bpmTaskSetId);

		List<String[]> bpmProOperaButtonListBefore = proRunOperaService
				.getBpmProOperaButtonListBefore(proDefId, taskId, proTaskSet,
						bpmProDefUserIdentitySetId, AuthInfoUtil.getStaffID());
		map.put("bpmProOperaButtonListBefore", bpmProOperaButtonListBefore);

		return jspPath
				+ ("officialDoc".equals(bpFormUseType) ? "official/bpmProOperaButtonArea"
						: "bpmProOperaButtonArea");
	}

	@RequestMapping("showInputOpinion")
	public String showInputOpinion(Map<String, Object> map) {
		return jspPath + "showInputOpinion";
	}

	@RequestMapping("showModifyAssignee")
	public String showModifyAssignee(Map<String, Object> map) {
		return jspPath + "showModifyAssignee";
	}

	/**
	 * Sets one process instance variable to a string value and reports success as "yes" or "no".
	 */
	@RequestMapping("setProInstVarValue")
	public void setProInstVarValue(
			PrintWriter out,
			@RequestParam(value = "proInstId", required = false) String proInstId,
			@RequestParam(value = "proInstVarName", required = false) String proInstVarName,
			@RequestParam(value = "proInstVarValue", required = false) String proInstVarValue) {

		try {
			bpInstanceService.setProInstVarValue(proInstId, proInstVarName,
					proInstVarValue);
			out.print("yes");
		} catch (Exception e) {
			out.print("no");
		}

	}

	/**
	 * Hands the task to another user, recording the logged-in staff member as the one transferring
	 * it.
	 */
	@RequestMapping("saveModifyAssignee")
	public void saveModifyAssignee(
			PrintWriter out,
			Map<String, Object> map,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "assigneeId", required = false) String assigneeId) {
		try {
			// The task is read first because the transfer needs its process definition id and task
			// definition key.
			Task task = bpTaskService.getTask(taskId);
			proTaskCreateService.setAssigneeTransfer(task,
					task.getProcessDefinitionId(), task.getTaskDefinitionKey(),
					AuthInfoUtil.getStaffID(), assigneeId);
			out.print("yes");
		} catch (Exception e) {
			out.print("no");
		}
	}

	/**
	 * Delegates the task to the given assignee ids on behalf of the logged-in staff member.
	 */
	@RequestMapping("saveApplyHandle")
	public void saveApplyHandle(
			PrintWriter out,
			Map<String, Object> map,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "assigneeIds", required = false) String assigneeIds) {
		try {
			// Only an empty task id is rejected up front; other values go on to the task lookup,
			// where any exception also yields "no".
			if (!"".equals(taskId)) {
				Task task = bpTaskService.getTask(taskId);
				proTaskCreateService.setAssigneeDelegate(task,
						task.getProcessDefinitionId(),
						task.getTaskDefinitionKey(), AuthInfoUtil.getStaffID(),
						assigneeIds);
				out.print("yes");
			} else {
				out.print("no");
			}
		} catch (Exception e) {
			out.print("no");
		}
	}

	/**
	 * Saves the task's user and group assignment as supplied by the business side for this
	 * instance, execution and task.
	 */
	@RequestMapping("setUserIdsGroupIdsByBus")
	public void setUserIdsGroupIdsByBus(PrintWriter out,
			@RequestParam(value = "proInstId", required = false) String proInstId,
			@RequestParam(value = "executionId", required = false) String executionId,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "taskName_busSet", required = false) String taskName_busSet,
			@RequestParam(value = "userIds_busSet", required = false) String userIds_busSet,
			@RequestParam(value = "groupIds_busSet", required = false) String groupIds_busSet) {
		try {

			proTaskUserSetService.saveOrUpdateBpmProInstTaskUserSetByBus(
					proInstId, executionId, taskId, taskName_busSet,
					userIds_busSet, groupIds_busSet);
			out.print("yes");
		} catch (Exception e) {
			out.print("no");
		}
	}
}
