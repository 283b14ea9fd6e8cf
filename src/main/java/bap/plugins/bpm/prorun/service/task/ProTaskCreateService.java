package bap.plugins.bpm.prorun.service.task;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.VarPre;

import java.text.ParseException;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务办理人设置
 * 
 * 说明
 * 转交、委托及候选人/候选组设置
 * 
 */
@Service
public class ProTaskCreateService extends BaseService {

	@Autowired
	private ProTaskService bpmProTaskService;
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPIdentityService bpIdentityService;

	/**
	 * 手动转交设置办理人
	 * 
	 * 说明:
	 * 设置任务归属人和任务办理人
	 * 
	 * @param task 
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务节点定义
	 * @param ownUserId 任务归属人ID
	 * @param assigneeUserId 任务办理人ID
	 * @throws ParseException
	 */
	public void setAssigneeTransfer(Task task,String proDefId,String taskDefKey,String ownUserId,String assigneeUserId) throws ParseException {
		// The result of this lookup is not kept; the task is identified by its instance, execution
		// and task ids.
		bpmProTaskService.getProTask(task.getProcessInstanceId(),task.getExecutionId(), task.getId());
		// Owner is set before the assignee. The owner records who holds the task and the assignee
		// is who handles it.
		bpTaskService.taskSetOwner(task.getId(),ownUserId);
		bpTaskService.taskSetAssignee(task.getId(),assigneeUserId);
	}
	
	/**
	 * 手动委托设置办理人
	 * 
	 * 说明:
	 * 设置任务归属人，并委托给列表中的第一个用户
	 * 
	 * @param task 
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务节点定义
	 * @param ownUserId 任务归属人ID
	 * @param assigneeUserIds 被委托人ID(逗号分隔)
	 * @throws ParseException
	 */
	public void setAssigneeDelegate(Task task,String proDefId,String taskDefKey,String ownUserId,String assigneeUserIds) throws ParseException {
		bpmProTaskService.getProTask(task.getProcessInstanceId(),task.getExecutionId(), task.getId());
		// Variable name is the enum constant name plus the task id, and the value is the id
		// itself. For example, task "42" stores BPM_PRORUNVAR_42 = "42".
		bpTaskService.setTaskVar(task.getId(),VarPre.BPM_PRORUNVAR_.name()+task.getId(),task.getId());//表变量存入TASK_ID_
		bpTaskService.taskSetOwner(task.getId(), ownUserId);
		// Only the first id is used: "u1,u2" delegates to "u1". A string with no comma is used
		// whole, and "" yields one empty element.
		bpTaskService.delegateTask(task.getId(),assigneeUserIds.split(",")[0]);//委托给列表中的第一个用户
	}
	
	/**
	 * 自动委托设置办理人
	 * 
	 * 说明:
	 * 办理人和归属人都设置为自动委托人
	 * 
	 * @param bpmProTask 
	 * @param delegateTask 
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务节点定义
	 * @param userId 自动委托人ID
	 * @throws ParseException
	 */
	public void setAssigneeAutoDelegate(ProTask bpmProTask,DelegateTask delegateTask, String proDefId, String taskDefKey, String userId)
			throws ParseException {
		// Uses the same naming as the manual delegate: the prefix plus the task id, with the task
		// id as the value.
		delegateTask.setVariable(VarPre.BPM_PRORUNVAR_.name()+delegateTask.getId(),delegateTask.getId());//delegateTask变量存入表ACT_RU_VARIABLE
		// Assignee and owner are the same user, so the task has no separate holder to return to.
		delegateTask.setAssignee(userId);//设置办理人
		delegateTask.setOwner(userId);//设置归属人
	}

	
	/**
	 * 将用户组添加为任务候选组
	 * 
	 * @param bpmProTask
	 * @param delegateTask
	 * @param proDefId
	 * @param taskDefKey
	 * @param groupId
	 * @throws ParseException
	 */
	public void addUserOfTaskFromGroup(ProTask bpmProTask,DelegateTask delegateTask, String proDefId, String taskDefKey,
			String groupId) throws ParseException {
		bpIdentityService.addGroupOfTask(delegateTask.getId(),groupId);
	}

	/**
	 * 将用户添加为任务候选人
	 * 
	 * @param bpmProTask
	 * @param delegateTask
	 * @param proDefId
	 * @param taskDefKey
	 * @param userId
	 * @throws ParseException
	 */
	public void addUserOfTask(ProTask bpmProTask,DelegateTask delegateTask, String proDefId, String taskDefKey,
			String userId) throws ParseException {
		bpIdentityService.addUserOfTask(delegateTask.getId(), userId);
	}
	
	
	public void completeTask(String taskId){
		bpTaskService.getTask(taskId);
		bpTaskService.completeTask(taskId);
	}
	
}
