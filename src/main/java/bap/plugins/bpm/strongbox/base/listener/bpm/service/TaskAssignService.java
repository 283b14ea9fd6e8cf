/*
 * Handles who a newly entered task node is assigned to and makes sure a matching ProTask exists
 * for it. On entry it checks a per-task variable named from the BPM_PRORUNVAR_ prefix plus the
 * task id. If that variable is absent, it loads the ProTask and takes one of three branches based
 * on run state and assignee. If the variable is present, it is removed instead. Missing services
 * are fetched from the Spring context on first use.
 */
package bap.plugins.bpm.strongbox.base.listener.bpm.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.plugins.bpm.prorun.service.task.ProTaskCreateService;
import bap.plugins.bpm.prorun.service.task.ProTaskService;

import java.text.ParseException;
import java.util.List;

import org.activiti.engine.delegate.DelegateTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 关于Task在ProRun（流程实例）中的分配人及相关操作的Service
 * </p>
 */
@Service
public class TaskAssignService extends BaseService {

	private static final long				serialVersionUID					= 1L;

	/**
	 * Each of the three injected services may be null when the bean is used outside normal
	 * injection, so every use below first falls back to a lookup through SpringContextHolder.
	 */
	@Autowired
	private BPIdentityService				bpIdentityService;

	@Autowired
	private ProTaskService					proTaskService;

	@Autowired
	private ProTaskCreateService			bpmTaskCreateService;
	
	/**
	 * 提交流程实例：
	 * 在创建进入当前节点时，处理当前节点任务的分配人
	 *
	 * @param delegateTask
	 *            谁做
	 * @param proDefId
	 *            流程定义Id
	 * @param proInstId
	 *            流程实例Id
	 * @param executionId
	 *            第一个进入此节点的Execution的Id
	 * @param taskDefKey
	 *            节点Id
	 */
	public void execute(DelegateTask delegateTask,
			String proDefId, String proInstId, String executionId,
			String taskDefKey) {
		
		// 检查当前Assignee(人员)是否已经存在ProTask中了
		Object variable = delegateTask.getVariable(VarPre.BPM_PRORUNVAR_	.name() + delegateTask.getId());
		// 没有存在，那么创建一个对应的proTask，并处理相关user字段
		if (variable == null) {
			if (proTaskService == null) {
				proTaskService = (ProTaskService) SpringContextHolder.getBean(ProTaskService.class);
			}
			// This ProTask is passed to both delegation calls below; in the START branch it is
			// loaded but not used.
			ProTask bpmProTask = proTaskService.getProTask(proInstId, executionId,
					delegateTask.getId());

			// 处理节点的分配权限
			try {
				// 1）取出ProTask中的分配user信息，设置当前节点任务的分配user，
				// 因为前台直接提交流程时，直接提交到第一个节点。即可以通过delegateTask.getExecution()得到。
				if (ProRunState.START.name().equals(
						(String) delegateTask.getExecution().getVariable(
								ProRun.PRORUNSTATE.getDescription()))) {
					// On the first submit the state variable is still START, so the task's owner
					// is taken from its assignee.
					delegateTask.setOwner(delegateTask.getAssignee());

					// 2）审批过程中，如果设置了SelectUserNextAssignee、SelectUserInComplete事务，处理委派；
				} else if (delegateTask.getAssignee() != null) {
					if (bpmTaskCreateService == null) {
						bpmTaskCreateService = (ProTaskCreateService)SpringContextHolder.getBean(ProTaskCreateService.class);
					}
					// The assignee set on the task, together with the loaded ProTask, definition
					// id and node key, is handed to setAssigneeAutoDelegate.
					bpmTaskCreateService.setAssigneeAutoDelegate(bpmProTask,
							delegateTask, proDefId, 
							taskDefKey, delegateTask.getAssignee());
					
					// 3）流程已经运行过，当前节点是由分配权限变量进入。
				} else {
					if (bpIdentityService == null) {
						bpIdentityService = (BPIdentityService)SpringContextHolder.getBean(BPIdentityService.class);
					}
					// With no assignee, candidate user ids are resolved from the task id. A null
					// or empty list adds no users. Otherwise addUserOfTask is called once per id,
					// in list order.
					List<String> userIds = bpIdentityService.getUserIdsByTaskId(delegateTask.getId());
					if (userIds != null && userIds.size() > 0) {
						if (bpmTaskCreateService == null) {
							bpmTaskCreateService = (ProTaskCreateService)SpringContextHolder.getBean(ProTaskCreateService.class);
						}
						for (String userId : userIds) {
							bpmTaskCreateService.addUserOfTask(bpmProTask, delegateTask,proDefId, taskDefKey,userId);
						}
					}
				}
			} catch (ParseException e) {
				// A ParseException from either create-service call is printed and swallowed, so
				// execute still returns normally and the task proceeds.
				e.printStackTrace();
			}
		} else {
			// 存在了，那么RemoveVariable（会自动创建对应的ProTask），防止节点拒绝回退时，永远无法进入节点
			delegateTask.removeVariable(VarPre.BPM_PRORUNVAR_.name() + delegateTask.getId());
		}
	}
	
}
