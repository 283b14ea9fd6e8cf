/*
 * Builds the button lists for a running process view, where every button is a six-string array
 * {ordinal, name, description, identifier, click script, style}. The before-run list depends on
 * the current user's identity setting, where null means the process is being started for the first
 * time. If a task id is given, it also depends on whether that task has a previous node and
 * whether the current user is among the task's users. The after-run list is a fixed single back
 * button. The two methods share no state beyond the injected task and identity services.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * <pre>
 * Title:流程运行操作按钮
 * </pre>
 */

@Service

public class ProRunOperaService extends BaseService {

	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPIdentityService bpIdentityService;


	/**
	 * 获取当前的运行流程实例任务节点操作按钮
	 *
	 * 
	 * @return 按钮列表，每项为 {序号, 名称, 描述, 标识, 点击脚本, 样式}
	 */
	@Transactional
	public List<String[]> getBpmProOperaButtonListBefore(String proDefId,
			String taskId, ProTaskSet proTaskSet,
			String bpmProDefUserIdentitySetId, String currentUserId) {
		List<String[]> bpmProOperaButtonListBefore = new ArrayList<String[]>();
		//当前登录人的操作按钮：审批人或者任务处理人
		Boolean assigneeBoolean = false;
		Boolean completeUserBoolean = false;

		// The identity id is compared with the decimal string of the enum ordinal, so the id must
		// be that exact string, with no padding or names. An unmatched non-null id leaves both
		// flags false, and the method then returns only what the task check adds.
		if (bpmProDefUserIdentitySetId != null) {
			if (String.valueOf(UserIdentity.ASSIGNEE.ordinal()).equals(
					bpmProDefUserIdentitySetId))
				assigneeBoolean = true;
			if (String.valueOf(UserIdentity.COMPLETEUSER.ordinal()).equals(
					bpmProDefUserIdentitySetId))
				completeUserBoolean = true;
		}
		//如果为null说明首次启动流程；
		//审批人额外展示提交按钮，点击时执行下一步
		if (bpmProDefUserIdentitySetId == null
				|| assigneeBoolean
				|| completeUserBoolean) {
			// 展示除下一步、提交、退回、撤回之外的基础操作按钮
			ProBaseOpera[] proBaseOperas = ProBaseOpera.values();
			// removeElement returns a new array rather than changing the original, so each result
			// must be assigned back. The four removed operations are the ones this method adds
			// under its own conditions.
			if (ArrayUtils.contains(proBaseOperas, ProBaseOpera.NextStep))
				proBaseOperas = (ProBaseOpera[]) ArrayUtils.removeElement(
						proBaseOperas, ProBaseOpera.NextStep);
			if (ArrayUtils.contains(proBaseOperas, ProBaseOpera.SubmitProRun))
				proBaseOperas = (ProBaseOpera[]) ArrayUtils.removeElement(
						proBaseOperas, ProBaseOpera.SubmitProRun);
			if (ArrayUtils.contains(proBaseOperas, ProBaseOpera.BackAgainHandle))
				proBaseOperas = (ProBaseOpera[]) ArrayUtils.removeElement(
						proBaseOperas, ProBaseOpera.BackAgainHandle);
			if (ArrayUtils.contains(proBaseOperas, ProBaseOpera.CallBackProRun))
				proBaseOperas = (ProBaseOpera[]) ArrayUtils.removeElement(
						proBaseOperas, ProBaseOpera.CallBackProRun);

			for (ProBaseOpera proBaseOpera : proBaseOperas) {
				// The name is used as both label key and identifier, and the click script is the
				// name followed by "();". So each operation must have a same-named client-side
				// function.
				String[] oper = { String.valueOf(proBaseOpera.getOrdinal()),
						proBaseOpera.name(), proBaseOpera.getDescription(),
						proBaseOpera.name(), proBaseOpera.name() + "();",
						"display: inline-block;" };
				bpmProOperaButtonListBefore.add(oper);
			}

			// Only assignees get this extra button. It shows the SubmitProRun label and ordinal,
			// but its script calls NextStep(), so clicking submit runs the next-step handler.
			if (assigneeBoolean) {
				String[] submitOper = {
						String.valueOf(ProBaseOpera.SubmitProRun.getOrdinal()),
						ProBaseOpera.SubmitProRun.name(),
						ProBaseOpera.SubmitProRun.getDescription(),
						ProBaseOpera.SubmitProRun.name(),
						ProBaseOpera.NextStep.name() + "();",
						"display: inline-block;" };
				bpmProOperaButtonListBefore.add(submitOper);
			}

		}

		// The back button needs all of these: a non-empty task id, a previous node for that task,
		// an identity of null or complete-user, and a current user who is not in the task's user
		// list.
		if (StringUtil.isNotEmpty(taskId)) {
			//查找是否有退回的按钮
			NodeTran beforeNodeTran = bpTaskService.getBeforeNodeTask(taskId);
			if (beforeNodeTran != null) {
				beforeNodeTran.getAssigneeID();

				List<String> userIds = bpIdentityService
						.getUserIdsByTaskId(taskId);
				//当前用户不是该任务的候选人时才展示退回按钮
				if ((bpmProDefUserIdentitySetId == null || completeUserBoolean)
						&& !userIds.contains(currentUserId)) {
					String[] backOper = {
							String.valueOf(ProBaseOpera.BackAgainHandle
									.getOrdinal()),
							ProBaseOpera.BackAgainHandle.name(),
							ProBaseOpera.BackAgainHandle.getDescription(),
							ProBaseOpera.BackAgainHandle.name(),
							ProBaseOpera.BackAgainHandle.name() + "();",
							"display: inline-block;" };
					bpmProOperaButtonListBefore.add(backOper);
				}

			}
		}
		return bpmProOperaButtonListBefore;
	}

	/**
	 * 获取运行后视图的操作按钮
	 * 
	 *  
	 * @return List<String[]>
	 */
	@Transactional
	public List<String[]> getBpmProOperaButtonListAfter(String proDefId) {
		// proDefId is not used. Unlike the before-run buttons, the first field here is a literal
		// name rather than an ordinal. The button is labelled 返回 and calls BeforeStep().
		List<String[]> bpmProOperaButtonListAfter = new ArrayList<String[]>();
		String[] beforeStep = { "BeforeStep", "BeforeStep", "返回",
				"BeforeStep", "BeforeStep();", "display: inline-block;" };

		bpmProOperaButtonListAfter.add(beforeStep);
		return bpmProOperaButtonListAfter;
	}

}
