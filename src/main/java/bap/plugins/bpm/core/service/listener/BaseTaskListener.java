/*
 * Adapts Activiti's TaskListener callback into a template method. notify reads the process
 * definition id, process instance id, execution id and task definition key from the delegate task.
 * It passes them, with the task itself, to the subclass's execute.
 */
package bap.plugins.bpm.core.service.listener;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.springframework.stereotype.Service;

@Service
public abstract class BaseTaskListener implements TaskListener{
	
	@Override
	public void notify(DelegateTask delegateTask) {
		String proDefId = delegateTask.getProcessDefinitionId();
		String proInstId = delegateTask.getProcessInstanceId();
		String executionId = delegateTask.getExecutionId();
		String taskDefKey = delegateTask.getTaskDefinitionKey();
		execute(delegateTask, proDefId, proInstId, executionId, taskDefKey);
	}
	
	protected abstract void execute(DelegateTask delegateTask,String proDefId,String proInstId,String executionId,String taskDefKey) ;
}
