/*
 * Exposes process start and task completion as a Spring service by passing each call straight to
 * the strongbox BPMServiceImpl, which does all the work. The overloads cover three ways of
 * supplying run data: a ProRunInfo object, a ProRunInfo with a process-variable map, or a long
 * list of separate strings and parallel arrays.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPMService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;

import java.util.HashMap;

import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPMServiceImpl extends BaseService implements BPMService {

	/**
	 * Written with its full package name because the delegate has the same simple class name as
	 * this class.
	 */
	@Autowired
	private bap.plugins.bpm.strongbox.base.service.impl.BPMServiceImpl bpmServiceImpl;

	@Override
	public ProcessInstance startFlowById(String entityId,
			ProRunInfo bpmProRunInfo) {
		// Returns whatever the delegate returns; no checks or defaults are added here.
		return bpmServiceImpl.startFlowById(entityId, bpmProRunInfo);
	}

	@Override
	public ProcessInstance startFlowById(String entityId,
			String currentUserId, ProRunInfo bpmProRunInfo,
			HashMap<String, Object> processVarMap, String jumpNextTask) {
		// processVarMap and jumpNextTask are passed through unchanged for the delegate to
		// interpret.
		return bpmServiceImpl.startFlowById(entityId, currentUserId,
				bpmProRunInfo, processVarMap, jumpNextTask);
	}

	@Override
	public ProcessInstance startFlowById(String entityId,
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
			String[] userNames, String[] groupIds, String[] groupNames) {
		// The delegate receives currentUserId after the three business-entity fields, not in
		// second place as in this method's own parameters. Reordering either list therefore
		// changes which value lands in which slot.
		return bpmServiceImpl.startFlowById(entityId, bizEntityTitle,
				busEntityFieldNameCode, busEntityFieldValueCode,
				currentUserId, currentTaskDefKey, currentTaskName,
				currentNeedCompleteTaskDefKey, pro_id, pro_defKey, proInst_id,
				execution_id, task_id, currentThreadLocalUUID, businessKey,
				gateWayTranMode, curProRunState, BPM_commentType_approve,
				BPM_flowCondVar_, isTran, selectUser, startUserId, userType,
				nextProDefId, nextNodeType, nextTaskDefKey, nextTaskName,
				userIds, userNames, groupIds, groupNames);
	}

	@Override
	public void completeTask(String entityId, String currentUserId,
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
			String[] userNames, String[] groupIds, String[] groupNames) {
		// Unlike the start overload above, arguments are passed in exactly this method's parameter
		// order. The parallel arrays such as nextTaskDefKey and userIds go through untouched.
		bpmServiceImpl.completeTask(entityId, currentUserId, bizEntityTitle,
				busEntityFieldNameCode, busEntityFieldValueCode,
				currentTaskDefKey, currentTaskName,
				currentNeedCompleteTaskDefKey, pro_id, pro_defKey, proInst_id,
				execution_id, task_id, currentThreadLocalUUID, businessKey,
				gateWayTranMode, curProRunState, BPM_commentType_approve,
				BPM_flowCondVar_, isTran, selectUser, startUserId, userType,
				nextProDefId, nextNodeType, nextTaskDefKey, nextTaskName,
				userIds, userNames, groupIds, groupNames);
	}

	@Override
	public void completeTask(String businessKey, String entityId,
			String proDefId, String taskId, String currentUserId,
			ProRunInfo bpmProRunInfo, HashMap<String, Object> processVarMap) {
		// Forwards business key, entity, definition and task ids with the run info and variables,
		// unchanged and in the same order.
		bpmServiceImpl.completeTask(businessKey, entityId, proDefId, taskId,
				currentUserId, bpmProRunInfo, processVarMap);
	}

	@Override
	public void completeTask(ProRunInfo bpmProRunInfo, String currentUserId) {
		// The shortest completion form: all run data comes from the ProRunInfo apart from the
		// acting user.
		bpmServiceImpl.completeTask(bpmProRunInfo, currentUserId);
	}

}
