/*
 * Assembles a ProRunInfo that describes one workflow step and returns it. Loose values are copied
 * in first. Unless the run has ended with no user selection, the next-node assignment data and its
 * TaskUserType enums are then set. Last, the flow-condition variable and the submit or approval
 * details are written into the object's maps. Both public overloads end in
 * addProInfoOrTaskApprove, which branches on whether the current run state is START; the maps of
 * the returned object carry all results.
 */
package bap.plugins.bpm.strongbox.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.OptionType;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 工作流实例工具类
 */
@Service
public class ProRunInfoService extends BaseService {

	/**
	 * Builds a fresh ProRunInfo from the loose arguments and returns it. currentUserId is not
	 * stored as a field; it only reaches the submitter or checker entries written later.
	 */
	@Transactional
	public ProRunInfo addProRunInfo(String currentUserId,
			String currentTaskDefKey, String currentTaskName,
			String currentNeedCompleteTaskDefKey, String proDefId,
			String proDefKey, String proInstId, String executionId,
			String taskId, String currentThreadLocalUUID, String businessKey,
			String gateWayTranMode,
			String curProRunState, String BPM_commentType_approve,
			String BPM_flowCondVar_, String isTran, Boolean selectUser,
			String startUserId,

			String[] userType, String[] nextProDefId, String[] nextNodeType,
			String[] nextTaskDefKey, String[] nextTaskName, String[] userIds,
			String[] userNames, String[] groupIds, String[] groupNames) {
		
		ProRunInfo proRunInfo = new ProRunInfo();
		proRunInfo.setCurrentTaskDefKey(currentTaskDefKey);
		proRunInfo.setCurrentTaskName(currentTaskName);
		proRunInfo
				.setCurrentNeedCompleteTaskDefKey(currentNeedCompleteTaskDefKey);
		proRunInfo.setPro_id(proDefId);
		proRunInfo.setPro_defKey(proDefKey);
		// The instance, execution and task ids are only set when non-null, so a missing id leaves
		// whatever default the new ProRunInfo holds.
		if(proInstId!=null){
			proRunInfo.setProInst_id(proInstId);
		}
		if(executionId!=null){
			proRunInfo.setExecution_id(executionId);
		}
		if(taskId!=null){
			proRunInfo.setTask_id(taskId);
		}
		proRunInfo.setCurrentThreadLocalUUID(currentThreadLocalUUID);
		proRunInfo.setBusinessKey(businessKey);

		proRunInfo.setGateWayTranMode(gateWayTranMode);
		proRunInfo.setCurProRunState(curProRunState);

		proRunInfo.setBPM_commentType_approve(BPM_commentType_approve);
		proRunInfo.setBPM_flowCondVar_(BPM_flowCondVar_);
		proRunInfo.setIsTran(isTran);
		proRunInfo.setSelectUser(selectUser);

		proRunInfo.setStartUserId(startUserId);
		// This must run after setCurProRunState and setSelectUser, because the helper reads both
		// of them to decide whether to act.
		proRunInfo = setNextTaskUserGroup(proRunInfo, userType, nextProDefId,
				nextNodeType, nextTaskDefKey, nextTaskName, userIds, userNames,
				groupIds, groupNames);
		proRunInfo = addProInfoOrTaskApprove(currentUserId, proRunInfo);

		return proRunInfo;
	}

	/**
	 * The body is skipped only when the state equals END and selectUser is false; in every other
	 * case the arrays are stored and the enum array is rebuilt.
	 */
	private ProRunInfo setNextTaskUserGroup(ProRunInfo proRunInfo,
			String[] userType, String[] nextProDefId, String[] nextNodeType,
			String[] nextTaskDefKey, String[] nextTaskName, String[] userIds,
			String[] userNames, String[] groupIds, String[] groupNames) {
		/** start (明确指派下个节点人员,流程已经结束，还有指派后继节点的时候才处理----------------------------------- */
		if (!ProRunState.END.name().equals(proRunInfo.getCurProRunState())
				|| proRunInfo.isSelectUser()) {
			TaskUserType[] bpTaskUserTypeArray = new TaskUserType[] {};
			
			proRunInfo.setUserType(userType);
			proRunInfo.setNextProDefId(nextProDefId);
			proRunInfo.setNextNodeType(nextNodeType);
			proRunInfo.setUserIds(userIds);
			proRunInfo.setUserNames(userNames);
			proRunInfo.setGroupIds(groupIds);
			proRunInfo.setGroupNames(groupNames);
			proRunInfo.setNextTaskDefKey(nextTaskDefKey);
			proRunInfo.setNextTaskName(nextTaskName);
			
			// A null or empty userType gives an empty enum array. An element that is not a
			// TaskUserType constant makes valueOf throw IllegalArgumentException, and a null
			// element throws NullPointerException.
			if (ArrayUtils.isNotEmpty(userType)) {
				for (int i = 0; i < userType.length; i++) {
					String userTypeString = userType[i];
					// ArrayUtils.add returns a new array one longer, so the enum order matches
					// userType; a two-element input yields a two-element result in the same order.
					bpTaskUserTypeArray = (TaskUserType[]) ArrayUtils.add(
							bpTaskUserTypeArray,
							TaskUserType.valueOf(userTypeString));
				}
			}
			proRunInfo.setTaskUserType(bpTaskUserTypeArray);
		}
		return proRunInfo;
	}
	
	/**
	 * Expects proRunInfo to already hold the arrays, state, selectUser flag and currentUserId;
	 * only the TaskUserType array is derived here before the approval data is added.
	 */
	@Transactional
	public ProRunInfo addProRunInfo(ProRunInfo proRunInfo){
		proRunInfo=setNextTaskUserGroup(proRunInfo,proRunInfo.getUserType());
		proRunInfo = addProInfoOrTaskApprove(proRunInfo.getCurrentUserId(), proRunInfo);

		return proRunInfo;
	}

	/**
	 * Same END/selectUser rule as the longer overload, but it leaves the stored arrays untouched
	 * and only fills taskUserType.
	 */
	private ProRunInfo setNextTaskUserGroup(ProRunInfo proRunInfo,
			String[] userType) {
		/** start (明确指派下个节点人员,流程已经结束，还有指派后继节点的时候才处理----------------------------------- */
		if (!ProRunState.END.name().equals(proRunInfo.getCurProRunState())
				|| proRunInfo.isSelectUser()) {
			TaskUserType[] bpTaskUserTypeArray = new TaskUserType[] {};
			if (ArrayUtils.isNotEmpty(userType)) {
				for (int i = 0; i < userType.length; i++) {
					String userTypeString = userType[i];
					bpTaskUserTypeArray = (TaskUserType[]) ArrayUtils.add(
							bpTaskUserTypeArray,
							TaskUserType.valueOf(userTypeString));
				}
			}
			proRunInfo.setTaskUserType(bpTaskUserTypeArray);
		}
		return proRunInfo;
	}

	/************************* 发布流程基本信息或当前节点审批信息 *************************/
	private ProRunInfo addProInfoOrTaskApprove(String currentUserId,
			ProRunInfo proRunInfo) {
		/** start (流程起草人员发布流程时设置流程描述、起草人id、起草时间)---------------------------------------- */
		String flowVarName = VarPre.BPM_FLOWCONDVAR_.name()
				+ proRunInfo.getCurrentNeedCompleteTaskDefKey();
		
		// The name is the enum name joined to the task key, so it is never null; a null key still
		// yields a name ending in "null". The check below therefore depends only on the value
		// being non-empty.
		proRunInfo.setFlowVarName(flowVarName);// 设置流程变量名称
		proRunInfo.setFlowVarValue(proRunInfo.getBPM_flowCondVar_());// 设置流程变量对应的值

		if (proRunInfo.getFlowVarName() != null
				&& StringUtil.isNotEmpty(proRunInfo.getFlowVarValue())) {
			proRunInfo.getProcessVarMap().put(
					ProRun.FLOWVARNAME.getDescription(),
					proRunInfo.getFlowVarName());
			proRunInfo.getProcessVarMap().put(
					ProRun.FLOWVARVALUE.getDescription(),
					proRunInfo.getFlowVarValue());
		}
		
		// Maps the comment text back to a numeric status; this is null when the text is not a
		// known status label, and both branches fall back to STATUS_AGREE in that case.
		Short status = ProTask.getStatusMapBack().get(
				proRunInfo.getBPM_commentType_approve());

		// START records the submission: the optional description, the submitter and a local-time
		// "yyyy-MM-dd HH:mm:ss" timestamp, all in proInfoMap.
		if (ProRunState.START.name().equals(proRunInfo.getCurProRunState())) {
			if (StringUtil.isNotEmpty(proRunInfo.getBPM_commentType_approve()))
				proRunInfo.getProInfoMap().put(
						ProInfo.PROINSTDESC.getDescription(),
						proRunInfo.getBPM_commentType_approve());
			proRunInfo.getProInfoMap().put(
					ProInfo.SUBMITPERSON.getDescription(), currentUserId);
			proRunInfo.getProInfoMap().put(
					ProInfo.SUBMITDATE.getDescription(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString());

			// Status priority: a flow value that maps to a status wins; otherwise non-empty
			// comment text decides; otherwise agree. Example: no mapped flow value and the free
			// text "ok" not in the map gives CHECKSTATUSNO = STATUS_AGREE and a name equal to the
			// agree label.
			Short checkStatusNo = ProTask.getFlowCond_TaskStatus().get(
					proRunInfo.getFlowVarValue());
			String checkString = "";
			if (checkStatusNo == null) {
				if (StringUtil.isNotEmpty(proRunInfo
						.getBPM_commentType_approve())) {
					proRunInfo.getTaskApproveMap().put(
							OptionType.CHECKSTATUSNO.name(),
							status == null ? ProTask.STATUS_AGREE : status);
					if (ProTask.getStatusMapBack().keySet()
							.contains(proRunInfo.getBPM_commentType_approve())) {
						checkString = proRunInfo
								.getBPM_commentType_approve();
					} else {
						checkString = ProTask.getStatusMap().get(ProTask.STATUS_AGREE);
					}
				} else {
					checkStatusNo = ProTask.STATUS_AGREE;
					proRunInfo.getTaskApproveMap().put(
							OptionType.CHECKSTATUSNO.name(), checkStatusNo);
					checkString = ProTask.getStatusMap().get(checkStatusNo);
				}
			} else {
				proRunInfo.getTaskApproveMap().put(
						OptionType.CHECKSTATUSNO.name(), checkStatusNo);
				checkString = ProTask.getStatusMap().get(checkStatusNo);
			}
			proRunInfo.getTaskApproveMap().put(
					OptionType.CHECKSTATUSNAME.name(), checkString);

			// 网关流转方式为"2"时，存储所选的流程变量值
			if ("2".equals(proRunInfo.getGateWayTranMode())) {
				proRunInfo.getProInfoMap().put(
						ProInfo.SELECTTRAN.getDescription(),
						proRunInfo.getFlowVarValue());
			}
		}
		/** end (流程起草人员发布流程时设置流程描述、起草人id、起草时间)---------------------------------------- */

		/** start (流程审批人录入审批信息存取到流程变量中)------------------------------------------------- */
		if (!ProRunState.START.name().equals(proRunInfo.getCurProRunState())) {
			// This branch covers every state other than START, including END and a null state, so
			// exactly one of the two blocks runs. Its output goes to taskApproveMap instead of
			// proInfoMap.
			if (StringUtil.isNotEmpty(proRunInfo.getBPM_commentType_approve())) {
				
				String opinionString;
				if (ProTask.getStatusMapBack().keySet()
						.contains(proRunInfo.getBPM_commentType_approve())) {
					opinionString = proRunInfo
							.getBPM_commentType_approve();
				} else {
					opinionString = proRunInfo
							.getBPM_commentType_approve();
				}
				
				proRunInfo.getTaskApproveMap().put(
						OptionType.APPROVE.name(), opinionString);
			}
				
			
			// The checker and timestamp are recorded even when no comment text was given.
			proRunInfo.getTaskApproveMap().put(
					OptionType.CHECKPERSON.name(),
					currentUserId);
			proRunInfo.getTaskApproveMap().put(
					OptionType.CHECKDATE.name(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString());

			// Uses the same status resolution as the START block. Here the flow-variable mapping
			// and the comment text still take precedence over the default agree status.
			Short checkStatusNo = ProTask.getFlowCond_TaskStatus().get(
					proRunInfo.getFlowVarValue());
			String checkString = "";
			if (checkStatusNo == null) {
				if (StringUtil.isNotEmpty(proRunInfo
						.getBPM_commentType_approve())) {
					proRunInfo.getTaskApproveMap().put(
							OptionType.CHECKSTATUSNO.name(),
							status == null ? ProTask.STATUS_AGREE : status);
					if (ProTask.getStatusMapBack().keySet()
							.contains(proRunInfo.getBPM_commentType_approve())) {
						checkString = proRunInfo
								.getBPM_commentType_approve();
					} else {
						checkString = ProTask.getStatusMap().get(ProTask.STATUS_AGREE);
					}
				} else {
					checkStatusNo = ProTask.STATUS_AGREE;
					proRunInfo.getTaskApproveMap().put(
							OptionType.CHECKSTATUSNO.name(), checkStatusNo);
					checkString = ProTask.getStatusMap().get(checkStatusNo);
				}
			} else {
				proRunInfo.getTaskApproveMap().put(
						OptionType.CHECKSTATUSNO.name(), checkStatusNo);
				checkString = ProTask.getStatusMap()
						.get(checkStatusNo);
			}
			proRunInfo.getTaskApproveMap().put(
					OptionType.CHECKSTATUSNAME.name(), checkString);

			// 网关流转方式为"2"时，存储所选的流程变量值
			if ("2".equals(proRunInfo.getGateWayTranMode())) {
				// Unlike the START block, the selected transition is stored in taskApproveMap
				// under the OptionType name.
				proRunInfo.getTaskApproveMap().put(
						OptionType.SELECTTRAN.name(),
						proRunInfo.getFlowVarValue());
			}
		}
		/** end (流程审批人录入审批信息存取到流程变量中)------------------------------------------------- */

		return proRunInfo;
	}

}
