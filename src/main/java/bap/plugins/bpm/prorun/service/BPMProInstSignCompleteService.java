/*
 * Reads the engine's multi-instance counters from the execution and reports completion once the
 * finished instances reach the total.
 */
package bap.plugins.bpm.prorun.service;

import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.springframework.stereotype.Service;

/**
 * 
 * @action	会签（多实例任务）完成条件，流程定义中以 ${signComplete.isComplete(execution)} 调用
 */
@Service("signComplete")
public class BPMProInstSignCompleteService {

	/**
	 * @action	所有会签实例都已完成时，会签任务完成
	 * @param execution 多实例执行
	 * @return 是否完成
	 */
	public boolean isComplete(ActivityExecution execution) {
		Number completed = (Number) execution.getVariable("nrOfCompletedInstances");
		Number all = (Number) execution.getVariable("nrOfInstances");
		// A missing counter gives false; for example 2 of 3 gives false and 3 of 3 gives true.
		return completed != null && all != null && completed.intValue() >= all.intValue();
	}
}
