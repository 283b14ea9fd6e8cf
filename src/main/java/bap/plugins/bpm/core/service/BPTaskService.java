/*
 * Declares the task-side contract over the Activiti engine, covering runtime and historic task
 * queries, assignment, comments, completion, rejection, delegation, suspension and lookups of
 * tasks by process instance, execution or business key. Query getters hand back Activiti builders
 * that the caller still narrows and runs, while the size and list methods return counts and lists
 * directly. Most operations come as overload families that vary by whether a user id, comment
 * string, flow-variable map or destination task definition key is passed. Count methods sit beside
 * list and paged-list methods with the same key arguments, so a caller can size a result before
 * paging through it.
 */
package bap.plugins.bpm.core.service;

import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.NodeTranUser;

import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.history.NativeHistoricTaskInstanceQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.NativeTaskQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;

public interface BPTaskService {


  /**
   * Returns Activiti's TaskQuery builder rather than results, so callers can chain more criteria
   * and then run list(), listPage() or count() themselves; the user-id overload returns the same
   * builder type.
   */
  public TaskQuery getTaskQuery();

  public TaskQuery getTaskQuery(String userId);

  public TaskQuery getWaitForHandlerTaskQuery();

  public TaskQuery getWaitForHandlerTaskQuery(String userId);

  /**
   * Returns the library's native query builder, which takes raw SQL through its own sql() method;
   * the three methods below instead take the SQL text as a String argument.
   */
  public NativeTaskQuery getNativeTaskQuery();

  /**
   * Size and list methods each take the sql argument separately, so a caller counting and then
   * paging must pass identical text to both; the count is a boxed Long.
   */
  public Long getNativeTaskQuerySize(String sql);

  public List<Task> getNativeTaskQuery(String sql);

  /**
   * The paged form puts the SQL first and the boxed Integer page arguments after it.
   */
  public List<Task> getNativeTaskQuery(String sql, Integer pageNumber, Integer numPerPage);

  public HistoricTaskInstanceQuery getHisTaskInstQuery();

  public HistoricTaskInstanceQuery getHisTaskInstQuery(String userId);

  /**
   * Unlike its siblings, this overload receives a HistoricTaskInstanceQuery the caller has already
   * started, together with a user id.
   */
  public HistoricTaskInstanceQuery getHisTaskInstQuery(HistoricTaskInstanceQuery query, String userId);

  public HistoricTaskInstance getHisTaskInst(String taskId);

  /**
   * The completed, finish and completedOrFinish families each come as a no-argument and a user-id
   * overload, all returning HistoricTaskInstanceQuery builders rather than results.
   */
  public HistoricTaskInstanceQuery getCompletedTaskQuery();

  public HistoricTaskInstanceQuery getCompletedTaskQuery(String userId);

  public HistoricTaskInstanceQuery getFinishTaskQuery();

  public HistoricTaskInstanceQuery getFinishTaskQuery(String userId);

  public HistoricTaskInstanceQuery getCompletedOrFinishTaskQuery();

  public HistoricTaskInstanceQuery getCompletedOrFinishTaskQuery(String userId);

  public NativeHistoricTaskInstanceQuery getNativeHisTaskInstQuery();

  /**
   * Historic counterpart of the native runtime trio above: a Long count, a full list and a paged
   * list, each taking the SQL as a String.
   */
  public Long getNativeHisTaskInstQuerySize(String sql);

  public List<HistoricTaskInstance> getNativeHisTaskInstQuery(String sql);

  public List<HistoricTaskInstance> getNativeHisTaskInstQuery(String sql, Integer pageNumber, Integer numPerPage);

  public void active(String taskId);

  public void claim(String taskId, String userId);

  /**
   * This overload has no user parameter, so the user it applies cannot come from its arguments;
   * the same holds for the single-argument taskSetAssignee and taskSetCandidateUser.
   */
  public void claim(String taskId);

  public void taskSetAssignee(String taskId, String userId);

  /**
   * Sets the owner, which Activiti keeps as a field apart from the assignee.
   */
  public void taskSetOwner(String taskId, String userId);

  public void taskSetAssignee(String taskId);

  public void taskSetCandidateGroup(String taskId, String groupId);

  public void taskSetCandidateUser(String taskId, String userId);

  public void taskSetCandidateUser(String taskId);

  /**
   * Keyed by process definition id rather than task id, as is getApproveVar below.
   */
  public String getAgreeVar(String proDefId);

  public String getApproveVar(String proDefId);

  public String getBPModelTaskDefKey(String taskId);

  /**
   * Comment overloads come in two shapes: a map of fields, with or without a process instance id,
   * or a plain message, with or without a type string.
   */
  public void addComment(String taskId, String proInstId, Map<String, Object> comment);

  public void addComment(String taskId, Map<String, Object> comment);

  public void addComment(String taskId, String proInstId, String type, String message);

  public void addComment(String taskId, String proInstId, String message);

  public Comment getComment(String commentId);

  public void deleteComments(String taskId, String proInstId);

  public void deleteComment(String commentId);

  public List<Comment> getTaskComments(String taskId);

  public List<Comment> getTaskComments(String taskId, String type);

  public List<Comment> getCommentsByType(String type);

  public List<Comment> getProInstComments(String proInstId);

  /**
   * These overloads vary only in whether flow variables and a comment string are passed; none of
   * them names a destination node.
   */
  public void completeTask(String taskId, Map<String, Object> flowVars);

  public void completeTask(String taskId, String comment, Map<String, Object> flowVars);

  public void completeTask(String taskId);

  /**
   * The WithDest variants add a trailing taskDefKey naming the target node and otherwise match the
   * completeTask shapes.
   */
  public void completeWithDest(String taskId, Map<String, Object> flowVars, String taskDefKey);

  public void completeWithDest(String taskId, String taskDefKey);

  public void completeWithDest(String taskId, String comment, Map<String, Object> flowVars, String taskDefKey);

  public void completeWithDest(String taskId, String comment, String taskDefKey);

  public void setTaskVar(String taskId, String name, Object value);

  /**
   * The value comes back as an untyped Object, so callers must cast it.
   */
  public Object getTaskVar(String taskId, String name);

  /**
   * Varargs, so one call can take any number of task ids, including none.
   */
  public void deleteById(String... ids);

  public List<String> getCurrentTaskDefKeysByTaskId(String taskId);

  public List<String> getCurrentTaskDefKeysByProInstId(String proInstId);

  /**
   * The result is nested two levels: an outer String key mapping to an inner map of String pairs.
   */
  public Map<String, Map<String, String>> getJumpNodes(String taskId);

  /**
   * Paging arguments come first here, then a task id and a free-form map of criteria.
   */
  public List<Task> getQueryTaskList(Integer pageNumber, Integer numPerPage, String taskId, Map<String, Object> objectMap);

  public Task getTask(String taskId);

  public String getTaskNameByProDefIdTaskDefKey(String procDefId, String taskDefKey);

  /**
   * Returns TaskEntity from the engine's impl.persistence package, a concrete internal class,
   * instead of the public Task interface the other lookups return.
   */
  public TaskEntity getTaskEntity(String taskId);

  public List<TaskEntity> getTasks(String proInstId);

  public Map<String, Object> getFlowVarsByTaskId(String taskId);

  /**
   * Single-Task lookups here each have a List counterpart taking the same keys, for cases where
   * several tasks can match.
   */
  public Task getTaskByBusinessKey(String businessKey);

  public Task getTaskByProInst(ProcessInstance processInstance);

  public Task getTaskByProInstIdTaskDefKey(String proInstId, String taskDefKey);

  public List<Task> getTasksByProInstIdTaskDefKey(String proInstId, String taskDefKey);

  public Task getTaskByProInstIdExecutionIdTaskDefKey(String proInstId, String executionId, String taskDefKey);

  public List<Task> getTasksByBusinessKey(String businessKey);

  public List<Task> getTasksByProInstId(String proInstId);

  public List<Task> getTasksByProInstIdExecutionId(String proInstId, String executionId);

  /**
   * Historic mirror of the three-key runtime lookup; its first parameter is spelled prcInstId.
   */
  public HistoricTaskInstance getHisTaskByProInstIdExecutionIdTaskDefKey(String prcInstId, String executionId, String taskDefKey);

  public List<HistoricTaskInstance> getHisTaskByProInstIdTaskDefKey(String proInstId, String taskDefKey);

  public Task getTaskByExecutionId(String executionId);

  public List<Task> getTasksByExecutionId(String executionId);

  public Long getTasksSize(String procInstId, String taskDefKey);

  /**
   * 获取在此节点之前的任务
   *
   * @param taskId
   *        任务Id
   * @return 前环节任务
   */
  public NodeTran getBeforeNodeTask(String taskId);

  /**
   * 获取在此节点之后的任务
   *
   * @param taskId
   *        任务Id
   * @param includeAllNode
   *        是否包含网关
   * @param includeSubProcessNode
   *        是否包含子流程
   * @return 后环节任务
   */
  public List<NodeTran> getAfterNodeTask(String taskId, boolean includeAllNode, boolean includeSubProcessNode);

  /**
   * 获取此节点之后任务的用户信息集合
   *
   * @param taskId
   *        任务Id
   * @param includeAllNode
   *        是否包含网关
   * @param includeSubProcessNode
   *        是否包含子流程
   * @return 节点之后任务的用户信息集合
   */
  public Map<String, NodeTranUser> getAfterNodeTaskUser(String taskId, boolean includeAllNode, boolean includeSubProcessNode);

  /**
   * 获取任务办理人的数量
   *
   * @param taskId
   *        任务Id
   * @return 任务办理人数量
   */
  public Long getUsersSizeByTask(String taskId);

  /**
   * 获取任务办理人的数量
   *
   * @param task
   *        任务
   * @return 任务办理人数量
   */
  public Long getUsersSizeByTask(Task task);

  /**
   * 获取任务办理人员
   *
   * @param taskId
   *        任务Id
   * @return 任务办理人员
   */
  public List<User> getUsersByTask(String taskId);

  /**
   * 获取任务办理人员
   *
   * @param task
   *        任务
   * @return 任务办理人员
   */
  public List<User> getUsersByTask(Task task);

  public HistoricTaskInstance getPreHisTaskInstByCurrentTaskId(String taskId);

  public HistoricTaskInstance getStartHisTaskInstByCurrentTaskId(String taskId);

  public HistoricTaskInstance getStartHisTaskInstByProInstId(String proInstId);

  /**
   * Takes a historic task instance rather than an id.
   */
  public void rejecttoPreTaskSetAssignee(HistoricTaskInstance historicTaskInstance);

  /**
   * Reject overloads mirror the completeTask shapes: optional comment, optional flow variables, no
   * destination key.
   */
  public void rejecttoPreTask(String taskId, Map<String, Object> flowVars);

  public void rejecttoPreTask(String taskId);

  public void rejecttoPreTask(String taskId, String comment, Map<String, Object> flowVars);

  public void rejecttoPreTask(String taskId, String comment);

  /**
   * Takes a process instance id, not a task id.
   */
  public void suspend(String proInstId);


  /**
   * @description 获取已完成流程任务
   */
  public List<Object[]> getHisTaskForMSSql2005(String proInstId);

  /**
   * Returns one String for a process instance, where the declaration above returns rows as Object
   * arrays.
   */
  public String getCurrentTaskForMSSql2005(String proInstId);

  /**
   * From here on counts return primitive long, so they can never be null, unlike the boxed Long
   * counts earlier.
   */
  public long getWaitForHandlerTaskSize();

  public List<Task> getWaitForHandlerTask();

  public List<Task> getWaitForHandlerTask(Integer pageNumber, Integer numPerPage);

  public long getWaitForHandlerTaskSizeByUserId(String userId);

  public long getWaitForHandlerTaskSizeByUserId(String userId, String taskName);

  public List<Task> getWaitForHandlerTaskByUserId(String userId);

  /**
   * Paged per-user variants take pageNumber and numPerPage first and the user id after them, the
   * reverse of the native SQL paged methods.
   */
  public List<Task> getWaitForHandlerTaskByUserId(Integer pageNumber, Integer numPerPage, String userId);

  public List<Task> getWaitForHandlerTaskByUserId(Integer pageNumber, Integer numPerPage, String userId, String taskName);

  /**
   * The completed, finish and completedFinish groups each repeat one six-method pattern: total
   * count, full list, paged list, then count, list and paged list by user id.
   */
  public long getCompletedTaskSize();

  public List<HistoricTaskInstance> getCompletedTask();

  public List<HistoricTaskInstance> getCompletedTask(Integer pageNumber, Integer numPerPage);

  public long getCompletedTaskSizeByUserId(String userId);

  public List<HistoricTaskInstance> getCompletedTaskByUserId(String userId);

  public List<HistoricTaskInstance> getCompletedTaskByUserId(Integer pageNumber, Integer numPerPage, String userId);

  /**
   * The per-process-instance group breaks that pattern, since its paged overload sits further
   * down, after getEndHisTaskByBusinessKey.
   */
  public long getHisTaskInstsSizeByProInstId(String proInstId);

  public List<HistoricTaskInstance> getHisTaskInstsByProInstId(String proInstId);

  public String getEndHisTaskByBusinessKey(String businessKey);

  /**
   * 分页查询流程实例的历史任务
   *
   * @param pageNumber
   *        页码
   * @param numPerPage
   *        每页条数
   * @param proInstId
   *        流程实例Id
   */
  public List<HistoricTaskInstance> getHisTaskInstsByProInstId(Integer pageNumber, Integer numPerPage, String proInstId);

  public long getFinishTaskSize();

  public List<HistoricTaskInstance> getFinishTask();

  public List<HistoricTaskInstance> getFinishTask(Integer pageNumber, Integer numPerPage);

  public long getFinishTaskSizeByUserId(String userId);

  public List<HistoricTaskInstance> getFinishTaskByUserId(String userId);

  public List<HistoricTaskInstance> getFinishTaskByUserId(Integer pageNumber, Integer numPerPage, String userId);

  public long getCompletedFinishTaskSize();

  public List<HistoricTaskInstance> getCompletedFinishTask();

  public List<HistoricTaskInstance> getCompletedFinishTask(Integer pageNumber, Integer numPerPage);

  public long getCompletedFinishTaskSizeByUserId(String userId);

  public List<HistoricTaskInstance> getCompletedFinishTaskByUserId(String userId);

  public List<HistoricTaskInstance> getCompletedFinishTaskByUserId(Integer pageNumber, Integer numPerPage, String userId);

  /**
   * 委派任务
   *
   * @param taskId
   *        任务编号
   * @param userId
   *        用户账号
   */
  public void delegateTask(String taskId, String userId);

  /**
   * 被委派人完成任务
   *
   * @param taskId
   *        任务编号
   * @param variables
   *        流程变量
   */
  public void resolveTask(String taskId, Map<String, Object> variables);

  /**
   * 被委派人完成任务
   *
   * @param taskId
   *        任务编号
   * @param comment
   *        审批意见
   * @param variables
   *        流程变量
   */
  public void resolveTask(String taskId, String comment, Map<String, Object> variables);

  /**
   * 被委派人完成任务
   *
   * @param taskId
   *        任务编号
   */
  public void resolveTask(String taskId);

  public void resolveTaskWithDest(String taskId, Map<String, Object> flowVars, String taskDefKey);

  public void resolveTaskWithDest(String taskId, String taskDefKey);

  public void resolveTaskWithDest(String taskId, String comment, Map<String, Object> flowVars, String taskDefKey);

  /**
   * Names its last parameter destination, but it sits in the same position as taskDefKey in the
   * other WithDest overloads.
   */
  public void resolveTaskWithDest(String taskId, String comment, String destination);

  /**
   * @description 获取任务完成所耗费的工作日、工时
   */
  public Map<String, String> getDuration(String proInstId);

}
