/*
 * Answers questions about the activities (nodes) of Activiti processes, using both history data
 * and the parsed process-definition structure. History lookups all start from
 * getHisActivityInstQuery, which hands out a fresh query that each method narrows and runs itself.
 * Tasks are fetched through BPTaskService, and node names and definition entities come from
 * BPDefinitionService's per-node-type maps, so a node key can be turned into a display name or a
 * runtime ActivityImpl.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程 Activity服务类
 * 
 * 支持成员:
 * 1、流程Activity相关操作
 */
@Service
public class BPActivityServiceImpl extends BaseService implements
		BPActivityService {

	@Autowired
	private HistoryService historyService;

	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Override
	@Transactional
	public HistoricActivityInstanceQuery getHisActivityInstQuery() {
		// Each call builds a new, unfiltered query. The transaction on this method ends when it
		// returns, so a caller's later list() or count() runs under whatever transaction that
		// caller has.
		HistoricActivityInstanceQuery historicActivityInstanceQuery = historyService
				.createHistoricActivityInstanceQuery();
		return historicActivityInstanceQuery;
	}

	@Override
	@Transactional
	public HistoricActivityInstance getHisActivityInstance(
			String hisActivityInstId) {
		// singleResult gives null when no historic activity has this id.
		HistoricActivityInstance historicActivityInstance = getHisActivityInstQuery()
				.activityInstanceId(hisActivityInstId).singleResult();
		return historicActivityInstance;
	}

	@Override
	@Transactional
	public List<HistoricActivityInstance> getHisActivityInstances(
			String proInstId) {
		// Ascending start time lists the activities in the order the instance entered them.
		List<HistoricActivityInstance> historicActivityInstances = getHisActivityInstQuery()
				.processInstanceId(proInstId)
				.orderByHistoricActivityInstanceStartTime().asc().list();
		return historicActivityInstances;
	}

	@Override
	@Transactional
	public String findProInstActivityName(ProcessInstance proInst) {
		// unfinished() keeps activities with no end time, and the descending sort puts the most
		// recently started one at index 0. With parallel branches only that newest name is
		// returned; with no running activity the result is null.
		List<HistoricActivityInstance> hisActList = getHisActivityInstQuery()
				.processInstanceId(proInst.getProcessInstanceId()).unfinished()
				.orderByHistoricActivityInstanceStartTime().desc().list();
		return hisActList.isEmpty() ? null : hisActList.get(0).getActivityName();
	}

	@Override
	@Transactional
	public List<String> findProInstActivityNameList(ProcessInstance proInst) {
		// No sort is applied, so the names come in the engine's default order. Each running
		// parallel branch adds its own name, and a name can appear more than once.
		List<HistoricActivityInstance> hisActList = getHisActivityInstQuery()
				.processInstanceId(proInst.getProcessInstanceId()).unfinished()
				.list();

		List<String> historicActivityInstanceNames = new ArrayList<String>();
		for (HistoricActivityInstance historicActivityInstance : hisActList) {
			historicActivityInstanceNames.add(historicActivityInstance
					.getActivityName());
		}
		return historicActivityInstanceNames;
	}

	@Override
	@Transactional
	public HistoricActivityInstance getHisActivityInst(String taskId) {
		Task task = bpTaskService.getTask(taskId);
		// All four task attributes are matched, and the newest instance is taken because a node
		// revisited through a loop leaves one historic activity per visit for the same activity
		// id.
		List<HistoricActivityInstance> hisActList = getHisActivityInstQuery()
				.processDefinitionId(task.getProcessDefinitionId())
				.processInstanceId(task.getProcessInstanceId())
				.executionId(task.getExecutionId())
				.activityId(task.getTaskDefinitionKey())
				.orderByHistoricActivityInstanceStartTime().desc().list();
		return hisActList.isEmpty() ? null : hisActList.get(0);
	}

	@Override
	@Transactional
	public ActivityImpl getMultiInstanceActivityImpl(
			ActivityImpl activityImpl) {

		if (activityImpl == null) {
			return null;
		}
		// Only an activity carrying the "multiInstance" property counts as the multi-instance
		// root; any non-null value ends the search.
		String multiInstanceType = (String) activityImpl
				.getProperty("multiInstance");

		if (multiInstanceType != null) {
			return activityImpl;
		}

		// Walks up the parent chain one level per call. For example, a user task inside a
		// multi-instance subprocess has no property itself, so the subprocess is returned; a node
		// with no multi-instance ancestor yields null.
		ActivityImpl parentActivity = activityImpl.getParentActivity();
		if (parentActivity != null) {
			return getMultiInstanceActivityImpl(parentActivity);
		} else {
			return null;
		}
	}

	@Override
	@Transactional
	public String getActNameByProDefIdActId(String proDefId, String actId) {
		String taskName = "";

		// Node types are tried in enum declaration order, and the first one whose map holds a
		// non-empty name for actId wins.
		for (NodeType nodeType : NodeType.values()) {
			taskName = bpDefinitionService.getNodeMapByProDefId(proDefId,
					nodeType).get(actId);
			if (!StringUtil.isEmpty(taskName)) {
				break;
			}
		}
		// If no type matches, this is whatever the last type's map returned (null or empty), not
		// the initial empty string.
		return taskName;
	}

	@Override
	@Transactional
	public ActivityImpl getActivityImpl(String proDefId, String taskDefKey) {
		ProcessDefinitionEntity proDefEntity = bpDefinitionService
				.getProDefEntityByProDefId(proDefId);

		// A key found among the END nodes is resolved by structure rather than by id.
		String taskName = bpDefinitionService.getNodeMapByProDefId(proDefId,
				NodeType.END).get(taskDefKey);
		if (taskName != null) {
			// Returns the first top-level activity with no outgoing transitions. When the
			// definition has several such activities, this need not be the one keyed by
			// taskDefKey.
			for (ActivityImpl activityImpl : proDefEntity.getActivities()) {
				List<PvmTransition> pvmTransitionList = activityImpl
						.getOutgoingTransitions();
				if (pvmTransitionList.isEmpty()) {
					return activityImpl;
				}
			}
		}

		// Used for non-end keys, and also for an end key when no activity without outgoing
		// transitions was found.
		ActivityImpl activityImpl = proDefEntity.findActivity(taskDefKey);
		return activityImpl;
	}

}
