/*
 * Sends Activiti task-creation events on to TaskCreateService, with the ids that
 * BaseTaskListener.notify extracted.
 */
package bap.plugins.bpm.core.service.listener;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.strongbox.base.listener.bpm.service.TaskCreateService;

import org.activiti.engine.delegate.DelegateTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务创建时执行此监听器
 * 
 */
@Service
public class TaskCreateListener extends BaseTaskListener{

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TaskCreateService taskCreateService;
	
	@Override
	protected void execute(DelegateTask delegateTask,String proDefId,String proInstId,String executionId,String taskDefKey) {
		// If autowiring did not fill the field, the service is looked up from the Spring context
		// on first use and cached in the field for later calls.
		if(taskCreateService == null){
			taskCreateService = (TaskCreateService) SpringContextHolder.getBean(TaskCreateService.class);
		}
		taskCreateService.execute(delegateTask, proDefId, proInstId, executionId, taskDefKey);
	}
}
