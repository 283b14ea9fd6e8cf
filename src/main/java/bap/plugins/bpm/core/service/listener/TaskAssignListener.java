/*
 * Sends Activiti task-assignment events on to TaskAssignService, with the ids that
 * BaseTaskListener.notify extracted.
 */
package bap.plugins.bpm.core.service.listener;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.strongbox.base.listener.bpm.service.TaskAssignService;

import org.activiti.engine.delegate.DelegateTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务指派时执行此监听器
 */
@Service
public class TaskAssignListener extends BaseTaskListener {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TaskAssignService taskAssignService;
	
	@Override
	protected void execute(DelegateTask delegateTask,String proDefId,String proInstId,String executionId,String taskDefKey) {
		// If autowiring did not fill the field, the service is fetched from the Spring context
		// here and kept in the field, so later calls skip the lookup.
		if(taskAssignService == null) {
			taskAssignService = (TaskAssignService) SpringContextHolder.getBean(TaskAssignService.class);
		}
		taskAssignService.execute(delegateTask, proDefId, proInstId, executionId, taskDefKey);
	}
	
}
