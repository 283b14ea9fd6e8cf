/*
 * Evaluates group-membership and has-users conditions for gateway flow conditions, and is
 * registered under the bean name signGroup. Group checks compare group names against
 * comma-separated names taken from a condition. The has-users checks read or compute per-node
 * flags stored as process variables named BPM_PRORUNVAR_ + "groupHaveUsers_" + task key.
 * roleHaveUsersBus computes and stores these flags through groupContainsPerson, and the
 * execution-based methods only read them back.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.util.List;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("signGroup")
public class BPMProInstSignGroupOfUserService extends BaseService {
	@Autowired
	private BPMBaseService bpmBaseService;
	@Autowired
	private BPIdentityService bpIdentityService;
	@Autowired
	private ProDefSetService proDefSetService;
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPInstanceService bpInstanceService;
	
	/**
	 * Uses the group list stored on the execution under the GROUPSOFSTARTUSER description; if that
	 * variable is absent, the loop in isContains throws NullPointerException.
	 */
	@Transactional
	public boolean isContains(ActivityExecution execution, String... groupName) {
		List<Group> groupList=(List<Group>)execution.getVariable(ProRun.GROUPSOFSTARTUSER.getDescription());
		return isContains(groupList, groupName);
	}
	
	/**
	 * True only when every given name appears as a substring of the flow condition text; an empty
	 * name list yields true.
	 */
	private Boolean flowCondContainsGroupName(ProFlowCondSet bpmProDefFlowCondSet,String... groupName) {
		for (int i = 0; i < groupName.length; i++) {
			if (!bpmProDefFlowCondSet.getFlowCond().contains(groupName[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether the groups configured for node afterNodeDefKey contain anyone. For DEPTROLE
	 * nodes, the department is taken from the assignee of the handler node's history task: first
	 * on this execution, then the first one in the instance, and otherwise the current user. Only
	 * roles in that department are then considered.
	 */
	private Boolean groupContainsPerson(String currentUserId,String proDefId,String proInstId,String executinoId,String afterNodeDefKey){
		ProTaskSet bpmTaskUserSet = proDefSetService.getProTaskSet(proDefId, afterNodeDefKey);
		Department departmentOtherNode =null;
		String groupIds="";
		if (TaskUserType.DEPTROLE.equals(bpmTaskUserSet.getTaskUserType())) {
			String taskDefKey =bpmTaskUserSet.getProTaskSet().getTaskKey();//处理人的KEY
			String roleIds =bpmTaskUserSet.getRoleIds();//部门角色的ID
			HistoricTaskInstance hisTask = bpTaskService.getHisTaskByProInstIdExecutionIdTaskDefKey(proInstId, executinoId, taskDefKey);
			if (hisTask == null) {
				List<HistoricTaskInstance> hisTasks =bpTaskService.getHisTaskByProInstIdTaskDefKey(proInstId,taskDefKey);
				if (hisTasks.size()>0) {
					hisTask =hisTasks.get(0);
				}
			}
			String otherNodeAssigneeId;
			if (hisTask == null) {
				otherNodeAssigneeId=currentUserId;
			}else{
				otherNodeAssigneeId=hisTask.getAssignee();
			}
			Staff otherNodeStaff=(Staff)this.baseDao.getUniqueByPk(Staff.class, "id", otherNodeAssigneeId);
			departmentOtherNode =(Department) baseDao.get(Department.class, otherNodeStaff.getDepartmentId());
			groupIds=roleIds;
		}else if (!StringUtil.isEmpty(bpmTaskUserSet.getGroupIds())) {
			groupIds=bpmTaskUserSet.getGroupIds();
		}
		if (groupIds.length()>0) {
			// With a department, the first role whose department matches decides the result by its
			// user count; for example, with roles "r1,r2" where r1 is in another department and r2
			// matches with no users, the result is false. Without a department, any group with
			// users returns true.
			for (String groupId : groupIds.split(",")) {
				List<User> usersByGroupId=bpIdentityService.getUsersByGroupId(groupId);
				
				String departmentId=((Role) this.baseDao.get(Role.class , groupId)).getDepartmentId();
				if (departmentOtherNode!=null) {
					if (departmentId.equals(departmentOtherNode.getId())) {
						if (usersByGroupId.size()>0) {
							return true;
						}
						else {
							return false;
						}
					}
				}else{
					if (usersByGroupId.size()>0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only currentUserId is consulted; it checks the user's own groups against the names.
	 */
	@Transactional
	public boolean isContainsBus(String currentUserId,ProFlowCondSet bpmProDefFlowCondSet,String proInstId,String executinoId,String... groupName) {
		List<Group> groupList=bpIdentityService.getGroupsByUserId(currentUserId);
		return isContains(groupList, groupName);
	}
	
	/**
	 * Each name argument has its single quotes removed and is split on commas with surrounding
	 * spaces, then matched exactly. For example, "'Finance, HR'" matches groups named Finance or
	 * HR. An empty group list returns false.
	 */
	private boolean isContains(List<Group> groupList,String... groupName){
		for (org.activiti.engine.identity.Group group : groupList) {
			for (int i = 0; i < groupName.length; i++) {
				// 流程条件中的组名以逗号分隔，可带引号
				if (ArrayUtils.contains(groupName[i].replace("'","").trim().split("\\s*,\\s*"), group.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * ORs the stored groupHaveUsers flags of the named tasks. At least one name is required, and
	 * each flag must be set, because a null Boolean cannot unbox to the boolean result.
	 */
	@Transactional
	public boolean roleHaveUsers(ActivityExecution execution, String... taskNames) {
		Boolean roleHaveUsers=null;
		for (int i = 0; i < taskNames.length; i++) {
			String taskDefKey = proDefSetService.getProTaskSetByName(execution.getProcessDefinitionId(), taskNames[i]).getTaskKey();
			Boolean variable =(Boolean)execution.getVariable(VarPre.BPM_PRORUNVAR_.name()+"groupHaveUsers_"+taskDefKey);
			if (roleHaveUsers==null) {
				roleHaveUsers=variable;
			}else{
				roleHaveUsers=roleHaveUsers || variable;
			}
		}
		return roleHaveUsers;
	}
	
	/**
	 * Computes exactly what roleHaveUsers does.
	 */
	@Transactional
	public boolean nodeHaveUsers(ActivityExecution execution, String... taskNames) {
		Boolean roleHaveUsers=null;
		for (int i = 0; i < taskNames.length; i++) {
			String taskDefKey = proDefSetService.getProTaskSetByName(execution.getProcessDefinitionId(), taskNames[i]).getTaskKey();
			Boolean variable =(Boolean)execution.getVariable(VarPre.BPM_PRORUNVAR_.name()+"groupHaveUsers_"+taskDefKey);
			if (roleHaveUsers==null) {
				roleHaveUsers=variable;
			}else{
				roleHaveUsers=roleHaveUsers || variable;
			}
		}
		return roleHaveUsers;
	}
		
	
	/**
	 * Quotes are stripped from task names before looking up their keys in the gateway's process
	 * definition. It returns false as soon as one node has no users, after storing that false
	 * flag. For example, task A with a cached true and task B computed as false stores false for B
	 * and returns false.
	 */
	@Transactional
	public boolean roleHaveUsersBus(String currentUserId, ProFlowCondSet bpmProDefFlowCondSet, String proInstId,
			String executinoId, String... taskNames) {
		Boolean roleHaveUsers=null;
		for (int i = 0; i < taskNames.length; i++) {
			String taskDefKey = proDefSetService.getProTaskSetByName(bpmProDefFlowCondSet.getProGateWaySet().getProDefSet().getProDefinition().getActProDefID(), taskNames[i].replace("'",""))
					.getTaskKey();
			Object proInstVar=bpInstanceService.getProInstVar(proInstId, VarPre.BPM_PRORUNVAR_.name()+"groupHaveUsers_"+taskDefKey);
			Boolean isContainsPerson =false;
			// Only a cached true is reused; a missing or false flag is recomputed and written
			// back.
			if (proInstVar!=null&&Boolean.valueOf(proInstVar.toString())) {
				isContainsPerson=Boolean.valueOf(proInstVar.toString());
			}else{
				if (groupContainsPerson(currentUserId, bpmProDefFlowCondSet.getProGateWaySet().getProDefSet().getProDefinition().getActProDefID(),
						proInstId, executinoId, taskDefKey)) {
					isContainsPerson=true;
				}
				if (!isContainsPerson) {
					bpInstanceService.setProInstVarValue(proInstId, VarPre.BPM_PRORUNVAR_.name()+"groupHaveUsers_"+taskDefKey, false);
					return false;
				}else{
					bpInstanceService.setProInstVarValue(proInstId, VarPre.BPM_PRORUNVAR_.name()+"groupHaveUsers_"+taskDefKey, true);
				}
			}
			if (roleHaveUsers==null) {
				roleHaveUsers=isContainsPerson;
			}else{
				roleHaveUsers=roleHaveUsers || isContainsPerson;
			}
		}
		return roleHaveUsers;
	}
	
}
