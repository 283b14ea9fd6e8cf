/*
 * Contract for starting process instances and completing their tasks, offered as overloads of
 * varying size. One start form and one complete form take a ProRunInfo bundle. The longest start
 * and complete forms instead take every value as its own parameter, with an identical parameter
 * list, and differ only in that starting returns the new ProcessInstance while completing returns
 * nothing.
 */
package bap.plugins.bpm.core.service;

import bap.plugins.bpm.prorun.domain.ProRunInfo;

import java.util.HashMap;

import org.activiti.engine.runtime.ProcessInstance;

/**
 * 
 * @action	流程启动与任务办理接口（由 core.service.impl.BPMServiceImpl 实现）
 */
public interface BPMService {

	/**
	 * Minimal start: only the entity id and a ProRunInfo, with no acting user, variables or jump
	 * target.
	 */
	ProcessInstance startFlowById(String entityId,
			ProRunInfo bpmProRunInfo);

	/**
	 * Start variant that also takes the acting user, extra process variables and a jumpNextTask
	 * value.
	 */
	ProcessInstance startFlowById(String entityId,
			String currentUserId, ProRunInfo bpmProRunInfo,
			HashMap<String, Object> processVarMap, String jumpNextTask);

	ProcessInstance startFlowById(String entityId,
			String currentUserId, String bizEntityTitle,
			String busEntityFieldNameCode, String busEntityFieldValueCode,
			String currentTaskDefKey, String currentTaskName,
			String currentNeedCompleteTaskDefKey, String pro_id,
			String pro_defKey, String proInst_id, String execution_id,
			String task_id, String currentThreadLocalUUID, String businessKey,
			String gateWayTranMode, String curProRunState,
			String BPM_commentType_approve, String BPM_flowCondVar_,
			String isTran, Boolean selectUser, String startUserId,
			String[] userType, String[] nextProDefId, String[] nextNodeType,
			String[] nextTaskDefKey, String[] nextTaskName, String[] userIds,
			String[] userNames, String[] groupIds, String[] groupNames);

	void completeTask(String entityId, String currentUserId,
			String bizEntityTitle, String busEntityFieldNameCode,
			String busEntityFieldValueCode, String currentTaskDefKey,
			String currentTaskName, String currentNeedCompleteTaskDefKey,
			String pro_id, String pro_defKey, String proInst_id,
			String execution_id, String task_id, String currentThreadLocalUUID,
			String businessKey, String gateWayTranMode, String curProRunState,
			String BPM_commentType_approve, String BPM_flowCondVar_,
			String isTran, Boolean selectUser, String startUserId,
			String[] userType, String[] nextProDefId, String[] nextNodeType,
			String[] nextTaskDefKey, String[] nextTaskName, String[] userIds,
			String[] userNames, String[] groupIds, String[] groupNames);

	/**
	 * Completion addressed by business key, entity id, definition id and task id, with a
	 * ProRunInfo and extra process variables.
	 */
	void completeTask(String businessKey, String entityId,
			String proDefId, String taskId, String currentUserId,
			ProRunInfo bpmProRunInfo, HashMap<String, Object> processVarMap);

	/**
	 * Shortest completion form, taking only a ProRunInfo and the acting user.
	 */
	void completeTask(ProRunInfo bpmProRunInfo, String currentUserId);

}
