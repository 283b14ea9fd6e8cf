/*
 * Handles Activiti task creation: it saves a ProTask record for the new task and then decides who
 * the task goes to. execute tries three sources in order. First is a per-task assignee variable
 * used by multi-instance list tasks. Next is the same kind of variable keyed by an enclosing
 * multi-instance container, used only when this is the container's first task. Last are the
 * configured settings, where a runtime ProTaskUserSet found through a map on the execution wins
 * over the static ProTaskSet. assignUserRun and assignUserSet then act on the TaskUserType, either
 * setting one assignee string or adding candidates through addUserGroupOfTask and
 * ProTaskCreateService. Many service fields are checked for null where they are used, fetched from
 * SpringContextHolder if missing, and then kept in the field for later calls.
 */
package bap.plugins.bpm.strongbox.base.listener.bpm.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.ProTaskUserSet;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.plugins.bpm.prorun.service.ProTaskHisUserSetService;
import bap.plugins.bpm.prorun.service.ProTaskUserSetService;
import bap.plugins.bpm.prorun.service.task.ProTaskCreateService;
import bap.plugins.bpm.prorun.service.task.ProTaskService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Class:TaskCreateService.java
 * @Description 任务创建时的处理
 */
@Service
public class TaskCreateService extends BaseService {
	
	
	/**
	 * Injected services; several are filled lazily from SpringContextHolder inside the methods
	 * when injection left them null.
	 */
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private ProDefSetService proDefSetService;
	@Autowired
	private BPDefinitionService bpDefinitionService;
	@Autowired
	private BPIdentityService bpIdentityService;
	@Autowired
	private BPActivityService bpActivityService;
	@Autowired
	private ProTaskUserSetService bpmProInstTaskUserSetService;
	@Autowired
	private ProTaskHisUserSetService bpmHisProInstTaskUserSetService;
	@Autowired
	private ProTaskService bpmProTaskService;
	@Autowired
	private ProTaskCreateService bpmTaskCreateService;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPMBaseService bpmBaseService;
			
	
	/**
	 * @Title: execute
	 * @Description: 执行节点监听
	 * @param delegateTask
	 * @param proDefId 流程定义ID
	 * @param proInstId 流程实例ID
	 * @param executionId 执行ID
	 * @param taskDefKey 任务定义Key
	 */
	public void execute(DelegateTask delegateTask,
		String proDefId,String proInstId,String executionId,String taskDefKey) {	
		
		//获取当前执行
		DelegateExecution execution = delegateTask.getExecution();		
		//创建流程任务节点并保存
		ProTask proTask = new ProTask(delegateTask);
		if(bpmProTaskService==null){
			bpmProTaskService = (ProTaskService)SpringContextHolder.getBean(ProTaskService.class);
		}
		// The business key comes from an execution variable, and the returned ProTask replaces the
		// local one, so the saved instance is what the assignment steps below receive.
		proTask = bpmProTaskService.saveProTask(proTask,(String)execution.getVariable(ProRun.BUSINESSKEY.getDescription()));	
		
		// 判断是否为多实例的列表人任务
		String bpm_prorunvar_assignee_var =  VarPre.BPM_PRORUNVAR_ASSIGNEE_.name() + taskDefKey.substring(VarPre.BPM_TASKDEFKEY_.name().length());
		// The variable name swaps prefixes by length: the task key minus the first
		// BPM_TASKDEFKEY_.length() characters is appended to BPM_PRORUNVAR_ASSIGNEE_. For example,
		// BPM_TASKDEFKEY_audit gives BPM_PRORUNVAR_ASSIGNEE_audit. A key shorter than that prefix
		// makes substring throw.
		if (execution.hasVariable(bpm_prorunvar_assignee_var)) {
			// When the variable exists, that single value becomes the assignee. The user-set row
			// tied to the multi-instance execution id is linked to this task id, and the return
			// skips all configured assignment.
			delegateTask.setAssignee((String)execution.getVariable(bpm_prorunvar_assignee_var));
			if(bpmProInstTaskUserSetService==null){
				bpmProInstTaskUserSetService = (ProTaskUserSetService)SpringContextHolder.getBean(ProTaskUserSetService.class);
			}			
			bpmProInstTaskUserSetService.saveProTaskUserSet((String)execution.getVariable(ProRun.MULTIPLEUSEREXECUTIONID.getDescription()), 
					delegateTask.getId());			
			return;
		}
		
		// 查看当前节点的任务定义.是否为子流程中的第一个任务
		ActivityImpl parentActivity = ((ExecutionEntity)execution).getActivity().getParentActivity();
		// A non-null parent means the task sits inside a container activity; top-level tasks go
		// straight to the configured settings.
		if(parentActivity!=null){
			// 判断是否为多实例的节点
			if (bpActivityService == null) {
				bpActivityService = (BPActivityService) SpringContextHolder.getBean(BPActivityService.class);
			}
			// The parent is replaced by its multi-instance activity; null here means no
			// multi-instance container, so configured settings apply.
			parentActivity = bpActivityService.getMultiInstanceActivityImpl(parentActivity);
			
			if(parentActivity!=null){
				if(bpDefinitionService==null){
					bpDefinitionService = (BPDefinitionService)SpringContextHolder.getBean(BPDefinitionService.class);
				}
				String firstTaskDefKeyOfActivityImpl = bpDefinitionService.getFirstTaskDefKeyOfActivityImpl(proDefId, parentActivity);
				// Only the container's first task reads the container-level assignee variable;
				// later tasks in it fall through to configured settings.
				if(taskDefKey.equals(firstTaskDefKeyOfActivityImpl)){
					String subProcessKey = parentActivity.getId();
					String taskKeyString = "";
					// Container ids that contain BPM_SUBPROCESS_ lose that prefix; any other id is
					// cut by the length of BPM_CALLACTIVITY_. For example, BPM_SUBPROCESS_review
					// becomes review, giving BPM_PRORUNVAR_ASSIGNEE_review.
					if (subProcessKey.contains(VarPre.BPM_SUBPROCESS_.name())) {
						taskKeyString = subProcessKey.substring(VarPre.BPM_SUBPROCESS_.name().length());
					} else {
						taskKeyString = subProcessKey.substring(VarPre.BPM_CALLACTIVITY_.name().length());
					}
					bpm_prorunvar_assignee_var =  VarPre.BPM_PRORUNVAR_ASSIGNEE_.name() + taskKeyString;
					// Same handling as the list-task case above, but keyed by the container
					// instead of the task.
					if (execution.hasVariable(bpm_prorunvar_assignee_var)) {
						delegateTask.setAssignee((String)execution.getVariable(bpm_prorunvar_assignee_var));
						
						bpmProInstTaskUserSetService.saveProTaskUserSet((String)execution.getVariable(ProRun.MULTIPLEUSEREXECUTIONID.getDescription()), 
								delegateTask.getId());						
						return;
					}
				}
			}
		}
		
		// 组织定义来源:外部流程节点(用户来源于设置或机构),外部流程节点(用户设置),内部流程节点
		ProTaskUserSet proTaskUserSet = null;
		if(proDefSetService==null){
			proDefSetService = (ProDefSetService)SpringContextHolder.getBean(ProDefSetService.class);
		}
		// Static settings for this definition and task key; these are replaced below by the
		// runtime set's own ProTaskSet when one is found.
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefId, taskDefKey);
		
		// 获取动态指定的用户或组
		@SuppressWarnings("unchecked")
		Map<String, String> proTaskUserSetMap = (Map<String, String>) execution.getVariable(ProRun.BPMPROINSTTASKUSERSETMAP.getDescription());
		// 单用户运行时
		if (proTaskUserSetMap != null && proTaskUserSetMap.size() > 0) {
			// The map goes from task key to a ProTaskUserSet id. A missing or empty id, or no row
			// for it, leaves proTaskUserSet null, and then assignUserSet is used.
			String bpmProInstTaskUserSetId = proTaskUserSetMap.get(taskDefKey);
			if (StringUtil.isNotEmpty(bpmProInstTaskUserSetId)) {
				proTaskUserSet = baseDao.get(ProTaskUserSet.class, bpmProInstTaskUserSetId);				
				if (proTaskUserSet != null) {
					proTaskSet = proTaskUserSet.getProTaskSet();
					
					// Saves on the runtime row which instance, execution and task used it, before
					// any assignee is chosen.
					proTaskUserSet.setNextProInstId(proInstId);
					proTaskUserSet.setNextExecutionId(delegateTask.getExecutionId());
					proTaskUserSet.setNextTaskId(delegateTask.getId());
					baseDao.saveOrUpdate(proTaskUserSet);
				}
			}
		}
		// Runs on both paths, after any runtime-row save, with this task's definition, key,
		// instance, execution and task ids.
		bpmProInstTaskUserSetService.update(delegateTask.getProcessDefinitionId(), taskDefKey, proInstId, 
				delegateTask.getExecutionId(), delegateTask.getId());
		if (proTaskUserSet != null) {
			assignUserRun(proTask, delegateTask, proTaskUserSet, proTaskSet, execution);
		} else {
			assignUserSet(proTask, delegateTask, proTaskSet, execution);
		}
		
	}

	 // 取流程实例(找不到时取父流程实例)的 Map<节点Key, ProTaskUserSet的ID>
	@SuppressWarnings("unchecked")
	private Map<String, String> getBpmProInstTaskUserSetMap(String proInstId) {
		if (bpInstanceService == null) {
			bpInstanceService = (BPInstanceService) SpringContextHolder.getBean(BPInstanceService.class);
		}
		HistoricVariableInstanceEntity hisProInstVar = bpInstanceService.getHisProInstVar(proInstId,
				ProRun.BPMPROINSTTASKUSERSETMAP.getDescription());
		if (hisProInstVar != null) {
			return (Map<String, String>) hisProInstVar.getValue();
		}
		ProcessInstance superProcessInstance = bpInstanceService.getSuperProInstByProInstId(proInstId);
		if (superProcessInstance != null) {
			return getBpmProInstTaskUserSetMap(superProcessInstance.getProcessInstanceId());
		}
		
		return null;
	}

	// 初始化流程实例
	private void initProInst(DelegateExecution execution){
		// Nothing happens unless the initiator variable exists and is non-null.
		String businessKey = (String) execution.getVariable(ProRun.BUSINESSKEY.getDescription());
		String proInstId = execution.getProcessInstanceId();
		String userId = (String) execution.getVariable(ProInfo.INITIATOR.getDescription());
		if (execution.hasVariable(ProInfo.INITIATOR.getDescription()) && execution.getVariable(ProInfo.INITIATOR.getDescription()) != null) {
			if (bpIdentityService == null) {
				bpIdentityService = (BPIdentityService) SpringContextHolder.getBean(BPIdentityService.class);
			}
			List<IdentityLink> identityLinks = bpIdentityService.getIdentityLinksByProInstId(proInstId);
			Boolean haveStarterBoolean = false;
			// The scan stops at the first "starter" identity link. Finding one means an earlier
			// task creation already registered the starter, so the link and business key are added
			// only once per instance.
			for (IdentityLink identityLink : identityLinks) {
				if ("starter".equals(identityLink.getType())) {
					haveStarterBoolean = true;
					break;
				}
			}			
			if (!haveStarterBoolean) {
				// The authenticated user is set to the initiator before the starter link is added
				// and the business key is written.
				bpIdentityService.setAuthenticatedUserId(userId);
				if (runtimeService == null) {
					runtimeService = (RuntimeService) SpringContextHolder.getBean(RuntimeService.class);
				}
				runtimeService.addUserIdentityLink(proInstId, userId, "starter");
				runtimeService.updateBusinessKey(proInstId, businessKey);
			}
		}
	}
	
	/**
	 * @Title: assignUserRun
	 * @Description: 单用户执行中设置
	 * @param bpmProTask
	 * @param delegateTask
	 * @param proTaskUserSet
	 * @param proTaskSet
	 * @param execution
	 */
	private void assignUserRun(ProTask bpmProTask, DelegateTask delegateTask,
			ProTaskUserSet proTaskUserSet, ProTaskSet proTaskSet, DelegateExecution execution) {
		initProInst(execution);
		// Uses the next-task user type stored on the runtime set, not the static setting's type.
		TaskUserType userType = proTaskUserSet.getNextTaskUserType();
		if(userType.equals(TaskUserType.START)){
			String assignee = proTaskUserSet.getUserIds();
			// START uses the runtime user ids, falling back to the STARTUSERID variable only when
			// they are null.
			if (assignee == null) {
				assignee = (String)execution.getVariable(ProRun.STARTUSERID.getDescription());
			}
			delegateTask.setAssignee(assignee);
		}else if (userType.equals(TaskUserType.ASSIGNEE)) {// 指定用户
			// Runtime ids are preferred, then static ids; when both are empty the assignee is set
			// to an empty string.
			String assignee = "";
			if (StringUtil.isNotEmpty(proTaskUserSet.getUserIds())) {
				assignee = proTaskUserSet.getUserIds();
			} else if (StringUtil.isNotEmpty(proTaskSet.getUserIds())) {
				assignee = proTaskSet.getUserIds();
			}			
			delegateTask.setAssignee(assignee);
		}else if(userType.equals(TaskUserType.CANDIDATE)){
			// Runtime groups and users take precedence; the static settings are used only when
			// both runtime lists are empty.
			if(StringUtil.isNotEmpty(proTaskUserSet.getGroupIds())||StringUtil.isNotEmpty(proTaskUserSet.getUserIds())){			 		  
				if (StringUtil.isNotEmpty(proTaskUserSet.getGroupIds())) {
					// Entries are comma-separated and each is passed on its own, so "g1,g2" makes
					// two calls. A ParseException on one entry is printed and the loop continues
					// with the rest.
					String[] groupIds = proTaskUserSet.getGroupIds().split(",");
					for (String groupId : groupIds) {
						try {
							if (bpmTaskCreateService == null) {
								bpmTaskCreateService = (ProTaskCreateService) SpringContextHolder.getBean(ProTaskCreateService.class);
							}
							bpmTaskCreateService.addUserOfTaskFromGroup(bpmProTask, delegateTask, delegateTask.getProcessDefinitionId(), 
									delegateTask.getTaskDefinitionKey(), groupId);
						} catch (ParseException e) {

							e.printStackTrace();
						}
					}
				}
				// Users are added after groups, with the same per-entry handling.
				if(StringUtil.isNotEmpty(proTaskUserSet.getUserIds())){
					String[] userIds = proTaskUserSet.getUserIds().split(",");
					for(String userId:userIds){
						try {
							bpmTaskCreateService.addUserOfTask(bpmProTask, delegateTask, delegateTask.getProcessDefinitionId(), 
									delegateTask.getTaskDefinitionKey(), userId);
						} catch (ParseException e) {

							e.printStackTrace();
						}
					}
				}					
			}else if (StringUtil.isNotEmpty(proTaskSet.getGroupIds())||StringUtil.isNotEmpty(proTaskSet.getUserIds())) {// 加入组
				addUserGroupOfTask(bpmProTask, delegateTask, proTaskSet);
			}	
		} else if (userType.equals(TaskUserType.DYNAMICASSIGNEE)) {// 动态组
			// The runtime user ids string becomes the single assignee as it stands; otherwise the
			// static groups and users become candidates.
			if (StringUtil.isNotEmpty(proTaskUserSet.getUserIds())) {
				delegateTask.setAssignee(proTaskUserSet.getUserIds());
			} else {
				addUserGroupOfTask(bpmProTask, delegateTask, proTaskSet);
			}
		}else if(userType.equals(TaskUserType.SAMEASSIGNEE)){//使用前置节点审批人
			// SAMEASSIGNEE, BUSASSIGNEE and DEPTROLE all take the runtime user ids as the
			// assignee. Any other type sets nobody here.
			delegateTask.setAssignee(proTaskUserSet.getUserIds());// 把变量传入执行中的流程里
		}else if (userType.equals(TaskUserType.BUSASSIGNEE)) {
			delegateTask.setAssignee(proTaskUserSet.getUserIds());// 把变量传入执行中的流程里
		}else if (userType.equals(TaskUserType.DEPTROLE)) {
			delegateTask.setAssignee(proTaskUserSet.getUserIds());// 把变量传入执行中的流程里
		}
		//历史数据保存
		if(bpmHisProInstTaskUserSetService==null){
			bpmHisProInstTaskUserSetService = (ProTaskHisUserSetService) SpringContextHolder.getBean(ProTaskHisUserSetService.class);
		}
		// Runs after every branch: the runtime set is passed to the history service.
		bpmHisProInstTaskUserSetService.transferSave(proTaskUserSet);
	}
	
	private void assignUserSet(ProTask bpmProTask, DelegateTask delegateTask, ProTaskSet proTaskSet, DelegateExecution execution) {
		initProInst(execution);
		// The initiator variable serves as a fallback for START and for SAMEASSIGNEE when the
		// referenced node is START.
		String userId = (String) execution.getVariable(ProInfo.INITIATOR.getDescription());				
		TaskUserType userType=proTaskSet.getTaskUserType();		
		if(userType.equals(TaskUserType.START))//发起人
		{				
			String assigneeIdString="";
			// START priority: the ASSIGNEEIDOFBUSSET variable, then the initiator, then
			// STARTUSERID.
			if (execution.hasVariable(ProInfo.ASSIGNEEIDOFBUSSET.getDescription()) 
					&& execution.getVariable(ProInfo.ASSIGNEEIDOFBUSSET.getDescription())!= null) {
				assigneeIdString = (String) execution.getVariable(ProInfo.ASSIGNEEIDOFBUSSET.getDescription());
			} else {					
				if (userId != null) {
					assigneeIdString = userId;
				} else {
					assigneeIdString =  (String)execution.getVariable(ProRun.STARTUSERID.getDescription());
				}
			}			
			delegateTask.setAssignee(assigneeIdString);			
		}
		// 指定用户
		else if (StringUtil.isNotEmpty(proTaskSet.getUserIds())&&userType.equals(TaskUserType.ASSIGNEE)) 
		{			
			// ASSIGNEE applies only with non-empty static ids. With empty ids it reaches the final
			// else, where no inner condition matches ASSIGNEE, so no assignee is set.
			delegateTask.setAssignee(proTaskSet.getUserIds());
		}
		else if(userType.equals(TaskUserType.CANDIDATE))
		{
			// CANDIDATE and DYNAMICASSIGNEE both add the static groups and users as candidates.
			addUserGroupOfTask(bpmProTask, delegateTask, proTaskSet);
		}
		else if (userType.equals(TaskUserType.DYNAMICASSIGNEE))
		{// 动态组
			addUserGroupOfTask(bpmProTask, delegateTask, proTaskSet);
		}
		else if(userType.equals(TaskUserType.SAMEASSIGNEE)&&proTaskSet.getProTaskSet().getTaskUserType().equals(TaskUserType.START))
		{//使用前置节点审批人
			String assigneeIdString;
			// SAMEASSIGNEE whose referenced ProTaskSet is START uses the same
			// initiator-then-STARTUSERID fallback as START.
			if (userId != null) {
				assigneeIdString = userId;
			} else {
				assigneeIdString =  (String)execution.getVariable(ProRun.STARTUSERID.getDescription());
			}
			delegateTask.setAssignee(assigneeIdString);// 把变量传入执行中的流程里
		}
		else
		{
			// The last branch covers SAMEASSIGNEE, BUSASSIGNEE and DEPTROLE whose referenced
			// ProTaskSet is ASSIGNEE; it reads this node's own user ids.
			String userIds =proTaskSet.getUserIds();
			if(!"".equals(userIds)){
				if (userType.equals(TaskUserType.SAMEASSIGNEE)
						&&proTaskSet.getProTaskSet().getTaskUserType().equals(TaskUserType.ASSIGNEE))
				{
					delegateTask.setAssignee(userIds);
				} else if (userType.equals(TaskUserType.BUSASSIGNEE)
						&&proTaskSet.getProTaskSet().getTaskUserType().equals(TaskUserType.ASSIGNEE)) {
					delegateTask.setAssignee(userIds);// 把变量传入执行中的流程里
				}else if (userType.equals(TaskUserType.DEPTROLE)
						&&proTaskSet.getProTaskSet().getTaskUserType().equals(TaskUserType.ASSIGNEE)) {
					// DEPTROLE treats userIds as one staff id and loads that staff member's
					// department. It then keeps the department staff who hold any role in the
					// comma-separated roleIds. The break adds each staff member at most once: with
					// roleIds "r1,r2", someone holding r1 and r2 is added once.
					Staff otherNodeStaff = baseDao.getUniqueByPk(Staff.class, "id", userIds);
					Department departmentOtherNode = baseDao.get(Department.class, otherNodeStaff.getDepartmentId());
					if(bpmBaseService==null){
						bpmBaseService = (BPMBaseService) SpringContextHolder.getBean(BPMBaseService.class);
					}	
					List<Staff> roleUserList = bpmBaseService.getUsersOfDepartment(departmentOtherNode.getId());
					List<String> roleUserIdList = new ArrayList<String>();
					String roleIds = proTaskSet.getRoleIds();
					for(Staff staff:roleUserList)
					{
						List<Role> roleList = staff.getRoles();
						for(Role role:roleList)
						{	
							if(ArrayUtils.contains(roleIds.split(","), role.getId()))
							{	roleUserIdList.add(staff.getId());break;}
						}
					}
					// Each matching staff member becomes a candidate user; when nobody matches,
					// the task gets no handler from this branch.
					if(roleUserIdList.size()>0)
					{				   
						for(String userId1:roleUserIdList)
						{
							try {											   
								bpmTaskCreateService.addUserOfTask(bpmProTask, delegateTask, delegateTask.getProcessDefinitionId(), 
										delegateTask.getTaskDefinitionKey(), userId1);
							} catch (ParseException e) {
								e.printStackTrace();
							}				        
						}
					}
				}
			}
		}
	}
	
	// 添加组及用户为任务的处理人
	private void addUserGroupOfTask(ProTask proTask, DelegateTask delegateTask, ProTaskSet proTaskSet) {
		// Groups are added before users, both as comma-separated lists. An empty or null list is
		// skipped, and a ParseException on one entry is printed without stopping the others.
		if (StringUtil.isNotEmpty(proTaskSet.getGroupIds())) {
			String[] groupIds = proTaskSet.getGroupIds().split(",");
			for (String groupId : groupIds) {
				try {
					bpmTaskCreateService.addUserOfTaskFromGroup(proTask, delegateTask, delegateTask.getProcessDefinitionId(), 
							delegateTask.getTaskDefinitionKey(), groupId);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		if(StringUtil.isNotEmpty(proTaskSet.getUserIds())){
			String[] userIds = proTaskSet.getUserIds().split(",");
			for(String userId:userIds){
				try {
					bpmTaskCreateService.addUserOfTask(proTask, delegateTask, delegateTask.getProcessDefinitionId(), 
							delegateTask.getTaskDefinitionKey(), userId);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
