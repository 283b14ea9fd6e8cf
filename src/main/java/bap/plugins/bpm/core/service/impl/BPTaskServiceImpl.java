/*
 * Spring service over the Activiti TaskService, HistoryService and RuntimeService. It builds
 * running and historic task queries, manages assignees, candidates, comments and delegation, and
 * completes tasks, either along the process model or to a chosen node. Every running-task query
 * starts from getTaskQuery and every historic one from getHisTaskInstQuery, so their newest-first
 * ordering is what the first() helper relies on when it picks one task. Normal completion and jump
 * completion both synchronize on the same ActivityImpl taken from the deployed definition, because
 * a jump briefly rewires that node's outgoing transitions. Reject chains findPreHisTaskInst,
 * completeWithDest and rejecttoPreTaskSetAssignee, in that order.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.NodeTranUser;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prorun.domain.enums.OptionType;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.plugins.bpm.strongbox.base.service.handler.BPMProDefHandlerService;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.history.NativeHistoricTaskInstanceQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.DelegationState;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.IdentityLinkType;
import org.activiti.engine.task.NativeTaskQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程 任务服务类
 * 
 * 支持成员:
 * 1、任务查询：运行中任务、待办任务、历史任务（已办、办结）及原生SQL分页查询
 * 2、任务办理人：签收、设置办理人/归属人/候选人/候选组、委派与被委派人完成
 * 3、审批意见：添加、查询、删除
 * 4、完成任务：普通完成、跳转到指定节点完成、退回到前一环节
 * 5、流程节点：前环节任务、后环节任务、任务名称、可跳转节点
 */
@Service
public class BPTaskServiceImpl extends BaseService implements BPTaskService {

	/**
	 * 节点属性：节点类型
	 */
	private static final String PROPERTY_TYPE = "type";

	/**
	 * 节点属性：节点名称
	 */
	private static final String PROPERTY_NAME = "name";

	/**
	 * 节点属性：默认流出连线
	 */
	private static final String PROPERTY_DEFAULT = "default";

	/**
	 * 节点属性：多实例类型
	 */
	private static final String PROPERTY_MULTIINSTANCE = "multiInstance";

	/**
	 * Engine service for running tasks. Completion, claiming, identity links, variables and
	 * comments all go through it.
	 */
	@Autowired
	private TaskService taskService;

	/**
	 * Source of every historic task query. It is also where completed tasks are looked up after
	 * they leave the runtime tables.
	 */
	@Autowired
	private HistoryService historyService;

	/**
	 * Used only to suspend and activate whole process instances.
	 */
	@Autowired
	private RuntimeService runtimeService;

	/**
	 * Gives access to the deployed ProcessDefinitionEntity, whose ActivityImpl graph is read for
	 * node names and predecessors. completeWithDest also modifies that graph temporarily, and both
	 * completion paths lock on its nodes.
	 */
	@Autowired
	private RepositoryServiceImpl repositoryServiceImpl;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Autowired
	private BPIdentityService bpIdentityService;

	@Autowired
	private BPMBaseService bpmBaseService;

	/**
	 * Handles the following-node lookups in getAfterNodeTask and getAfterNodeTaskUser. This class
	 * only supplies the task's definition ID and node key.
	 */
	@Autowired
	private BPMProDefHandlerService bpmProDefHandlerService;

	/*******************************************************************
	 * 获取查询的TaskQuery
	 *******************************************************************/

	/**
	 * 运行中任务的查询，按创建时间降序
	 */
	@Override
	@Transactional
	public TaskQuery getTaskQuery() {
		// The descending create-time order makes first() on any list built from this query return
		// the most recently created task.
		TaskQuery taskQuery = taskService.createTaskQuery()
				.orderByTaskCreateTime().desc();
		return taskQuery;
	}

	/**
	 * 用户参与（办理人、归属人、相关人）的运行中任务的查询
	 */
	@Override
	@Transactional
	public TaskQuery getTaskQuery(String userId) {
		// A null or blank user ID throws here, before any query is built.
		checkUserId(userId);
		// taskInvolvedUser matches tasks where the user is assignee, owner or any other identity
		// link.
		TaskQuery taskQuery = getTaskQuery().taskInvolvedUser(userId);
		return taskQuery;
	}

	/**
	 * 待办（未挂起）任务的查询
	 */
	@Override
	@Transactional
	public TaskQuery getWaitForHandlerTaskQuery() {
		// active() drops suspended tasks, so tasks of a suspended process instance disappear from
		// the to-do list until active(taskId) resumes it.
		TaskQuery taskQuery = getTaskQuery().active();
		return taskQuery;
	}

	/**
	 * 用户的待办任务（办理人或候选人、候选组）的查询
	 */
	@Override
	@Transactional
	public TaskQuery getWaitForHandlerTaskQuery(String userId) {
		checkUserId(userId);
		// taskCandidateOrAssigned matches tasks assigned to the user as well as unassigned ones
		// where the user is a candidate directly or through a candidate group.
		TaskQuery taskQuery = getWaitForHandlerTaskQuery()
				.taskCandidateOrAssigned(userId);
		return taskQuery;
	}

	/**
	 * 运行中任务的原生SQL查询
	 */
	@Override
	@Transactional
	public NativeTaskQuery getNativeTaskQuery() {
		NativeTaskQuery nativeTaskQuery = taskService.createNativeTaskQuery();
		return nativeTaskQuery;
	}

	/**
	 * 原生SQL（select count语句）查询运行中任务的数量
	 */
	@Override
	@Transactional
	public Long getNativeTaskQuerySize(String sql) {
		// The SQL must be a count statement, because count() reads a single number from its
		// result.
		Long count = getNativeTaskQuery().sql(sql).count();
		return count;
	}

	/**
	 * 原生SQL查询运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getNativeTaskQuery(String sql) {
		List<Task> tasks = getNativeTaskQuery().sql(sql).list();
		return tasks;
	}

	/**
	 * 原生SQL分页查询运行中任务，页码从1开始
	 */
	@Override
	@Transactional
	public List<Task> getNativeTaskQuery(String sql, Integer pageNumber,
			Integer numPerPage) {
		// Pages start at 1. For example, page 3 with 10 per page gives offset (3 - 1) * 10 = 20.
		// Both Integer arguments are unboxed here, so neither may be null.
		List<Task> tasks = getNativeTaskQuery().sql(sql).listPage(
				(pageNumber - 1) * numPerPage, numPerPage);
		return tasks;
	}

	/**
	 * 历史任务的查询，按开始时间降序
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getHisTaskInstQuery() {
		// Tasks with the same create time are ordered by ID descending, which keeps the order
		// stable across pages.
		HistoricTaskInstanceQuery historicTaskInstanceQuery = historyService
				.createHistoricTaskInstanceQuery()
				.orderByTaskCreateTime().desc()
				.orderByTaskId().desc();
		return historicTaskInstanceQuery;
	}

	/**
	 * 用户参与（办理人、归属人、相关人）的历史任务的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getHisTaskInstQuery(String userId) {
		// Starts from a fresh, ordered historic query, then restricts it to the user through the
		// overload below.
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery(
				getHisTaskInstQuery(), userId);
		return historicTaskInstanceQuery;
	}

	/**
	 * 在给定的历史任务查询上限定用户参与的任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getHisTaskInstQuery(
			HistoricTaskInstanceQuery query, String userId) {
		checkUserId(userId);
		// Narrows the caller's query rather than building a new one, so the completed, finished
		// and combined variants can all share this user filter.
		HistoricTaskInstanceQuery historicTaskInstanceQuery = query
				.taskInvolvedUser(userId);
		return historicTaskInstanceQuery;
	}

	/**
	 * 根据任务ID获取历史任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstance getHisTaskInst(String taskId) {
		// The lookup is by ID alone and has no ordering. A missing ID gives null.
		HistoricTaskInstance historicTaskInstance = historyService
				.createHistoricTaskInstanceQuery().taskId(taskId)
				.singleResult();
		return historicTaskInstance;
	}

	/**
	 * 已办任务（任务已完成、流程未结束）的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getCompletedTaskQuery() {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery()
				.finished().processUnfinished();
		return historicTaskInstanceQuery;
	}

	/**
	 * 用户的已办任务的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getCompletedTaskQuery(String userId) {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery(
				getCompletedTaskQuery(), userId);
		return historicTaskInstanceQuery;
	}

	/**
	 * 办结任务（任务已完成、流程已结束）的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getFinishTaskQuery() {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery()
				.finished().processFinished();
		return historicTaskInstanceQuery;
	}

	/**
	 * 用户的办结任务的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getFinishTaskQuery(String userId) {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery(
				getFinishTaskQuery(), userId);
		return historicTaskInstanceQuery;
	}

	/**
	 * 已办或办结任务（任务已完成）的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getCompletedOrFinishTaskQuery() {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery()
				.finished();
		return historicTaskInstanceQuery;
	}

	/**
	 * 用户的已办或办结任务的查询
	 */
	@Override
	@Transactional
	public HistoricTaskInstanceQuery getCompletedOrFinishTaskQuery(
			String userId) {
		HistoricTaskInstanceQuery historicTaskInstanceQuery = getHisTaskInstQuery(
				getCompletedOrFinishTaskQuery(), userId);
		return historicTaskInstanceQuery;
	}

	/**
	 * 历史任务的原生SQL查询
	 */
	@Override
	@Transactional
	public NativeHistoricTaskInstanceQuery getNativeHisTaskInstQuery() {
		NativeHistoricTaskInstanceQuery nativeHistoricTaskInstanceQuery = historyService
				.createNativeHistoricTaskInstanceQuery();
		return nativeHistoricTaskInstanceQuery;
	}

	/**
	 * 原生SQL（select count语句）查询历史任务的数量
	 */
	@Override
	@Transactional
	public Long getNativeHisTaskInstQuerySize(String sql) {
		Long count = getNativeHisTaskInstQuery().sql(sql).count();
		return count;
	}

	/**
	 * 原生SQL查询历史任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getNativeHisTaskInstQuery(String sql) {
		List<HistoricTaskInstance> historicTaskInstances = getNativeHisTaskInstQuery()
				.sql(sql).list();
		return historicTaskInstances;
	}

	/**
	 * 原生SQL分页查询历史任务，页码从1开始
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getNativeHisTaskInstQuery(String sql,
			Integer pageNumber, Integer numPerPage) {
		List<HistoricTaskInstance> historicTaskInstances = getNativeHisTaskInstQuery()
				.sql(sql).listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/*******************************************************************
	 * 任务办理人
	 *******************************************************************/

	/**
	 * 激活任务所在的流程实例
	 */
	@Override
	@Transactional
	public void active(String taskId) {
		// The task must still be running. The whole process instance is activated, not just this
		// task.
		Task task = getRequiredTask(taskId);
		runtimeService.activateProcessInstanceById(task.getProcessInstanceId());
	}

	/**
	 * 用户签收任务
	 */
	@Override
	@Transactional
	public void claim(String taskId, String userId) {
		// Claiming makes userId the assignee, which the user's to-do query then matches.
		taskService.claim(taskId, userId);
	}

	/**
	 * 当前用户签收任务
	 */
	@Override
	@Transactional
	public void claim(String taskId) {
		// The user ID comes from BPMBaseService, so this overload depends on whatever that service
		// treats as the current user.
		claim(taskId, bpmBaseService.getCurrentUserId());
	}

	/**
	 * 设置任务办理人
	 */
	@Override
	@Transactional
	public void taskSetAssignee(String taskId, String userId) {
		taskService.setAssignee(taskId, userId);
	}

	/**
	 * 设置任务归属人
	 */
	@Override
	@Transactional
	public void taskSetOwner(String taskId, String userId) {
		taskService.setOwner(taskId, userId);
	}

	/**
	 * 设置当前用户为任务办理人
	 */
	@Override
	@Transactional
	public void taskSetAssignee(String taskId) {
		// Delegates to the two-argument overload with the user ID taken from BPMBaseService.
		taskSetAssignee(taskId, bpmBaseService.getCurrentUserId());
	}

	/**
	 * 添加任务候选组
	 */
	@Override
	@Transactional
	public void taskSetCandidateGroup(String taskId, String groupId) {
		taskService.addCandidateGroup(taskId, groupId);
	}

	/**
	 * 添加任务候选人
	 */
	@Override
	@Transactional
	public void taskSetCandidateUser(String taskId, String userId) {
		taskService.addCandidateUser(taskId, userId);
	}

	/**
	 * 添加当前用户为任务候选人
	 */
	@Override
	@Transactional
	public void taskSetCandidateUser(String taskId) {
		taskSetCandidateUser(taskId, bpmBaseService.getCurrentUserId());
	}

	/**
	 * 审核状态（是否同意）的变量名，审批时与审批意见一同存为流程变量
	 */
	@Override
	@Transactional
	public String getAgreeVar(String proDefId) {
		return OptionType.CHECKSTATUSNO.name();
	}

	/**
	 * 审批意见的变量名，审批时与审核状态一同存为流程变量
	 */
	@Override
	@Transactional
	public String getApproveVar(String proDefId) {
		return OptionType.APPROVE.name();
	}

	/**
	 * 获取任务（运行中或已完成）的任务定义KEY
	 */
	@Override
	@Transactional
	public String getBPModelTaskDefKey(String taskId) {
		TaskInfo taskInfo = getTaskInfo(taskId);
		// Uses getTaskInfo, so the task definition key is found even after the task has completed
		// and exists only in history. An unknown or empty ID gives null.
		return taskInfo == null ? null : taskInfo.getTaskDefinitionKey();
	}

	/*******************************************************************
	 * 审批意见
	 *******************************************************************/

	/**
	 * 添加审批信息，Map的键为意见类型（OptionType），值为意见内容
	 */
	@Override
	@Transactional
	public void addComment(String taskId, String proInstId,
			Map<String, Object> comment) {
		// A null map adds nothing. Otherwise each entry becomes a separate comment whose type is
		// the key.
		if (comment == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : comment.entrySet()) {
			// Values pass through String.valueOf. For example, {APPROVE: "ok", CHECKSTATUSNO: 1}
			// stores two comments, "ok" and "1", and a null value is stored as the text "null".
			taskService.addComment(taskId, proInstId, entry.getKey(),
					String.valueOf(entry.getValue()));
		}
	}

	/**
	 * 添加审批信息，流程实例取任务所在的流程实例
	 */
	@Override
	@Transactional
	public void addComment(String taskId, Map<String, Object> comment) {
		// The task must be running, since its process instance ID is read from the live task.
		Task task = getRequiredTask(taskId);
		addComment(taskId, task.getProcessInstanceId(), comment);
	}

	/**
	 * 添加指定类型的意见
	 */
	@Override
	@Transactional
	public void addComment(String taskId, String proInstId, String type,
			String message) {
		taskService.addComment(taskId, proInstId, type, message);
	}

	/**
	 * 添加意见（默认类型comment）
	 */
	@Override
	@Transactional
	public void addComment(String taskId, String proInstId, String message) {
		taskService.addComment(taskId, proInstId, message);
	}

	/**
	 * 根据意见ID获取意见
	 */
	@Override
	@Transactional
	public Comment getComment(String commentId) {
		Comment comment = taskService.getComment(commentId);
		return comment;
	}

	/**
	 * 删除任务或流程实例的全部意见
	 */
	@Override
	@Transactional
	public void deleteComments(String taskId, String proInstId) {
		taskService.deleteComments(taskId, proInstId);
	}

	/**
	 * 根据意见ID删除意见
	 */
	@Override
	@Transactional
	public void deleteComment(String commentId) {
		taskService.deleteComment(commentId);
	}

	/**
	 * 获取任务的意见
	 */
	@Override
	@Transactional
	public List<Comment> getTaskComments(String taskId) {
		List<Comment> comments = taskService.getTaskComments(taskId);
		return comments;
	}

	/**
	 * 获取任务的指定类型意见，按时间降序
	 */
	@Override
	@Transactional
	public List<Comment> getTaskComments(String taskId, String type) {
		List<Comment> comments = taskService.getTaskComments(taskId, type);
		return comments;
	}

	/**
	 * 获取指定类型的全部意见
	 */
	@Override
	@Transactional
	public List<Comment> getCommentsByType(String type) {
		List<Comment> comments = taskService.getCommentsByType(type);
		return comments;
	}

	/**
	 * 获取流程实例的意见
	 */
	@Override
	@Transactional
	public List<Comment> getProInstComments(String proInstId) {
		List<Comment> comments = taskService
				.getProcessInstanceComments(proInstId);
		return comments;
	}

	/*******************************************************************
	 * 完成任务
	 *******************************************************************/

	/**
	 * 完成任务并设置流程变量；被委派的任务由被委派人完成时交回归属人
	 */
	@Override
	@Transactional
	public void completeTask(String taskId, Map<String, Object> flowVars) {
		// getRequiredTask throws if the task is gone. A task in PENDING delegation is resolved,
		// which hands it back to its owner, instead of completed, so the process does not move on
		// in that case.
		if (getRequiredTask(taskId).getDelegationState() == DelegationState.PENDING) {
			resolveTask(taskId, flowVars);
			return;
		}
		// Normal completion runs under the node lock so that it cannot overlap a jump that is
		// rewiring the same node.
		completeWithActivityLock(taskId, flowVars);
	}

	/**
	 * 添加意见后完成任务
	 */
	@Override
	@Transactional
	public void completeTask(String taskId, String comment,
			Map<String, Object> flowVars) {
		// The comment is added first because addTaskComment needs the task to still be running.
		// After completion it would throw.
		addTaskComment(taskId, comment);
		completeTask(taskId, flowVars);
	}

	/**
	 * 完成任务
	 */
	@Override
	@Transactional
	public void completeTask(String taskId) {
		// Goes straight to the locked completion without the delegation check that the
		// two-argument overload makes.
		completeWithActivityLock(taskId, null);
	}

	/**
	 * 完成任务并流转到指定节点：临时把当前节点的流出连线改为指向目标节点，完成后恢复
	 */
	@Override
	@Transactional
	public void completeWithDest(String taskId, Map<String, Object> flowVars,
			String taskDefKey) {
		Task task = getRequiredTask(taskId);
		// The definition entity belongs to the deployment cache, so the transition changes made
		// below are seen by every thread that reads this definition until they are restored.
		ProcessDefinitionEntity proDefEntity = getProDefEntity(task
				.getProcessDefinitionId());
		ActivityImpl curActivity = proDefEntity.findActivity(task
				.getTaskDefinitionKey());
		ActivityImpl destActivity = proDefEntity.findActivity(taskDefKey);
		// Fails before anything is changed if either the task's own node or the target node is not
		// in the definition. The message names whichever key was missing.
		if (curActivity == null || destActivity == null) {
			throw new RuntimeException("流程定义" + task.getProcessDefinitionId()
					+ "中找不到节点" + (curActivity == null ? task
							.getTaskDefinitionKey() : taskDefKey) + "!");
		}
		// Locks the node whose transitions are about to change. completeWithActivityLock locks the
		// same node, so ordinary completions from it wait until the original transitions are back.
		// The lock only excludes callers inside this JVM.
		synchronized (curActivity) {
			// A copy is taken because the clear() below empties the live list that the engine
			// reads.
			List<PvmTransition> oriTransitions = new ArrayList<PvmTransition>(
					curActivity.getOutgoingTransitions());
			Object defaultTransition = curActivity.getProperty(PROPERTY_DEFAULT);
			// With the outgoing list cleared, the temporary transition created next is the only
			// way out of this node.
			curActivity.getOutgoingTransitions().clear();
			// 临时连线没有ID，暂时去掉默认连线，以免按默认连线ID比较时出错
			curActivity.setProperty(PROPERTY_DEFAULT, null);
			// createOutgoingTransition adds the new transition to this node's outgoing list, and
			// setDestination also registers it on the target's incoming list, which is why the
			// finally block removes it from there.
			TransitionImpl destTransition = curActivity.createOutgoingTransition();
			destTransition.setDestination(destActivity);
			try {
				// Completion goes through completeTask, so a task in PENDING delegation is only
				// resolved and does not move. The nested lock in completeWithActivityLock is on
				// the same object, and Java monitors are re-entrant, so it does not block.
				completeTask(taskId, flowVars);
			} finally {
				destActivity.getIncomingTransitions().remove(destTransition);
				curActivity.getOutgoingTransitions().clear();
				curActivity.getOutgoingTransitions().addAll(oriTransitions);
				curActivity.setProperty(PROPERTY_DEFAULT, defaultTransition);
			}
		}
	}

	/**
	 * 完成任务并流转到指定节点
	 */
	@Override
	@Transactional
	public void completeWithDest(String taskId, String taskDefKey) {
		// The cast selects the Map overload, because a bare null would fit both (String, Map,
		// String) and (String, String, String).
		completeWithDest(taskId, (Map<String, Object>) null, taskDefKey);
	}

	/**
	 * 添加意见后完成任务并流转到指定节点
	 */
	@Override
	@Transactional
	public void completeWithDest(String taskId, String comment,
			Map<String, Object> flowVars, String taskDefKey) {
		addTaskComment(taskId, comment);
		// As with completeTask, the comment is added while the task is still running, before the
		// jump completes it.
		completeWithDest(taskId, flowVars, taskDefKey);
	}

	/**
	 * 添加意见后完成任务并流转到指定节点
	 */
	@Override
	@Transactional
	public void completeWithDest(String taskId, String comment,
			String taskDefKey) {
		// The null here is the flow-variable map, so the jump completes without setting any
		// variables.
		completeWithDest(taskId, comment, null, taskDefKey);
	}

	/**
	 * 设置任务的本地变量（变量记录带TASK_ID_）
	 */
	@Override
	@Transactional
	public void setTaskVar(String taskId, String name, Object value) {
		taskService.setVariableLocal(taskId, name, value);
	}

	/**
	 * 获取任务变量，任务上没有时取所在执行的变量
	 */
	@Override
	@Transactional
	public Object getTaskVar(String taskId, String name) {
		// getVariable looks at task-local variables first and then through the execution, so
		// process variables written by setTaskVar's counterparts are visible here too.
		Object value = taskService.getVariable(taskId, name);
		return value;
	}

	/**
	 * 删除任务及其历史，支持多个ID
	 */
	@Override
	@Transactional
	public void deleteById(String... ids) {
		// A null or empty argument does nothing. Each ID is deleted with cascade true, which also
		// removes that task's history.
		if (ids != null && ids.length > 0) {
			for (String id : ids) {
				taskService.deleteTask(id, true);
			}
		}
	}

	/*******************************************************************
	 * 当前任务
	 *******************************************************************/

	/**
	 * 获取任务所在流程实例的当前任务定义KEY
	 */
	@Override
	@Transactional
	public List<String> getCurrentTaskDefKeysByTaskId(String taskId) {
		// Works for finished tasks too, because getTaskInfo falls back to history. An unknown ID
		// gives an empty list rather than null.
		TaskInfo taskInfo = getTaskInfo(taskId);
		if (taskInfo == null) {
			return new ArrayList<String>();
		}
		return getCurrentTaskDefKeysByProInstId(taskInfo.getProcessInstanceId());
	}

	/**
	 * 获取流程实例的当前任务定义KEY（不重复）
	 */
	@Override
	@Transactional
	public List<String> getCurrentTaskDefKeysByProInstId(String proInstId) {
		// A LinkedHashSet drops duplicate keys from parallel or multi-instance tasks while keeping
		// newest-first order. For example, tasks on A, B, A give [A, B].
		Set<String> taskDefKeys = new LinkedHashSet<String>();
		for (Task task : getTasksByProInstId(proInstId)) {
			taskDefKeys.add(task.getTaskDefinitionKey());
		}
		return new ArrayList<String>(taskDefKeys);
	}

	/**
	 * 获取任务可跳转的节点：Map&lt;节点类型, Map&lt;节点ID, 节点名称&gt;&gt;，包括用户任务和结束节点，不含当前节点
	 */
	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> getJumpNodes(String taskId) {
		Task task = getRequiredTask(taskId);
		// BpmUtil parses the definition XML into a map from node-type description to a map of node
		// IDs and names. Only the user-task and end entries are read here.
		Map<String, Map<String, String>> taskActivitys = BpmUtil
				.getTaskActivitys(bpDefinitionService.getDefXmlByProDefId(task
						.getProcessDefinitionId()));
		Map<String, Map<String, String>> jumpNodes = new ListOrderedMap();
		for (NodeType nodeType : new NodeType[] { NodeType.USERTASK,
				NodeType.END }) {
			// Each type gets a fresh ordered copy, so removing the current node does not change
			// BpmUtil's map, and the XML order of the nodes is kept.
			Map<String, String> nodes = new ListOrderedMap();
			nodes.putAll(taskActivitys.get(nodeType.getDescription()));
			// A task cannot jump to its own node. The key is removed from both groups, but it can
			// only appear in the user-task group.
			nodes.remove(task.getTaskDefinitionKey());
			jumpNodes.put(nodeType.getDescription(), nodes);
		}
		return jumpNodes;
	}

	/**
	 * 分页查询运行中任务：taskId不为空时按任务ID，objectMap为流程变量的等值条件
	 */
	@Override
	@Transactional
	public List<Task> getQueryTaskList(Integer pageNumber, Integer numPerPage,
			String taskId, Map<String, Object> objectMap) {
		TaskQuery taskQuery = getTaskQuery();
		// An empty task ID leaves the query unfiltered by ID.
		if (StringUtil.isNotEmpty(taskId)) {
			taskQuery.taskId(taskId);
		}
		if (objectMap != null) {
			for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
				// Each entry adds its own equality condition, so all of them must hold at once. A
				// null map adds no variable filter.
				taskQuery.processVariableValueEquals(entry.getKey(),
						entry.getValue());
			}
		}
		// Pages start at 1, as in the other list methods. For example, page 1 with 20 per page
		// returns rows 0 to 19.
		List<Task> tasks = taskQuery.listPage((pageNumber - 1) * numPerPage,
				numPerPage);
		return tasks;
	}

	/**
	 * 根据任务ID获取运行中任务
	 */
	@Override
	@Transactional
	public Task getTask(String taskId) {
		// singleResult gives null when no running task has this ID, for example once it has
		// completed. Callers that need a task use getRequiredTask instead.
		Task task = taskService.createTaskQuery().taskId(taskId)
				.singleResult();
		return task;
	}

	/**
	 * 获取流程定义中节点的名称，找不到节点时为空串
	 */
	@Override
	@Transactional
	public String getTaskNameByProDefIdTaskDefKey(String procDefId,
			String taskDefKey) {
		// Returns an empty string at once for a missing ID or key, without touching the definition
		// cache.
		if (StringUtil.isEmpty(procDefId) || StringUtil.isEmpty(taskDefKey)) {
			return "";
		}
		ActivityImpl activityImpl = getProDefEntity(procDefId).findActivity(
				taskDefKey);
		return getActivityName(activityImpl);
	}

	/**
	 * 根据任务ID获取运行中任务实体
	 */
	@Override
	@Transactional
	public TaskEntity getTaskEntity(String taskId) {
		// Engine tasks are TaskEntity instances, so the cast succeeds, and a null task passes
		// through as null.
		TaskEntity taskEntity = (TaskEntity) getTask(taskId);
		return taskEntity;
	}

	/**
	 * 获取流程实例的运行中任务实体
	 */
	@Override
	@Transactional
	public List<TaskEntity> getTasks(String proInstId) {
		List<TaskEntity> taskEntities = new ArrayList<TaskEntity>();
		// Each task is cast to TaskEntity in the newest-first order that getTasksByProInstId
		// provides.
		for (Task task : getTasksByProInstId(proInstId)) {
			taskEntities.add((TaskEntity) task);
		}
		return taskEntities;
	}

	/**
	 * 获取任务可见的全部变量（任务变量及所在执行的流程变量）
	 */
	@Override
	@Transactional
	public Map<String, Object> getFlowVarsByTaskId(String taskId) {
		// Returns the merged view of task-local and execution variables. Where both define a name,
		// the local value wins.
		Map<String, Object> flowVars = taskService.getVariables(taskId);
		return flowVars;
	}

	/**
	 * 根据业务主键获取运行中任务（多个时取最新创建的）
	 */
	@Override
	@Transactional
	public Task getTaskByBusinessKey(String businessKey) {
		// first() takes element 0 of a newest-first list, so with several tasks the latest created
		// one is returned. With none the result is null.
		return first(getTasksByBusinessKey(businessKey));
	}

	/**
	 * 获取流程实例的运行中任务（多个时取最新创建的）
	 */
	@Override
	@Transactional
	public Task getTaskByProInst(ProcessInstance processInstance) {
		// A null instance gives null instead of a failed query.
		if (processInstance == null) {
			return null;
		}
		return first(getTasksByProInstId(processInstance.getProcessInstanceId()));
	}

	/**
	 * 获取流程实例中指定节点的运行中任务（多个时取最新创建的）
	 */
	@Override
	@Transactional
	public Task getTaskByProInstIdTaskDefKey(String proInstId, String taskDefKey) {
		return first(getTasksByProInstIdTaskDefKey(proInstId, taskDefKey));
	}

	/**
	 * 获取流程实例中指定节点的运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getTasksByProInstIdTaskDefKey(String proInstId,
			String taskDefKey) {
		List<Task> tasks = getTaskQuery().processInstanceId(proInstId)
				.taskDefinitionKey(taskDefKey).list();
		return tasks;
	}

	/**
	 * 获取流程实例中指定执行、指定节点的运行中任务（多个时取最新创建的）
	 */
	@Override
	@Transactional
	public Task getTaskByProInstIdExecutionIdTaskDefKey(String proInstId,
			String executionId, String taskDefKey) {
		// The execution ID narrows the result to one branch of a parallel flow. It still goes
		// through first() because a multi-instance node can have several tasks on one execution.
		List<Task> tasks = getTaskQuery().processInstanceId(proInstId)
				.executionId(executionId).taskDefinitionKey(taskDefKey).list();
		return first(tasks);
	}

	/**
	 * 根据业务主键获取运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getTasksByBusinessKey(String businessKey) {
		List<Task> tasks = getTaskQuery().processInstanceBusinessKey(
				businessKey).list();
		return tasks;
	}

	/**
	 * 获取流程实例的运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getTasksByProInstId(String proInstId) {
		List<Task> tasks = getTaskQuery().processInstanceId(proInstId).list();
		return tasks;
	}

	/**
	 * 获取流程实例中指定执行的运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getTasksByProInstIdExecutionId(String proInstId,
			String executionId) {
		List<Task> tasks = getTaskQuery().processInstanceId(proInstId)
				.executionId(executionId).list();
		return tasks;
	}

	/**
	 * 获取流程实例中指定执行、指定节点最近的历史任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstance getHisTaskByProInstIdExecutionIdTaskDefKey(
			String prcInstId, String executionId, String taskDefKey) {
		// getHisTaskInstQuery orders by create time descending, so first() here returns the most
		// recent visit to the node in that execution.
		List<HistoricTaskInstance> historicTaskInstances = getHisTaskInstQuery()
				.processInstanceId(prcInstId).executionId(executionId)
				.taskDefinitionKey(taskDefKey).list();
		return first(historicTaskInstances);
	}

	/**
	 * 获取流程实例中指定节点的历史任务，最近的在前
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getHisTaskByProInstIdTaskDefKey(
			String proInstId, String taskDefKey) {
		List<HistoricTaskInstance> historicTaskInstances = getHisTaskInstQuery()
				.processInstanceId(proInstId).taskDefinitionKey(taskDefKey)
				.list();
		return historicTaskInstances;
	}

	/**
	 * 获取执行的运行中任务（多个时取最新创建的）
	 */
	@Override
	@Transactional
	public Task getTaskByExecutionId(String executionId) {
		return first(getTasksByExecutionId(executionId));
	}

	/**
	 * 获取执行的运行中任务
	 */
	@Override
	@Transactional
	public List<Task> getTasksByExecutionId(String executionId) {
		List<Task> tasks = getTaskQuery().executionId(executionId).list();
		return tasks;
	}

	/**
	 * 获取流程实例中指定节点的运行中任务数量
	 */
	@Override
	@Transactional
	public Long getTasksSize(String procInstId, String taskDefKey) {
		// Counting needs no order, so this builds a plain query instead of going through
		// getTaskQuery.
		Long count = taskService.createTaskQuery()
				.processInstanceId(procInstId).taskDefinitionKey(taskDefKey)
				.count();
		return count;
	}

	/*******************************************************************
	 * 前后环节
	 *******************************************************************/

	/**
	 * 获取在此节点之前的任务：前一环节的用户任务及其办理人，没有可退回的前环节时为null
	 */
	@Override
	@Transactional
	public NodeTran getBeforeNodeTask(String taskId) {
		// Also accepts a completed task ID, because getTaskInfo falls back to history.
		TaskInfo taskInfo = getTaskInfo(taskId);
		if (taskInfo == null) {
			return null;
		}
		HistoricTaskInstance preHisTaskInst = findPreHisTaskInst(taskInfo);
		if (preHisTaskInst == null) {
			return null;
		}
		// The predecessor's node is looked up in its own definition version, which is the one
		// recorded on the historic task.
		ActivityImpl preActivity = getProDefEntity(
				preHisTaskInst.getProcessDefinitionId()).findActivity(
				preHisTaskInst.getTaskDefinitionKey());
		String nodeName = getActivityName(preActivity);
		NodeTran nodeTran = new NodeTran();
		nodeTran.setProDefId(preHisTaskInst.getProcessDefinitionId());
		nodeTran.setNodeId(preHisTaskInst.getTaskDefinitionKey());
		// Falls back to the historic task's name when the node is not found or has no name
		// property.
		nodeTran.setNodeName(StringUtil.isEmpty(nodeName) ? preHisTaskInst
				.getName() : nodeName);
		// The type is always user task because findPreHisTaskInst only returns historic tasks.
		nodeTran.setNodeType(NodeType.USERTASK.getDescription());
		nodeTran.setAssigneeID(preHisTaskInst.getAssignee());
		return nodeTran;
	}

	/**
	 * 获取在此节点之后的任务
	 */
	@Override
	@Transactional
	public List<NodeTran> getAfterNodeTask(String taskId,
			boolean includeAllNode, boolean includeSubProcessNode) {
		Task task = getRequiredTask(taskId);
		// The task must be running. Only its definition ID and node key are handed to the handler
		// service.
		List<NodeTran> nodeTrans = bpmProDefHandlerService.getAfterNodeTask(
				task.getProcessDefinitionId(), task.getTaskDefinitionKey(),
				includeAllNode, includeSubProcessNode);
		return nodeTrans;
	}

	/**
	 * 获取此节点之后任务的用户信息集合
	 */
	@Override
	@Transactional
	public Map<String, NodeTranUser> getAfterNodeTaskUser(String taskId,
			boolean includeAllNode, boolean includeSubProcessNode) {
		Task task = getRequiredTask(taskId);
		Map<String, NodeTranUser> nodeTranUsers = bpmProDefHandlerService
				.getAfterNodeTaskUser(task.getProcessDefinitionId(),
						task.getTaskDefinitionKey(), true, includeAllNode,
						includeSubProcessNode);
		return nodeTranUsers;
	}

	/**
	 * 获取任务办理人的数量
	 */
	@Override
	@Transactional
	public Long getUsersSizeByTask(String taskId) {
		// The count is of resolved users, so duplicate IDs and IDs that the identity service
		// cannot find are not counted.
		return Long.valueOf(getUsersByTask(taskId).size());
	}

	/**
	 * 获取任务办理人的数量
	 */
	@Override
	@Transactional
	public Long getUsersSizeByTask(Task task) {
		return Long.valueOf(getUsersByTask(task).size());
	}

	/**
	 * 获取任务办理人员
	 */
	@Override
	@Transactional
	public List<User> getUsersByTask(String taskId) {
		// The task must be running. A completed ID throws in getRequiredTask.
		return getUsersByTask(getRequiredTask(taskId));
	}

	/**
	 * 获取任务办理人员：有办理人时为办理人，否则为候选人及候选组的成员
	 */
	@Override
	@Transactional
	public List<User> getUsersByTask(Task task) {
		// An ordered set, so a user who is both a direct candidate and a member of a candidate
		// group is listed once.
		Set<String> userIds = new LinkedHashSet<String>();
		// An assignee overrides the candidate lists entirely. Candidates are only read for
		// unassigned tasks.
		if (StringUtil.isNotEmpty(task.getAssignee())) {
			userIds.add(task.getAssignee());
		} else {
			for (IdentityLink identityLink : taskService
					.getIdentityLinksForTask(task.getId())) {
				// Only candidate links count. Owner and participant links are skipped.
				if (!IdentityLinkType.CANDIDATE.equals(identityLink.getType())) {
					continue;
				}
				if (StringUtil.isNotEmpty(identityLink.getUserId())) {
					userIds.add(identityLink.getUserId());
				}
				if (StringUtil.isNotEmpty(identityLink.getGroupId())) {
					// Group membership is resolved to user IDs through BPIdentityService. For
					// example, candidate user u1 plus group g with members u1 and u2 gives {u1,
					// u2}.
					userIds.addAll(bpIdentityService
							.getUserIdsByGroupId(identityLink.getGroupId()));
				}
			}
		}
		List<User> users = new ArrayList<User>();
		for (String userId : userIds) {
			User user = bpIdentityService.getUserByUserId(userId);
			// IDs that the identity service cannot resolve are dropped silently, so the list can
			// be shorter than the set of IDs.
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * 获取当前任务的前一环节历史任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstance getPreHisTaskInstByCurrentTaskId(String taskId) {
		TaskInfo taskInfo = getTaskInfo(taskId);
		// Accepts running or completed task IDs. Both unknown IDs and tasks without a predecessor
		// give null.
		return taskInfo == null ? null : findPreHisTaskInst(taskInfo);
	}

	/**
	 * 获取当前任务所在流程实例的第一个历史任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstance getStartHisTaskInstByCurrentTaskId(String taskId) {
		TaskInfo taskInfo = getTaskInfo(taskId);
		return taskInfo == null ? null : getStartHisTaskInstByProInstId(taskInfo
				.getProcessInstanceId());
	}

	/**
	 * 获取流程实例的第一个历史任务
	 */
	@Override
	@Transactional
	public HistoricTaskInstance getStartHisTaskInstByProInstId(String proInstId) {
		// Ordering ascending by create time, with the task ID as tie-breaker, and reading one row
		// gives the earliest task of the instance. An instance with no tasks gives null.
		List<HistoricTaskInstance> historicTaskInstances = historyService
				.createHistoricTaskInstanceQuery().processInstanceId(proInstId)
				.orderByTaskCreateTime().asc().orderByTaskId()
				.asc().listPage(0, 1);
		return first(historicTaskInstances);
	}

	/**
	 * 退回后把退回节点的新任务交给该节点上次的办理人（多实例节点不处理）
	 */
	@Override
	@Transactional
	public void rejecttoPreTaskSetAssignee(
			HistoricTaskInstance historicTaskInstance) {
		// Takes the historic task that findPreHisTaskInst chose as the rejection target. Null does
		// nothing.
		if (historicTaskInstance == null) {
			return;
		}
		String proInstId = historicTaskInstance.getProcessInstanceId();
		String taskDefKey = historicTaskInstance.getTaskDefinitionKey();
		ActivityImpl activityImpl = getProDefEntity(
				historicTaskInstance.getProcessDefinitionId()).findActivity(
				taskDefKey);
		// A node that is missing, or that carries a multiInstance property, is left alone, because
		// such a node creates several tasks, each with its own assignee.
		if (activityImpl == null
				|| activityImpl.getProperty(PROPERTY_MULTIINSTANCE) != null) {
			return;
		}
		// The given record's assignee is used only when that task has ended. Otherwise the
		// finished history of the node is searched instead.
		String assignee = historicTaskInstance.getEndTime() == null ? null
				: historicTaskInstance.getAssignee();
		if (StringUtil.isEmpty(assignee)) {
			// Newest end time first, so the loop below picks the assignee of the most recent
			// finished visit that had one.
			List<HistoricTaskInstance> historicTaskInstances = historyService
					.createHistoricTaskInstanceQuery()
					.processInstanceId(proInstId).taskDefinitionKey(taskDefKey)
					.finished().orderByHistoricTaskInstanceEndTime().desc()
					.list();
			for (HistoricTaskInstance hisTaskInst : historicTaskInstances) {
				if (StringUtil.isNotEmpty(hisTaskInst.getAssignee())) {
					assignee = hisTaskInst.getAssignee();
					break;
				}
			}
		}
		// When no earlier visit had an assignee, the new tasks keep whatever assignment the engine
		// gave them.
		if (StringUtil.isEmpty(assignee)) {
			return;
		}
		// Every running task on that node is handed to the assignee, unless it already belongs to
		// them.
		for (Task task : getTasksByProInstIdTaskDefKey(proInstId, taskDefKey)) {
			if (!assignee.equals(task.getAssignee())) {
				taskSetAssignee(task.getId(), assignee);
			}
		}
	}

	/**
	 * 退回到前一环节
	 */
	@Override
	@Transactional
	public void rejecttoPreTask(String taskId, Map<String, Object> flowVars) {
		// Passes null as the comment, so no comment is added before the rejection.
		rejecttoPreTask(taskId, null, flowVars);
	}

	/**
	 * 退回到前一环节
	 */
	@Override
	@Transactional
	public void rejecttoPreTask(String taskId) {
		rejecttoPreTask(taskId, null, null);
	}

	/**
	 * 添加意见后退回到前一环节，新任务交给前一环节的办理人
	 */
	@Override
	@Transactional
	public void rejecttoPreTask(String taskId, String comment,
			Map<String, Object> flowVars) {
		Task task = getRequiredTask(taskId);
		// The predecessor is found while the task is still running, because the jump below
		// completes it and getRequiredTask would then fail.
		HistoricTaskInstance preHisTaskInst = findPreHisTaskInst(task);
		if (preHisTaskInst == null) {
			throw new RuntimeException("任务" + taskId + "没有可退回的前一环节!");
		}
		// Rejection is a jump completion to the predecessor's node, so the definition is rewired
		// and restored under the node lock in the same way.
		completeWithDest(taskId, comment, flowVars,
				preHisTaskInst.getTaskDefinitionKey());
		// Runs after the jump so that the new task on the rejected-to node exists and can be
		// reassigned to its earlier handler.
		rejecttoPreTaskSetAssignee(preHisTaskInst);
	}

	/**
	 * 添加意见后退回到前一环节
	 */
	@Override
	@Transactional
	public void rejecttoPreTask(String taskId, String comment) {
		rejecttoPreTask(taskId, comment, null);
	}

	/**
	 * 挂起流程实例
	 */
	@Override
	@Transactional
	public void suspend(String proInstId) {
		runtimeService.suspendProcessInstanceById(proInstId);
	}

	/**
	 * 获取流程实例已完成的任务：{任务ID, 任务名称, 任务定义KEY, 办理人, 开始时间, 结束时间}，按开始时间升序
	 */
	@Override
	@Transactional
	public List<Object[]> getHisTaskForMSSql2005(String proInstId) {
		// Only finished tasks are returned, oldest first, with the task ID as tie-breaker.
		List<HistoricTaskInstance> historicTaskInstances = historyService
				.createHistoricTaskInstanceQuery().processInstanceId(proInstId)
				.finished().orderByTaskCreateTime().asc()
				.orderByTaskId().asc().list();
		List<Object[]> hisTasks = new ArrayList<Object[]>();
		for (HistoricTaskInstance hisTaskInst : historicTaskInstances) {
			// Each row holds id, name, definition key, assignee, start time and end time in that
			// fixed order, and callers read it by position.
			hisTasks.add(new Object[] { hisTaskInst.getId(),
					hisTaskInst.getName(), hisTaskInst.getTaskDefinitionKey(),
					hisTaskInst.getAssignee(), hisTaskInst.getStartTime(),
					hisTaskInst.getEndTime() });
		}
		return hisTasks;
	}

	/**
	 * 获取流程实例当前任务的名称，多个时以逗号分隔
	 */
	@Override
	@Transactional
	public String getCurrentTaskForMSSql2005(String proInstId) {
		Set<String> taskNames = new LinkedHashSet<String>();
		for (Task task : getTasksByProInstId(proInstId)) {
			// Unnamed tasks are skipped, and the set drops repeated names. For example, tasks
			// named X, X, Y give "X,Y". With no running tasks the result is an empty string.
			if (task.getName() != null) {
				taskNames.add(task.getName());
			}
		}
		return String.join(",", taskNames);
	}

	/*******************************************************************
	 * 待办任务
	 *******************************************************************/

	/**
	 * 待办任务的数量
	 */
	@Override
	@Transactional
	public long getWaitForHandlerTaskSize() {
		return getWaitForHandlerTaskQuery().count();
	}

	/**
	 * 待办任务
	 */
	@Override
	@Transactional
	public List<Task> getWaitForHandlerTask() {
		List<Task> tasks = getWaitForHandlerTaskQuery().list();
		return tasks;
	}

	/**
	 * 待办任务的分页列表
	 */
	@Override
	@Transactional
	public List<Task> getWaitForHandlerTask(Integer pageNumber,
			Integer numPerPage) {
		List<Task> tasks = getWaitForHandlerTaskQuery().listPage(
				(pageNumber - 1) * numPerPage, numPerPage);
		return tasks;
	}

	/**
	 * 用户待办任务的数量
	 */
	@Override
	@Transactional
	public long getWaitForHandlerTaskSizeByUserId(String userId) {
		return getWaitForHandlerTaskQuery(userId).count();
	}

	/**
	 * 用户待办任务中名称包含taskName的任务数量
	 */
	@Override
	@Transactional
	public long getWaitForHandlerTaskSizeByUserId(String userId,
			String taskName) {
		// Uses the private overload, which adds a name-contains filter only when taskName is not
		// empty.
		return getWaitForHandlerTaskQuery(userId, taskName).count();
	}

	/**
	 * 用户的待办任务
	 */
	@Override
	@Transactional
	public List<Task> getWaitForHandlerTaskByUserId(String userId) {
		List<Task> tasks = getWaitForHandlerTaskQuery(userId).list();
		return tasks;
	}

	/**
	 * 用户待办任务的分页列表
	 */
	@Override
	@Transactional
	public List<Task> getWaitForHandlerTaskByUserId(Integer pageNumber,
			Integer numPerPage, String userId) {
		List<Task> tasks = getWaitForHandlerTaskQuery(userId).listPage(
				(pageNumber - 1) * numPerPage, numPerPage);
		return tasks;
	}

	/**
	 * 用户待办任务中名称包含taskName的分页列表
	 */
	@Override
	@Transactional
	public List<Task> getWaitForHandlerTaskByUserId(Integer pageNumber,
			Integer numPerPage, String userId, String taskName) {
		// Same 1-based paging as the other lists, applied after the optional name filter.
		List<Task> tasks = getWaitForHandlerTaskQuery(userId, taskName)
				.listPage((pageNumber - 1) * numPerPage, numPerPage);
		return tasks;
	}

	/*******************************************************************
	 * 已办任务
	 *******************************************************************/

	/**
	 * 已办任务的数量
	 */
	@Override
	@Transactional
	public long getCompletedTaskSize() {
		return getCompletedTaskQuery().count();
	}

	/**
	 * 已办任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedTask() {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedTaskQuery()
				.list();
		return historicTaskInstances;
	}

	/**
	 * 已办任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedTask(Integer pageNumber,
			Integer numPerPage) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedTaskQuery()
				.listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/**
	 * 用户已办任务的数量
	 */
	@Override
	@Transactional
	public long getCompletedTaskSizeByUserId(String userId) {
		return getCompletedTaskQuery(userId).count();
	}

	/**
	 * 用户的已办任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedTaskByUserId(String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedTaskQuery(
				userId).list();
		return historicTaskInstances;
	}

	/**
	 * 用户已办任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedTaskByUserId(
			Integer pageNumber, Integer numPerPage, String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedTaskQuery(
				userId).listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/*******************************************************************
	 * 流程实例的历史任务
	 *******************************************************************/

	/**
	 * 流程实例历史任务的数量
	 */
	@Override
	@Transactional
	public long getHisTaskInstsSizeByProInstId(String proInstId) {
		// Counts tasks of every state in the instance, both open and finished, because the base
		// historic query has no state filter.
		return getHisTaskInstQuery().processInstanceId(proInstId).count();
	}

	/**
	 * 流程实例的历史任务，最近开始的在前
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getHisTaskInstsByProInstId(
			String proInstId) {
		List<HistoricTaskInstance> historicTaskInstances = getHisTaskInstQuery()
				.processInstanceId(proInstId).list();
		return historicTaskInstances;
	}

	/**
	 * 业务主键对应流程最后完成的历史任务的名称，没有时为null
	 */
	@Override
	@Transactional
	public String getEndHisTaskByBusinessKey(String businessKey) {
		// Sorting by end time descending and reading one row gives the last finished task across
		// all instances with this business key.
		List<HistoricTaskInstance> historicTaskInstances = historyService
				.createHistoricTaskInstanceQuery()
				.processInstanceBusinessKey(businessKey).finished()
				.orderByHistoricTaskInstanceEndTime().desc().listPage(0, 1);
		HistoricTaskInstance historicTaskInstance = first(historicTaskInstances);
		return historicTaskInstance == null ? null : historicTaskInstance
				.getName();
	}

	/**
	 * 分页查询流程实例的历史任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getHisTaskInstsByProInstId(
			Integer pageNumber, Integer numPerPage, String proInstId) {
		List<HistoricTaskInstance> historicTaskInstances = getHisTaskInstQuery()
				.processInstanceId(proInstId).listPage(
						(pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/*******************************************************************
	 * 办结任务
	 *******************************************************************/

	/**
	 * 办结任务的数量
	 */
	@Override
	@Transactional
	public long getFinishTaskSize() {
		return getFinishTaskQuery().count();
	}

	/**
	 * 办结任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getFinishTask() {
		List<HistoricTaskInstance> historicTaskInstances = getFinishTaskQuery()
				.list();
		return historicTaskInstances;
	}

	/**
	 * 办结任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getFinishTask(Integer pageNumber,
			Integer numPerPage) {
		List<HistoricTaskInstance> historicTaskInstances = getFinishTaskQuery()
				.listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/**
	 * 用户办结任务的数量
	 */
	@Override
	@Transactional
	public long getFinishTaskSizeByUserId(String userId) {
		return getFinishTaskQuery(userId).count();
	}

	/**
	 * 用户的办结任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getFinishTaskByUserId(String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getFinishTaskQuery(
				userId).list();
		return historicTaskInstances;
	}

	/**
	 * 用户办结任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getFinishTaskByUserId(Integer pageNumber,
			Integer numPerPage, String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getFinishTaskQuery(
				userId).listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/*******************************************************************
	 * 已办或办结任务
	 *******************************************************************/

	/**
	 * 已办或办结任务的数量
	 */
	@Override
	@Transactional
	public long getCompletedFinishTaskSize() {
		return getCompletedOrFinishTaskQuery().count();
	}

	/**
	 * 已办或办结任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedFinishTask() {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedOrFinishTaskQuery()
				.list();
		return historicTaskInstances;
	}

	/**
	 * 已办或办结任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedFinishTask(
			Integer pageNumber, Integer numPerPage) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedOrFinishTaskQuery()
				.listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/**
	 * 用户已办或办结任务的数量
	 */
	@Override
	@Transactional
	public long getCompletedFinishTaskSizeByUserId(String userId) {
		return getCompletedOrFinishTaskQuery(userId).count();
	}

	/**
	 * 用户的已办或办结任务
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedFinishTaskByUserId(
			String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedOrFinishTaskQuery(
				userId).list();
		return historicTaskInstances;
	}

	/**
	 * 用户已办或办结任务的分页列表
	 */
	@Override
	@Transactional
	public List<HistoricTaskInstance> getCompletedFinishTaskByUserId(
			Integer pageNumber, Integer numPerPage, String userId) {
		List<HistoricTaskInstance> historicTaskInstances = getCompletedOrFinishTaskQuery(
				userId).listPage((pageNumber - 1) * numPerPage, numPerPage);
		return historicTaskInstances;
	}

	/*******************************************************************
	 * 委派任务
	 *******************************************************************/

	/**
	 * 委派任务
	 */
	@Override
	@Transactional
	public void delegateTask(String taskId, String userId) {
		// Delegation marks the task PENDING, and completeTask checks for that state to decide
		// between resolving and completing.
		taskService.delegateTask(taskId, userId);
	}

	/**
	 * 被委派人完成任务（任务交回归属人）
	 */
	@Override
	@Transactional
	public void resolveTask(String taskId, Map<String, Object> variables) {
		// Resolving ends the PENDING state and returns the task to its owner. The process does not
		// advance.
		taskService.resolveTask(taskId, variables);
	}

	/**
	 * 被委派人添加意见后完成任务（任务交回归属人）
	 */
	@Override
	@Transactional
	public void resolveTask(String taskId, String comment,
			Map<String, Object> variables) {
		// The comment is stored while the delegate still holds the task, before it is resolved.
		addTaskComment(taskId, comment);
		resolveTask(taskId, variables);
	}

	/**
	 * 被委派人完成任务（任务交回归属人）
	 */
	@Override
	@Transactional
	public void resolveTask(String taskId) {
		taskService.resolveTask(taskId);
	}

	/**
	 * 被委派人完成任务后流转到指定节点
	 */
	@Override
	@Transactional
	public void resolveTaskWithDest(String taskId,
			Map<String, Object> flowVars, String taskDefKey) {
		// Resolving first clears PENDING, so the completeTask inside completeWithDest really
		// completes the task and jumps, instead of resolving it a second time.
		resolveTask(taskId, flowVars);
		completeWithDest(taskId, taskDefKey);
	}

	/**
	 * 被委派人完成任务后流转到指定节点
	 */
	@Override
	@Transactional
	public void resolveTaskWithDest(String taskId, String taskDefKey) {
		// The cast picks the Map overload, since a bare null would also match (String, String,
		// String).
		resolveTaskWithDest(taskId, (Map<String, Object>) null, taskDefKey);
	}

	/**
	 * 被委派人添加意见、完成任务后流转到指定节点
	 */
	@Override
	@Transactional
	public void resolveTaskWithDest(String taskId, String comment,
			Map<String, Object> flowVars, String taskDefKey) {
		addTaskComment(taskId, comment);
		resolveTaskWithDest(taskId, flowVars, taskDefKey);
	}

	/**
	 * 被委派人添加意见、完成任务后流转到指定节点
	 */
	@Override
	@Transactional
	public void resolveTaskWithDest(String taskId, String comment,
			String destination) {
		resolveTaskWithDest(taskId, comment, null, destination);
	}

	/**
	 * 获取流程实例中任务耗费的时间合计（未完成的任务计到当前）：day、hour、min、s
	 */
	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public Map<String, String> getDuration(String proInstId) {
		long duration = 0L;
		// A single timestamp is used for every open task, so they are all measured against the
		// same instant.
		long now = new Date().getTime();
		for (HistoricTaskInstance hisTaskInst : historyService
				.createHistoricTaskInstanceQuery().processInstanceId(proInstId)
				.list()) {
			Long taskDuration = hisTaskInst.getDurationInMillis();
			if (taskDuration == null) {
				// Open tasks have no stored duration and are counted from their start time up to
				// now.
				taskDuration = now - hisTaskInst.getStartTime().getTime();
			}
			duration += taskDuration;
		}
		// Each unit is the remainder after the larger ones are taken out. For example, 90,061,000
		// ms gives 1 day, 1 hour, 1 min and 1 s. Leftover milliseconds are dropped.
		long day = duration / (24 * 60 * 60 * 1000);
		long hour = duration / (60 * 60 * 1000) - day * 24;
		long min = duration / (60 * 1000) - day * 24 * 60 - hour * 60;
		long s = duration / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min
				* 60;
		// An ordered map keeps the keys in day, hour, min, s order for callers that iterate over
		// it.
		Map<String, String> durationMap = new ListOrderedMap();
		durationMap.put("day", String.valueOf(day));
		durationMap.put("hour", String.valueOf(hour));
		durationMap.put("min", String.valueOf(min));
		durationMap.put("s", String.valueOf(s));
		return durationMap;
	}

	/*******************************************************************
	 * 内部方法
	 *******************************************************************/

	/**
	 * 用户ID为空时抛出异常
	 */
	private void checkUserId(String userId) {
		// Whitespace-only IDs are rejected as well as null ones.
		if (userId == null || "".equals(userId.trim())) {
			throw new RuntimeException("用户ID为空!");
		}
	}

	/**
	 * 用户待办任务中名称包含taskName的查询，taskName为空时不限名称
	 */
	private TaskQuery getWaitForHandlerTaskQuery(String userId, String taskName) {
		TaskQuery taskQuery = getWaitForHandlerTaskQuery(userId);
		if (StringUtil.isNotEmpty(taskName)) {
			// The name is wrapped in % for a contains match. Any % or _ inside taskName also act
			// as LIKE wildcards.
			taskQuery.taskNameLike("%" + taskName + "%");
		}
		return taskQuery;
	}

	/**
	 * 获取运行中任务，不存在时抛出异常
	 */
	private Task getRequiredTask(String taskId) {
		// Central guard for methods that need a live task. A completed or unknown ID throws with
		// the task ID in the message.
		Task task = getTask(taskId);
		if (task == null) {
			throw new RuntimeException("任务" + taskId + "不存在或已完成!");
		}
		return task;
	}

	/**
	 * 持有任务所在节点的锁完成任务，与跳转完成时临时修改该节点连线互斥
	 */
	private void completeWithActivityLock(String taskId,
			Map<String, Object> flowVars) {
		// getTask is used instead of getRequiredTask, so a missing task does not throw here and
		// reaches taskService.complete without a lock.
		Task task = getTask(taskId);
		ActivityImpl activity = task == null ? null : getProDefEntity(
				task.getProcessDefinitionId()).findActivity(
				task.getTaskDefinitionKey());
		// Without a definition node to lock, completion runs unguarded.
		if (activity == null) {
			taskService.complete(taskId, flowVars);
			return;
		}
		// Same monitor that completeWithDest holds while it rewires this node, so a normal
		// completion never sees the temporary transition.
		synchronized (activity) {
			taskService.complete(taskId, flowVars);
		}
	}

	/**
	 * 获取任务信息：运行中的任务，已完成时为历史任务
	 */
	private TaskInfo getTaskInfo(String taskId) {
		if (StringUtil.isEmpty(taskId)) {
			return null;
		}
		// Running tasks are checked first. Only when none is found is the history table queried.
		Task task = getTask(taskId);
		if (task != null) {
			return task;
		}
		return getHisTaskInst(taskId);
	}

	/**
	 * 意见不为空时添加到任务（默认类型comment）
	 */
	private void addTaskComment(String taskId, String comment) {
		// An empty comment is skipped, and the running-task check then happens only when there is
		// something to store.
		if (StringUtil.isNotEmpty(comment)) {
			Task task = getRequiredTask(taskId);
			addComment(taskId, task.getProcessInstanceId(), comment);
		}
	}

	/**
	 * 获取流程引擎缓存中的流程定义实体
	 */
	private ProcessDefinitionEntity getProDefEntity(String proDefId) {
		// The locks in completeWithDest and completeWithActivityLock are on ActivityImpl objects
		// reached from this entity, so they exclude each other only while the engine hands back
		// the same cached entity.
		ProcessDefinitionEntity proDefEntity = (ProcessDefinitionEntity) repositoryServiceImpl
				.getDeployedProcessDefinition(proDefId);
		return proDefEntity;
	}

	/**
	 * 节点名称，节点不存在或未命名时为空串
	 */
	private String getActivityName(ActivityImpl activityImpl) {
		if (activityImpl == null) {
			return "";
		}
		Object name = activityImpl.getProperty(PROPERTY_NAME);
		// The name property is read raw, and a missing value becomes an empty string, which
		// getBeforeNodeTask treats as absent.
		return name == null ? "" : name.toString();
	}

	/**
	 * 列表的第一个元素，空列表时为null
	 */
	private <T> T first(List<T> list) {
		// Returns null for both a null list and an empty one. Several lookup methods rely on this
		// to give null when nothing is found.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 查找任务的前一环节历史任务：
	 * 1.沿流程定义的流入连线向前找到最近的用户任务节点（途经网关等节点，进出嵌入子流程），
	 *   取这些节点中在当前任务创建前最后完成的历史任务；
	 * 2.当前节点之前有用户任务节点但都没有办理记录（如经跳转到达）时，取当前任务创建前最后完成的其他节点的历史任务。
	 * 当前节点之前没有用户任务节点（如第一个任务）时为null
	 */
	private HistoricTaskInstance findPreHisTaskInst(TaskInfo taskInfo) {
		ActivityImpl curActivity = getProDefEntity(
				taskInfo.getProcessDefinitionId()).findActivity(
				taskInfo.getTaskDefinitionKey());
		if (curActivity == null) {
			return null;
		}
		Set<String> preTaskDefKeys = new LinkedHashSet<String>();
		// The walk starts from the current node without marking it visited, so a loop in the model
		// can reach the node itself.
		collectPreUserTaskKeys(curActivity, preTaskDefKeys,
				new HashSet<String>());
		// The current node is dropped in case a loop added it, so a task never counts as its own
		// predecessor.
		preTaskDefKeys.remove(taskInfo.getTaskDefinitionKey());
		if (preTaskDefKeys.isEmpty()) {
			return null;
		}
		List<HistoricTaskInstance> finishedTasks = new ArrayList<HistoricTaskInstance>();
		// Finished tasks, newest end first, with the task ID breaking ties, so the first match in
		// each pass is the latest one.
		for (HistoricTaskInstance hisTaskInst : historyService
				.createHistoricTaskInstanceQuery()
				.processInstanceId(taskInfo.getProcessInstanceId()).finished()
				.orderByHistoricTaskInstanceEndTime().desc().orderByTaskId()
				.desc().list()) {
			// The task itself is skipped, along with anything that ended after it was created. For
			// example, a task created at 10:00 ignores a task finished at 10:05.
			if (!hisTaskInst.getId().equals(taskInfo.getId())
					&& (taskInfo.getCreateTime() == null || !hisTaskInst
							.getEndTime().after(taskInfo.getCreateTime()))) {
				finishedTasks.add(hisTaskInst);
			}
		}
		// First pass: the latest finished task on one of the nodes just before this one in the
		// model.
		for (HistoricTaskInstance hisTaskInst : finishedTasks) {
			if (preTaskDefKeys.contains(hisTaskInst.getTaskDefinitionKey())) {
				return hisTaskInst;
			}
		}
		// Fallback for when no model predecessor was ever handled, such as after a jump: the
		// latest finished task on any other node.
		for (HistoricTaskInstance hisTaskInst : finishedTasks) {
			if (!taskInfo.getTaskDefinitionKey().equals(
					hisTaskInst.getTaskDefinitionKey())) {
				return hisTaskInst;
			}
		}
		return null;
	}

	/**
	 * 沿流入连线向前收集最近的用户任务节点ID：
	 * 途经网关、服务任务等节点继续向前；遇到嵌入子流程时从其结束节点向前；
	 * 到达嵌入子流程的开始节点时从子流程节点向前；调用子流程中的任务属于其他流程实例，不再向前
	 */
	private void collectPreUserTaskKeys(ActivityImpl activityImpl,
			Set<String> taskDefKeys, Set<String> visited) {
		List<PvmTransition> incomingTransitions = activityImpl
				.getIncomingTransitions();
		// A node with no incoming transitions is a start node. Inside an embedded subprocess the
		// walk continues from the subprocess node itself, and at the top level there is no parent,
		// so it stops.
		if (incomingTransitions.isEmpty()) {
			ActivityImpl parentActivity = activityImpl.getParentActivity();
			// Marking the parent as visited stops the walk from climbing into the same subprocess
			// more than once.
			if (parentActivity != null && visited.add(parentActivity.getId())) {
				collectPreUserTaskKeys(parentActivity, taskDefKeys, visited);
			}
			return;
		}
		for (PvmTransition incomingTransition : incomingTransitions) {
			ActivityImpl source = (ActivityImpl) incomingTransition.getSource();
			// The visited set of IDs keeps cycles in the model from recursing forever and prevents
			// reaching a node twice through two paths.
			if (!visited.add(source.getId())) {
				continue;
			}
			String type = (String) source.getProperty(PROPERTY_TYPE);
			// A user task is recorded and the walk stops there, so only the nearest user tasks on
			// each path are collected.
			if (NodeType.USERTASK.getDescription().equals(type)) {
				taskDefKeys.add(source.getId());
			} else if (NodeType.SUBPROCESS.getDescription().equals(type)) {
				// Entering a subprocess backwards starts from its end nodes, so the tasks found
				// are the last ones inside it.
				for (ActivityImpl child : source.getActivities()) {
					if (NodeType.END.getDescription().equals(
							child.getProperty(PROPERTY_TYPE))
							&& visited.add(child.getId())) {
						collectPreUserTaskKeys(child, taskDefKeys, visited);
					}
				}
			} else if (!NodeType.callActivity.getDescription().equals(type)) {
				collectPreUserTaskKeys(source, taskDefKeys, visited);
			}
		}
	}
}
