/*
 * Builds ProcessInfo view objects for lists of running executions, historic process instances,
 * open tasks and historic tasks, which are then shown in the process and task lists. Each public
 * method loops over its input and passes each item to a private builder. The builder gathers the
 * process definition, the runtime, top-level and historic instances, the start user and
 * department, a description variable, a business code and a map of current handlers. The _Bus
 * variants pass a field list and query filters to getBusFieldsValue, and they drop every item
 * whose builder returned null because that call yielded null. The class keeps no mutable state of
 * its own, only injected services.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @ClassName: BPMProcessInfoService
 * @Description: 流程实例信息传输服务类
 */
@Service
public class BPMProcessInfoService extends BaseService{
	
	/**
	 * Used only by the two getProInst_AttendedProInfoUnFinish builders, which load the definition
	 * directly instead of through bpDefinitionService.
	 */
	@Autowired
	private RepositoryService repositoryService;
	
	@Autowired
	private BPInstanceService bpInstanceService;
	
	@Autowired
	private BPTaskService bpTaskService;
	
	@Autowired
	private BPDefinitionService bpDefinitionService;
	
	@Autowired
	private BPIdentityService bpIdentityService;
	
	/**
	 * Used only in getTask_WaitForHandlerProInfo, to read the task-level wait-handling prompt for
	 * a definition and task key.
	 */
	@Autowired
	private ProDefSetService proDefSetService;
	
	//引入服务接口层
	@Autowired
	private BPMBaseService baseService;
	
	//引入BPMBusEntityService
	@Autowired
	private BPMBusEntityService bpmBusEntityService;
	
	/**
	 * @Title: getProInst_CanProInfoUnfinishList
	 * @Description: 获得流程实例信息(正在进行中的)
	 * @param @param executionList
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_CanProInfoUnfinishList(List<Execution> executionList) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (Execution execution : executionList) {
			// No filters are passed. Every builder result is added as is, including a null one,
			// because this loop has no null check, unlike the _Bus variant.
			ProcessInfo processInfo = getProInst_CanProInfoUnfinish(execution,null,null);

				processInfoList.add(processInfo);
			
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getProInst_CanProInfoUnfinishList_Bus
	 * @Description: 流程实例列表信息(包含业务字段值)
	 * @param @param executionList
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_CanProInfoUnfinishList_Bus(List<Execution> executionList, String showBusFields, Map<String, Object> queryBusFields) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (Execution execution : executionList) {
			// The builder returns null when getBusFieldsValue yields null for this execution's
			// business key and filters. Such executions are left out, so the result can be shorter
			// than the input.
			ProcessInfo processInfo = getProInst_CanProInfoUnfinish(execution,showBusFields,queryBusFields);
			if(processInfo==null){
				continue;
			}
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getProInst_CanProInfoUnfinish
	 * @Description: 获得流程实例信息(正在进行中的) 单个
	 * @param @param execution
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	private ProcessInfo getProInst_CanProInfoUnfinish(Execution execution,String showBusFields, Map<String, Object> queryBusFields) {
		// Resolves everything from one running execution. It loads the process instance and the
		// task bound to the execution, then walks up to the top-level instance. The definition
		// comes from the current instance, while the historic instance, start user and business
		// key come from the top-level one. It needs a task for the execution, because
		// task.getName() is read right away.
		ProcessInfo processInfo = new ProcessInfo();
		//当前流程实例
		ProcessInstance processInstance
			= bpInstanceService.getProInstByProInstId(execution.getProcessInstanceId());
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		//当前执行所在的当前任务
		Task task = bpTaskService
				.getTaskByExecutionId(execution.getId());
		// Seeds the chain map with the current instance first, before findSuperProInst adds
		// further entries after it.
		processInstanceMap.put(processInstance, task.getName());
		//顶层流程实例
		ProcessInstance topProcessInstance
					= bpInstanceService.findSuperProInst(processInstance.getProcessInstanceId(), processInstanceMap);
		//流程定义
		ProcessDefinition processDefinition
			= bpDefinitionService.getProDefByProDefId(processInstance.getProcessDefinitionId());
		//顶层历史流程实例
		HistoricProcessInstance historicProcessInstance
							= bpInstanceService.getHisProInstByProInstId(topProcessInstance.getProcessInstanceId());
		// Both the current instance and the top-level instance are stored, so callers can tell a
		// sub-process apart from its root.
		processInfo.setExecution(execution);
		processInfo.setProcessInstance(processInstance);
		processInfo.setTopProcessInstance(topProcessInstance);
		//处理流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Object []keySet=processInstanceMap.keySet().toArray();
		// The keys and values arrays line up index by index, since ListOrderedMap returns both in
		// insertion order.
		Object []values=processInstanceMap.values().toArray();
		processInstanceMap.clear();
		// Re-inserts the entries from last to first, which reverses the iteration order. For
		// example, entries A, B, C become C, B, A, so the current instance, inserted first, ends
		// up last.
		for (Integer i = keySet.length-1;i>=0;--i)
			processInstanceMap.put(keySet[i], values[i]);
		processInfo.setProcessInstanceMap(processInstanceMap);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setHistoricProcessInstance(historicProcessInstance);
		processInfo.setTask(task);
		// The start user comes from the top-level historic instance, not from the current
		// sub-instance.
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(historicProcessInstance.getStartUserId()));
		// The assignee user is looked up only when the task is claimed. Otherwise taskAssignee
		// stays unset.
		if (task.getAssignee() != null){
			processInfo.setTaskAssignee(
					bpIdentityService.getUserByUserId(task.getAssignee()));	
		}
		
		//获取部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(task.getAssignee()));
		//获取任务描述
		Object var = bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), "task_desc");
		// Falls back to the variable keyed by ProInfo.PROINSTDESC only when no "task_desc"
		// variable exists. var keeps the first non-null lookup.
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		// Stores the variable object itself, not its text value.
		processInfo.setTask_desc(var);
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(topProcessInstance.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// Maps to an empty string when the variable is missing or its value is null, and otherwise
		// to the value's toString. The code is read from the top-level instance.
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		processInfo.setBusCode(busCode);
		//当前流程实例下的任务
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(historicProcessInstance.getId()));
		
		//业务字段赋值
		Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(), task.getTaskDefinitionKey(), ProRunState.TASK.name(),historicProcessInstance.getBusinessKey(),showBusFields,queryBusFields);
		// Business fields are keyed by the current definition and task key with the TASK state,
		// plus the business key of the top-level historic instance. A null result discards all the
		// work done so far and makes the caller skip this execution.
		if(busFieldsValue==null){
			return null;
		}
		processInfo.setBusFieldsValue(busFieldsValue);
		
		
		//增加当前处理人
		Map<String,String> currentTaskMap = new ListOrderedMap();
		// Builds an ordered map from assignee first name to task creation time. Unassigned tasks
		// and unknown users share the key "". When two tasks produce the same key, the later date
		// replaces the earlier one, and the key keeps its first position.
		for(Task taskSignle:processInfo.getTaskList()){
			String taskAssigneeName="";
			if(taskSignle.getAssignee()!=null){
				User taskAssignee =bpIdentityService.getUserByUserId(taskSignle.getAssignee());	
				if(taskAssignee!=null){
					taskAssigneeName=taskAssignee.getFirstName();
				}
			}
			// Formats to minute precision, without seconds. A new formatter is created for each
			// task.
			String taskCreateDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
					taskSignle.getCreateTime());		
			currentTaskMap.put(taskAssigneeName, taskCreateDate);
		}
		processInfo.setCurrentTaskMap(currentTaskMap);
		
		// Returns a fully populated object. The only null path is the business-field check above.
		return processInfo;
	}
	/**
	 * @Title: getProInst_AttendedProInfoFinishList
	 * @Description: 获得参与的流程实例信息(已经结束的)
	 * @param @param historicProcessInstances
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_AttendedProInfoFinishList(List<HistoricProcessInstance> historicProcessInstances) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// Builds with no filters. The result is added even when it is null.
			ProcessInfo processInfo = getProInst_AttendedProInfoFinish(historicProcessInstance,null,null);
				
				// No null check here, unlike getProInst_AttendedProInfoFinishList_Bus.
				processInfoList.add(processInfo);
			
		}
		return processInfoList;
	}
	
	
	/**
	 * @Title: getProInst_AttendedProInfoFinishList_Bus
	 * @Description: 参与的流程实例信息(已经结束的)业务字典
	 * @param @param historicProcessInstances
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_AttendedProInfoFinishList_Bus(List<HistoricProcessInstance> historicProcessInstances, String showBusFields, Map<String, Object> queryBusFields) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// Skips instances whose business-field lookup returned null, so only matching finished
			// instances remain.
			ProcessInfo processInfo = getProInst_AttendedProInfoFinish(historicProcessInstance,showBusFields,queryBusFields);
			if(processInfo==null){
				continue;
			}
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getProInst_AttendedProInfoFinish
	 * @Description: 获得参与的流程实例信息(已经结束的) 单个
	 * @param @param processInstance
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	private ProcessInfo getProInst_AttendedProInfoFinish(HistoricProcessInstance processInstance,String showBusFields,Map<String, Object> queryBusFields) {
		// Handles a finished historic instance. The business fields are queried first, with a null
		// task key and the FINISH state. A null result returns before any ProcessInfo is created.
		ProcessDefinition processDefinition
		= bpDefinitionService.getProDefByProDefId(processInstance.getProcessDefinitionId());
	   
		//业务字段赋值
		Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(), null, ProRunState.FINISH.name(),processInstance.getBusinessKey(),showBusFields,queryBusFields);
		if(busFieldsValue==null){
			return null;
		}
		// No runtime instance, task list or current-handler map is set here, only historic data.
		ProcessInfo processInfo = new ProcessInfo();
		processInfo.setBusFieldsValue(busFieldsValue);
		
		processInfo.setHistoricProcessInstance(processInstance);
		processInfo.setProcessDefinition(processDefinition);
		//获得发起人名称
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(processInstance.getStartUserId()));
		//所有任务节点
		List<HistoricTaskInstance> historicTaskInstanceList = bpTaskService
				.getHisTaskInstsByProInstId(processInstance.getId());
		// Orders the historic tasks with the shared comparator and then reverses them. Index 0
		// therefore holds the task that the comparator places last. At least one historic task is
		// required, because get(0) throws on an empty list.
		Collections.sort(historicTaskInstanceList,
				BPSingleton.getComparatorHisProInst());
		//辅助排序
		Collections.reverse(historicTaskInstanceList);
		//获取最后任务的处理人
		String endUserId=historicTaskInstanceList.get(0).getAssignee();
		
		// endUserName falls back to "" in two cases: when the last task had no assignee, and when
		// the assignee id no longer resolves to a user. Otherwise it takes the user's first name.
		if (endUserId == null){
			processInfo.setEndUserName("");
		}
		else{
			processInfo.setEndUser(bpIdentityService.getUserByUserId(endUserId));
			//如果该用户不存在的时候，也设置为空串
			if(processInfo.getEndUser()==null){
				processInfo.setEndUserName("");
			}else{
				processInfo.setEndUserName(processInfo.getEndUser().getFirstName());
			}			
		}
		//获取部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(processInstance.getStartUserId()));
		//获取任务描述
		Object var = bpInstanceService.getHisProInstVar(processInstance.getId(), "task_desc");
		// Same two-step description lookup as the running case, keyed by this historic instance's
		// id.
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(processInstance.getId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		processInfo.setTask_desc(var);
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(processInstance.getId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// The business code is read from this instance itself, because a finished instance has no
		// top-level instance resolved here.
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		processInfo.setBusCode(busCode);
		// Always a populated object once the business-field check has passed.
		return processInfo;
	}
	
	/**
	 * @Title: getProInst_ProInfoStartList
	 * @Description: 获得流程实例信息(由我发起) for 流程实例查询
	 * @param @param historicProcessInstances
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_ProInfoStartList(List<HistoricProcessInstance> historicProcessInstances) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// Unfiltered variant. Each result, null or not, is appended.
			ProcessInfo processInfo = getProInst_ProInfoStart(historicProcessInstance,null,null);
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	 
	/**
	 * @Title: getProInst_ProInfoStartList_Bus
	 * @Description: 获得流程实例信息(由我发起) for 流程实例查询
	 * @param @param historicProcessInstances
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_ProInfoStartList_Bus(List<HistoricProcessInstance> historicProcessInstances, String showBusFields, Map<String, Object> queryBusFields) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// Only instances with a non-null business-field result are kept.
			ProcessInfo processInfo = getProInst_ProInfoStart(historicProcessInstance,showBusFields,queryBusFields);
			if(processInfo==null){
				continue;
			}
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getProInst_ProInfoStart
	 * @Description: 参与的流程实例信息(由我发起) 
	 * @param @param historicProcessInstance
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	private ProcessInfo getProInst_ProInfoStart(
			HistoricProcessInstance historicProcessInstance,String showBusFields, Map<String, Object> queryBusFields) {
		// Fetches the open tasks first, because the first task's definition key feeds the
		// business-field lookup for running instances.
		ProcessInfo processInfo = new ProcessInfo();
		//所有任务节点
		List<Task> taskList = bpTaskService.getTasksByProInstId(historicProcessInstance.getId());
		processInfo.setTaskList(taskList);
		
		ProcessDefinition processDefinition
				= bpDefinitionService.getProDefByProDefId(historicProcessInstance.getProcessDefinitionId());
		//业务字段赋值
		if(historicProcessInstance.getEndTime() == null){
			// A running instance, one with no end time, queries with the first open task's key and
			// the TASK state, or with a null key when no task is open. A null result makes the
			// caller skip the instance.
			Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(), processInfo.getTaskList().isEmpty() ? null : processInfo.getTaskList().get(0).getTaskDefinitionKey(), ProRunState.TASK.name(),historicProcessInstance.getBusinessKey(),showBusFields,queryBusFields);
			if(busFieldsValue==null){
				return null;
			}
			processInfo.setBusFieldsValue(busFieldsValue);
		}else{
			// A finished instance queries with a null task key and the FINISH state. As in the
			// running branch, null means the instance is skipped.
			Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(), null, ProRunState.FINISH.name(),historicProcessInstance.getBusinessKey(),showBusFields,queryBusFields);
			if(busFieldsValue==null){
				return null;
			}
			processInfo.setBusFieldsValue(busFieldsValue);
		}
		
		// The runtime instance is stored as returned, alongside the historic one, even for
		// finished instances.
		ProcessInstance processInstance
		= bpInstanceService.getProInstByProInstId(historicProcessInstance.getId());
			processInfo.setHistoricProcessInstance(historicProcessInstance);
			processInfo.setProcessDefinition(processDefinition);
			processInfo.setProcessInstance(processInstance);
			
			//添加当前办理人
			Map<String,String> currentTaskMap = new ListOrderedMap();
			// Accumulates the assignee ids of the open tasks as a comma-separated string, built in
			// the same loop as the handler map.
			String currentUserIds = "";
			for(Task task : processInfo.getTaskList()){
				String taskAssigneeName="";
				if(task.getAssignee()!=null){
					User taskAssignee =bpIdentityService.getUserByUserId(task.getAssignee());	
					if(taskAssignee!=null){
						taskAssigneeName=taskAssignee.getFirstName();
					}
				}
				String taskCreateDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
						task.getCreateTime());		
				currentTaskMap.put(taskAssigneeName, taskCreateDate);
				// Each id is followed by a comma. A null assignee is appended as the text null,
				// because string concatenation renders null that way.
				currentUserIds += task.getAssignee() + ",";
			}
			//当前办理人id，逗号分隔
			processInfo.setCurrentUserIds(currentUserIds.length()>0 ? currentUserIds.substring(0,currentUserIds.length()-1) : "" );
			// Unassigned tasks and unknown users share the key "". Duplicate names keep only the
			// last creation time.
			processInfo.setCurrentTaskMap(currentTaskMap);
			
			//获得发起人名称
			processInfo.setStartUser(bpIdentityService
					.getUserByUserId(historicProcessInstance.getStartUserId()));
			//获取任务描述
			Object var = bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), "task_desc");
			if(var == null){
				 var = 
						bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), 
								ProInfo.PROINSTDESC.getDescription());
			}
			processInfo.setTask_desc(var);
			//获取业务码
			HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
			// Empty string when the variable or its value is missing. The code is read from this
			// instance, not from a top-level one.
			String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
			processInfo.setBusCode(busCode);
			//获取部门名称
			processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(historicProcessInstance.getStartUserId()));
		// Both business-field branches have already returned null on failure, so reaching here
		// means the fields were set.
		return processInfo;
	}
	/**
	 * @Title: getProInst_AttendedProInfoUnFinishList
	 * @Description: 获得参与的流程信息(正在进行中的)
	 * @param @param historicProcessInstances
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_AttendedProInfoUnFinishList(List<HistoricProcessInstance> historicProcessInstances) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// This one-argument builder never calls getBusFieldsValue and has no null-return path.
			ProcessInfo processInfo = getProInst_AttendedProInfoUnFinish(historicProcessInstance);
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	/**
	 * 
	 * @Title: getProInst_AttendedProInfoUnFinish 
	 * @Description: 获取参与的流程信息(正在进行中的)
	 * @param @param processInstance
	 * @param @return    
	 */
	private ProcessInfo getProInst_AttendedProInfoUnFinish(
			HistoricProcessInstance processInstance) {
		//流程定义
		ProcessDefinition processDefinition
				= repositoryService.getProcessDefinition(processInstance.getProcessDefinitionId());
		//当前流程实例
		ProcessInstance nowProcessInstance
		= bpInstanceService.getProInstByProInstId(processInstance.getId());
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		//顶层流程实例
		ProcessInstance topProcessInstance
					= bpInstanceService.findSuperProInst(nowProcessInstance.getProcessInstanceId(), processInstanceMap);
		// Only the top-level instance is taken from findSuperProInst. The chain map starts empty
		// here, and it is not stored on the result.
		ProcessInfo processInfo = new ProcessInfo();
		processInfo.setHistoricProcessInstance(processInstance);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setProcessInstance(nowProcessInstance);
		// setTaskList and setDepartmentName are each called twice with identical arguments. The
		// later calls overwrite the earlier ones with the same values.
		processInfo.setTopProcessInstance(topProcessInstance);
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(processInstance.getId()));
		//获得发起人名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(processInstance.getStartUserId()));
		// The start user comes from the historic instance passed in, not from the top-level
		// instance.
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(processInstance.getStartUserId()));
		
		//获取部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(processInstance.getStartUserId()));
		//获取任务描述
		Object var = bpInstanceService.getHisProInstVar(nowProcessInstance.getProcessInstanceId(), "task_desc");
		// The description variable is looked up by the runtime instance's id, so a runtime
		// instance must exist for this instance.
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(nowProcessInstance.getProcessInstanceId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		processInfo.setTask_desc(var);
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(nowProcessInstance.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// Empty string when the business-code variable or its value is missing.
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		processInfo.setBusCode(busCode);
		
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(processInstance.getId()));
		
		
		//增加当前处理人
		Map<String,String> currentTaskMap = new ListOrderedMap();
		// Builds the assignee first-name to creation-time map from the open tasks. Unassigned or
		// unknown users map to "", and a repeated name keeps only the last date.
		for(Task taskSignle:processInfo.getTaskList()){
			String taskAssigneeName="";
			if(taskSignle.getAssignee()!=null){
				User taskAssignee =bpIdentityService.getUserByUserId(taskSignle.getAssignee());	
				if(taskAssignee!=null){
					taskAssigneeName=taskAssignee.getFirstName();
				}
			}
			String taskCreateDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
					taskSignle.getCreateTime());		
			currentTaskMap.put(taskAssigneeName, taskCreateDate);
		}
		processInfo.setCurrentTaskMap(currentTaskMap);
					
		// Never null. Business fields are not populated in this variant.
		return processInfo;
	}
	/**
	 * @Title: getProInst_AttendedProInfoUnFinishList_Bus
	 * @Description: 获得参与的流程信息(正在进行中的) 业务字典
	 * @param @param historicProcessInstances
	 * @param @param showBusFields		显示的业务字段
	 * @param @param queryBusFields		查询的业务字段
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getProInst_AttendedProInfoUnFinishList_Bus(List<HistoricProcessInstance> historicProcessInstances, String showBusFields, Map<String, Object> queryBusFields) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricProcessInstance historicProcessInstance : historicProcessInstances) {
			// Calls the three-argument overload, which can return null when business fields don't
			// match. Those instances are skipped.
			ProcessInfo processInfo = getProInst_AttendedProInfoUnFinish(historicProcessInstance,showBusFields,queryBusFields);
			if(processInfo==null){
				continue;
			}
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	/**
	 * @Title: getProInst_AttendedProInfoUnFinish
	 * @Description: 获取参与的流程信息(正在进行中的) 业务字典
	 * @param @param processInstance
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	private ProcessInfo getProInst_AttendedProInfoUnFinish(HistoricProcessInstance processInstance,String showBusFields, Map<String, Object> queryBusFields) {
		//流程定义
		ProcessDefinition processDefinition
				= repositoryService.getProcessDefinition(processInstance.getProcessDefinitionId());
		//当前流程实例
		ProcessInstance nowProcessInstance
		= bpInstanceService.getProInstByProInstId(processInstance.getId());
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		//顶层流程实例
		ProcessInstance topProcessInstance
					= nowProcessInstance == null ? null : bpInstanceService.findSuperProInst(nowProcessInstance.getProcessInstanceId(), processInstanceMap);
		// When no runtime instance is found, topProcessInstance is set to null instead of calling
		// findSuperProInst. The variable lookups below use the historic id, so they don't depend
		// on the runtime instance.
		ProcessInfo processInfo = new ProcessInfo();
		processInfo.setHistoricProcessInstance(processInstance);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setProcessInstance(nowProcessInstance);
		processInfo.setTopProcessInstance(topProcessInstance);
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(processInstance.getId()));
		//获得发起人名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(processInstance.getStartUserId()));
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(processInstance.getStartUserId()));
		
		//获取部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(processInstance.getStartUserId()));
		//获取任务描述
		Object var = bpInstanceService.getHisProInstVar(processInstance.getId(), "task_desc");
		// Keyed by the historic instance id, unlike the one-argument overload, which uses the
		// runtime instance id.
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(processInstance.getId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		processInfo.setTask_desc(var);
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(processInstance.getId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		// The business code is set before the business-field check, but if that check fails the
		// whole object is discarded.
		processInfo.setBusCode(busCode);
		
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(processInstance.getId()));
		
		//业务字段赋值
		if(processInstance.getEndTime() == null){
			// Running instances use the first open task's key, or null when none is open, with the
			// TASK state. A null result returns null and the caller drops the instance.
			Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(),processInfo.getTaskList().isEmpty() ? null : processInfo.getTaskList().get(0).getTaskDefinitionKey() ,ProRunState.TASK.name(),processInstance.getBusinessKey(), showBusFields, queryBusFields);
			if(busFieldsValue==null){
				return null;
			}
			processInfo.setBusFieldsValue(busFieldsValue);
		}else{
			// Finished instances use a null task key and the FINISH state.
			Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(),null ,ProRunState.FINISH.name(),processInstance.getBusinessKey(), showBusFields, queryBusFields);
			if(busFieldsValue==null){
				return null;
			}
			processInfo.setBusFieldsValue(busFieldsValue);
		}
		
		//增加当前处理人
		Map<String,String> currentTaskMap = new ListOrderedMap();
		// Same handler map as in the other builders. An unassigned task gives the key "", and a
		// duplicate name overwrites the earlier date.
		for(Task taskSignle:processInfo.getTaskList()){
			String taskAssigneeName="";
			if(taskSignle.getAssignee()!=null){
				User taskAssignee =bpIdentityService.getUserByUserId(taskSignle.getAssignee());	
				if(taskAssignee!=null){
					taskAssigneeName=taskAssignee.getFirstName();
				}
			}
			String taskCreateDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
					taskSignle.getCreateTime());		
			currentTaskMap.put(taskAssigneeName, taskCreateDate);
		}
		processInfo.setCurrentTaskMap(currentTaskMap);
					
		// Reached only when a business-field map was found.
		return processInfo;
	}
	
	/**
	 * @Title: getTask_WaitForHandlerProInfoList
	 * @Description: 待办任务
	 * @param @param taskList
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getTask_WaitForHandlerProInfoList(List<Task> taskList) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (Task task : taskList) {
			// Unfiltered variant of the overload below. Every result, including a null one, is
			// appended.
			ProcessInfo processInfo = getTask_WaitForHandlerProInfo(task,null,null);
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getTask_WaitForHandlerProInfoList
	 * @Description: 待办任务-业务字典
	 * @param @param taskList
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getTask_WaitForHandlerProInfoList(List<Task> taskList, String showBusFields, Map<String, Object> queryBusFields) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (Task task : taskList) {
			// Tasks whose business-field lookup yields null are skipped.
			ProcessInfo processInfo = getTask_WaitForHandlerProInfo(task,showBusFields,queryBusFields);
			if(processInfo==null){
				continue;
			}
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getTask_WaitForHandlerProInfo
	 * @Description: 待办任务
	 * @param @param task
	 * @param @param showBusFields
	 * @param @param queryBusFields
	 * @param @return    
	 */
	private ProcessInfo getTask_WaitForHandlerProInfo(Task task,String showBusFields, Map<String, Object> queryBusFields) {
		// Builds the view for one open task. This includes the form URL, the wait-handling prompt
		// and the unclaimed tasks of the same execution and its sub-instances.
		ProcessInfo processInfo = new ProcessInfo();
		ProcessInstance processInstance
				= bpInstanceService.getProInstByProInstId(task.getProcessInstanceId());
		
		// The historic record of the task's own instance is read only to check whether a start
		// user is recorded.
		HistoricProcessInstance historicProcessInstance1 = bpInstanceService.getHisProInstByProInstId(task.getProcessInstanceId());
		//发起人为空时从身份链接中补全
		if(historicProcessInstance1.getStartUserId() == null ){
			// Scans the instance's identity links for the first link of type "starter". Links of
			// other types are ignored.
			List<IdentityLink> idenLinHisList = bpIdentityService.getIdentityLinksByProInstId(task.getProcessInstanceId());
			for(IdentityLink il : idenLinHisList){
				if("starter".equals(il.getType())){
					String userId = il.getUserId();
					// Writes that user id straight into the START_USER_ID_ column of the historic
					// process instance table, bypassing the engine API. The write runs within
					// whatever transaction the calling public method holds. The break stops after
					// the first starter link.
					baseDao.execNoResultSql("UPDATE ACT_HI_PROCINST SET START_USER_ID_= ? WHERE PROC_INST_ID_= ?", new Object[]{userId, task.getProcessInstanceId()});
					break;
				}
			}
		}
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		// Seeds the chain with the task's instance and task name before ancestors are collected.
		processInstanceMap.put(processInstance, task.getName());
		//顶层流程实例
		ProcessInstance topProcessInstance
					= bpInstanceService.findSuperProInst(task.getProcessInstanceId(), processInstanceMap);
		//流程定义
		ProcessDefinition processDefinition
					= bpDefinitionService.getProDefByProDefId(task.getProcessDefinitionId());
		
		// The historic record of the top-level instance provides the business key, the start user
		// and the task list below.
		HistoricProcessInstance historicProcessInstance
								= bpInstanceService.getHisProInstByProInstId(topProcessInstance.getProcessInstanceId());
		//业务字段赋值
		Map<String, Object> busFieldsValue = bpmBusEntityService.getBusFieldsValue(processDefinition.getId(), task.getTaskDefinitionKey(),ProRunState.TASK.name(), historicProcessInstance.getBusinessKey(),showBusFields, queryBusFields);
		// A null result returns before anything else is stored, so the caller skips this task.
		if(busFieldsValue==null){
			return null;
		}
		processInfo.setBusFieldsValue(busFieldsValue);
		
		processInfo.setProcessInstance(processInstance);
		processInfo.setTopProcessInstance(topProcessInstance);
		//处理流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Object []keySet=processInstanceMap.keySet().toArray();
		Object []values=processInstanceMap.values().toArray();
		processInstanceMap.clear();
		// Reverses the chain so that the seeded current instance ends up last. For example, A, B,
		// C becomes C, B, A.
		for (Integer i = keySet.length-1;i>=0;--i)
			processInstanceMap.put(keySet[i], values[i]);
		processInfo.setProcessInstanceMap(processInstanceMap);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setHistoricProcessInstance(historicProcessInstance);
		processInfo.setTask(task);
		// A null start user id is replaced by "" for the user lookup. The department lookup below
		// receives the raw value.
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(historicProcessInstance.getStartUserId() == null ? "" : historicProcessInstance.getStartUserId()));
		//获取部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(historicProcessInstance.getStartUserId()));
		//获取任务处理人可能为空
		if (task.getAssignee() != null){
			processInfo.setTaskAssignee(
					bpIdentityService.getUserByUserId(task.getAssignee()));	
		}
		//获取流程变量参数
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), "task_desc");
		// Falls back to the PROINSTDESC variable when "task_desc" is missing. Both lookups are
		// keyed by the task's own instance, not the top-level one.
		if(hivie == null){
			hivie = bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), ProInfo.PROINSTDESC.getDescription());
		}	
		//获取任务说明 待办提示
		String waitHandlePrompt = proDefSetService.getProTaskSet(task.getProcessDefinitionId(), task.getTaskDefinitionKey()).getWaitHandlePrompt();
		
		// task_desc holds the variable entity itself, or "" when none exists.
		processInfo.setTask_desc(hivie==null?"":hivie);//流程变量参数 任务描述
		// taskDesc is the prompt followed by the variable's text value, with "" used for each
		// missing part. For example, prompt "P" and text "T" give "PT".
		processInfo.setTaskDesc((waitHandlePrompt==null?"":waitHandlePrompt)+(hivie==null?"":hivie.getTextValue()));//待办提示
		//获取业务码
		HistoricVariableInstanceEntity hivie1 = bpInstanceService.getHisProInstVar(topProcessInstance.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// The business code comes from the top-level instance. It is "" when the variable or its
		// value is missing.
		String busCode = (hivie1==null)?"":(hivie1.getValue()==null)?"":hivie1.getValue().toString();
		processInfo.setBusCode(busCode);
		
		//办理任务的表单地址
		String formUrl=BPSingleton.getBPMFormBusService().getFormUrl(processDefinition.getId(), task.getTaskDefinitionKey(),ProRunState.TASK.name());
		// Stores the form URL for handling this task, resolved by definition id, task key and the
		// TASK state.
		processInfo.setCompleteTaskRequest(formUrl);
		
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(historicProcessInstance.getId()));
		//获取同一个流程下 同一个执行的所有未完成的历史任务，待签收用到
		HistoricTaskInstanceQuery hisTaskInstQuery = null;
		List<HistoricTaskInstance> hInstances=new ArrayList<HistoricTaskInstance>();
			// Historic tasks that are still unfinished in the same instance and the same execution
			// as this task.
			hisTaskInstQuery = bpTaskService.getHisTaskInstQuery()
				.processInstanceId(task.getProcessInstanceId())
				.executionId(task.getExecutionId())
				.unfinished();

			// This list is replaced, not appended to. The sub-instance tasks are added to it
			// afterwards.
			hInstances=hisTaskInstQuery.list();
			
			//将所有子流程下的任务查出来
			List<ProcessInstance> subProInsts
									= bpInstanceService.getSubProInstsByProInstId(task.getProcessInstanceId());
			// Adds the unfinished historic tasks of every sub-instance. These are not restricted
			// by execution.
			for (ProcessInstance processInstance2 : subProInsts){
				hInstances.addAll(
						bpTaskService.getHisTaskInstQuery()
						.processInstanceId(processInstance2.getProcessInstanceId())
						.unfinished().list());
			}
			
		
		// hisTaskList combines both sources, with this execution's tasks first and then each
		// sub-instance's tasks in turn.
		processInfo.setHisTaskList(hInstances);
		
		//增加当前处理人
		Map<String,String> currentTaskMap = new ListOrderedMap();
		// Builds a label for each task. For an unassigned task or an unknown user, the label is a
		// fixed escaped prefix followed by the definition name in brackets. Otherwise it is the
		// first name followed by the definition name in brackets. Equal labels overwrite each
		// other, keeping only the last value.
		for(HistoricTaskInstance hisTaskSingle:processInfo.getHisTaskList()){
			String taskAssigneeName="\u5f85\u7b7e\u6536["+bpDefinitionService.getProDefByProDefId(hisTaskSingle.getProcessDefinitionId()).getName()+"]";
			if(hisTaskSingle.getAssignee()!=null){
				User taskAssignee =bpIdentityService.getUserByUserId(hisTaskSingle.getAssignee());	
				if(taskAssignee!=null){
					taskAssigneeName=taskAssignee.getFirstName()+"["+bpDefinitionService.getProDefByProDefId(hisTaskSingle.getProcessDefinitionId()).getName()+"]";
				}
			}
			String  taskEndDate="";
			// The value is the end time at minute precision when it is set. The queries above
			// select unfinished tasks, whose end time is unset, so their value is "".
			if(hisTaskSingle.getEndTime()!=null){
				taskEndDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
						hisTaskSingle.getEndTime());	
			}
			currentTaskMap.put(taskAssigneeName, taskEndDate);
		}
		// currentTaskMap is built from historic tasks here, while the other builders use runtime
		// tasks.
		processInfo.setCurrentTaskMap(currentTaskMap);
		
		return processInfo;
	}
	
	
	/**
	 * @Content: 
	 *	任务实例（信息）*
	 */
	
	/**
	 * @Title: getTask_CompletedProInfoList
	 * @Description: 已经完成的任务
	 * @param @param taskList
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getTask_CompletedProInfoList(List<HistoricTaskInstance> taskList) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricTaskInstance task : taskList) {
			// The builder has no null-return path, so every historic task yields one entry.
			ProcessInfo processInfo = getTask_CompletedProInfo(task);
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getTask_CompletedProInfo
	 * @Description: 已经完成的任务
	 * @param @param hiTask
	 * @param @return    
	 */
	private ProcessInfo getTask_CompletedProInfo(HistoricTaskInstance hiTask) {
		// Builds the view for a completed historic task. It follows the same chain and top-level
		// resolution as the open-task builder, but without business fields, form URL or prompt.
		ProcessInfo processInfo = new ProcessInfo();
		ProcessInstance processInstance
			= bpInstanceService.getProInstByProInstId(hiTask.getProcessInstanceId());
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		// Seeds the chain with the runtime instance of the task's process and the task name.
		processInstanceMap.put(processInstance, hiTask.getName());
		//顶层流程实例
		ProcessInstance topProcessInstance
					= bpInstanceService.findSuperProInst(hiTask.getProcessInstanceId(), processInstanceMap);
		//流程定义
		ProcessDefinition processDefinition
					= bpDefinitionService.getProDefByProDefId(hiTask.getProcessDefinitionId());
		
		// The historic record of the top-level instance supplies the start user, department and
		// task list.
		HistoricProcessInstance historicProcessInstance
								= bpInstanceService.getHisProInstByProInstId(topProcessInstance.getProcessInstanceId());
		processInfo.setProcessInstance(processInstance);
		processInfo.setTopProcessInstance(topProcessInstance);
		//处理流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Object []keySet=processInstanceMap.keySet().toArray();
		Object []values=processInstanceMap.values().toArray();
		processInstanceMap.clear();
		// Reverses the chain order, so the seeded entry moves to the end.
		for (Integer i = keySet.length-1;i>=0;--i)
			processInstanceMap.put(keySet[i], values[i]);
		processInfo.setProcessInstanceMap(processInstanceMap);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setHistoricProcessInstance(historicProcessInstance);
		// The historic task is stored in place of a runtime task.
		processInfo.setHistoricTaskInstance(hiTask);
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(historicProcessInstance.getStartUserId()));
		//获取流程发起人部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(historicProcessInstance.getStartUserId()));
		//获取任务处理人可能为空
		if (hiTask.getAssignee() != null){
			processInfo.setTaskAssignee(
					bpIdentityService.getUserByUserId(hiTask.getAssignee()));	
		}
		// The description lookup is keyed by the runtime instance's id, with PROINSTDESC as the
		// fallback key.
		Object var = bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), "task_desc");
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(processInstance.getProcessInstanceId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		
		processInfo.setTask_desc(var);
		
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(topProcessInstance.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		processInfo.setBusCode(busCode);
		
		//所有任务节点
		processInfo.setTaskList(bpTaskService.getTasksByProInstId(historicProcessInstance.getId()));
		
		//增加当前处理人
		Map<String,String> currentTaskMap = new ListOrderedMap();
		// Lists the open tasks of the top-level instance by assignee first name and creation time.
		// The key is "" when there is no usable name.
		for(Task taskSignle:processInfo.getTaskList()){
			String taskAssigneeName="";
			if(taskSignle.getAssignee()!=null){
				User taskAssignee =bpIdentityService.getUserByUserId(taskSignle.getAssignee());	
				if(taskAssignee!=null){
					taskAssigneeName=taskAssignee.getFirstName();
				}
			}
			String taskCreateDate=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
					taskSignle.getCreateTime());		
			currentTaskMap.put(taskAssigneeName, taskCreateDate);
		}
		processInfo.setCurrentTaskMap(currentTaskMap);
		return processInfo;
	}

	
	
	
	
	/**
	 * @Title: getTask_FinishProInfoList
	 * @Description: 已完成的流程
	 * @param @param taskList
	 * @param @return    
	 */
	@Transactional
	public List<ProcessInfo> getTask_FinishProInfoList(List<HistoricTaskInstance> taskList) {
		List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
		for (HistoricTaskInstance task : taskList) {
			// No null filtering. The builder always returns an object.
			ProcessInfo processInfo = getTask_FinishProInfo(task);
			processInfoList.add(processInfo);
		}
		return processInfoList;
	}
	
	/**
	 * @Title: getTask_FinishProInfo
	 * @Description: 已完成的流程
	 * @param @param task
	 * @param @return    
	 */
	private ProcessInfo getTask_FinishProInfo(HistoricTaskInstance task) {
		// Resolves through historic instances only, so it also works once the process has ended.
		ProcessInfo processInfo = new ProcessInfo();
		HistoricProcessInstance processInstance
		= bpInstanceService.getHisProInstByProInstId(task.getProcessInstanceId());
		//获得流程父实例  获得流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Map<Object, Object> processInstanceMap = new ListOrderedMap();
		// Seeds the chain with the task's own historic instance and the task name.
		processInstanceMap.put(processInstance, task.getName());
		//已办结(结束)的流程实例
		HistoricProcessInstance historicProcessInstance
					= bpInstanceService.findFinishSuperProInst(task.getProcessInstanceId(), processInstanceMap);
		//流程定义
		ProcessDefinition processDefinition
					= bpDefinitionService.getProDefByProDefId(task.getProcessDefinitionId());
		
		// The task's own historic instance is kept separately. historicProcessInstance, set below,
		// is the one findFinishSuperProInst returned.
		processInfo.setCurrentHistoricProcessInstance(processInstance);
		//处理流程实例链   key：流程实例  value：子流程在父流程中的taskname
		Object []keySet=processInstanceMap.keySet().toArray();
		Object []values=processInstanceMap.values().toArray();
		processInstanceMap.clear();
		// Reverses the chain so that the seeded instance ends up last.
		for (Integer i = keySet.length-1;i>=0;--i)
			processInstanceMap.put(keySet[i], values[i]);
		processInfo.setProcessInstanceMap(processInstanceMap);
		processInfo.setProcessDefinition(processDefinition);
		processInfo.setHistoricProcessInstance(historicProcessInstance);
		processInfo.setHistoricTaskInstance(task);
		// The start user and department come from the instance returned by findFinishSuperProInst.
		processInfo.setStartUser(bpIdentityService
				.getUserByUserId(historicProcessInstance.getStartUserId()));
		//获取流程发起人部门名称
		processInfo.setDepartmentName(baseService.getDepartmentNameByUserId(historicProcessInstance.getStartUserId()));
		//获取任务处理人可能为空
		if (task.getAssignee() != null){
			processInfo.setTaskAssignee(
					bpIdentityService.getUserByUserId(task.getAssignee()));	
		}
		// Both description lookups use the instance returned by findFinishSuperProInst, not the
		// task's own.
		Object var = bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), "task_desc");
		if(var == null){
			 var = 
					bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), 
							ProInfo.PROINSTDESC.getDescription());
		}
		processInfo.setTask_desc(var);
		
		//获取业务码
		HistoricVariableInstanceEntity hivie = bpInstanceService.getHisProInstVar(historicProcessInstance.getId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		// Empty string when the business-code variable or its value is missing.
		String busCode = (hivie==null)?"":(hivie.getValue()==null)?"":hivie.getValue().toString();
		processInfo.setBusCode(busCode);
		
				// No task list, current-handler map or business fields are set for finished
				// processes.
				return processInfo;

			}
}
