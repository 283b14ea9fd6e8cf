/*
 * Sends Activiti task-completion events on to TaskCompleteService, with the ids that
 * BaseTaskListener.notify extracted.
 */
package bap.plugins.bpm.core.service.listener;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.strongbox.base.listener.bpm.service.TaskCompleteService;

import org.activiti.engine.delegate.DelegateTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务完成时执行此监听器
 */
@Service
public class TaskCompleteListener extends BaseTaskListener {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TaskCompleteService taskCompleteService;
	
	@Override
	protected void execute(DelegateTask delegateTask, String proDefId, String proInstId, String executionId,
			String taskDefKey) {		
		// If autowiring did not fill the field, the service is fetched from the Spring context on
		// first use and stored, so later notifications reuse it.
		if(taskCompleteService == null) {
			taskCompleteService = (TaskCompleteService) SpringContextHolder.getBean(TaskCompleteService.class);
		}
		taskCompleteService.execute(delegateTask, proDefId, proInstId, executionId, taskDefKey);
	}
	
	
}
