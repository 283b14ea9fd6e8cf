/*
 * Keeps per-instance records (ProTaskUserSet) holding the users and groups chosen for the next
 * task node, keyed by the submitting instance and the target node's task setting. Submission paths
 * write these records through saveBpmProInstTaskUserSetMap or
 * saveOrUpdateBpmProInstTaskUserSetByBus. update stamps matching records with the next instance,
 * execution and task IDs, and saveProTaskUserSet finds a record by that execution ID, appends each
 * created task ID and moves the record to history once every candidate has a task. Lookups search
 * the given instance and its parent instances, and a single chosen assignee is pushed recursively
 * to dependent nodes.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.strongbox.base.service.handler.BPMProDefHandlerService;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.ProTaskUserSet;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.task.ProTaskService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.identity.User;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * bpm任务执行人设置表
 */
@Service("taskUserAssignService")
public class ProTaskUserSetService extends BaseService {
	@Autowired
	private ProDefSetService proDefSetService;//流程任务设置
	@Autowired
	private BPIdentityService bpIdentityService;
	/**
	 * Receives a record through transferSave once all of its candidate tasks exist.
	 */
	@Autowired
	private ProTaskHisUserSetService bpmHisProInstTaskUserSetService;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPMBaseService bpmBaseService;
	@Autowired
	private ProTaskService bpmProTaskService;					//流程执行任务
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPMProDefHandlerService bPMProDefHandlerService;//流程定义与流程任务设置业务
	/**
	 * Target of getMultipleUser; it shares this class's simple name, so it is referenced by its
	 * fully qualified type.
	 */
	@Autowired
	private bap.plugins.bpm.strongbox.prorun.service.ProTaskUserSetService bpmProInstTaskUserSetService;
	/**
	 * 记录执行生成的任务ID到节点执行人设置上，
	 * 当候选人数量与任务数量一致时转存到历史设置
	 */
	@Transactional
	public void saveProTaskUserSet(String executionId,String taskId){
		//按执行ID查询上一个环节保存的节点执行人设置
		ProTaskUserSet bpmProInstTaskUserSet = (ProTaskUserSet) baseDao.getUniqueResultByHql("from ProTaskUserSet  where nextExecutionId = ?", 
				new Object[]{executionId});
		// No record carries this execution ID in nextExecutionId, so there is nothing to attach
		// the task to.
		if(bpmProInstTaskUserSet == null){return;}
		//同一设置可能对应多个任务，任务ID以逗号拼接
		if(StringUtil.isEmpty(bpmProInstTaskUserSet.getNextTaskId())){
			bpmProInstTaskUserSet.setNextTaskId(taskId);
		}else{
			// Task IDs accumulate as a comma list; an existing "t1" plus a new "t2" becomes
			// "t1,t2", and the number of entries is compared with the candidate count below.
			bpmProInstTaskUserSet.setNextTaskId(bpmProInstTaskUserSet.getNextTaskId()+","+taskId);
		}		
		// The candidate count is the explicit user IDs plus group members not already listed;
		// userIds "a,b" and a group with members b and c give [a,b,c] and a count of 3.
		Integer candidateUsersNum = 0;//统计人员数量
		String[] userIdsArray = ArrayUtils.EMPTY_STRING_ARRAY;
		if(StringUtil.isNotEmpty(bpmProInstTaskUserSet.getUserIds())){
			userIdsArray = bpmProInstTaskUserSet.getUserIds().split(",");
			candidateUsersNum = userIdsArray.length;
		}
		if(StringUtil.isNotEmpty((bpmProInstTaskUserSet.getGroupIds()))){
			String[] groupIdsArray = bpmProInstTaskUserSet.getGroupIds().split(",");
			for (String groupId : groupIdsArray) {
				List<User> users = bpIdentityService.getUsersByGroupId(groupId);
				for(User user:users){
					// Skipping users already present makes a person named directly and through a
					// group, or through two groups, count once.
					if(ArrayUtils.contains(userIdsArray, user.getId())){
						continue;
					}
					userIdsArray = ArrayUtils.add(userIdsArray, user.getId());
					candidateUsersNum++;
				}
			}
		}
		//候选人数量与任务数量相等时，保存到历史设置
		if(candidateUsersNum == bpmProInstTaskUserSet.getNextTaskId().split(",").length){
			if(bpmProInstTaskUserSet !=null) {
				// The transfer happens only on an exact match: three candidates with tasks
				// "t1,t2,t3" transfer, while "t1,t2" leaves the record waiting for the next call.
				bpmHisProInstTaskUserSetService.transferSave(bpmProInstTaskUserSet);
			}
		}
	}
	 
	/**
	 * 此方法是设置节点人员；根据提交信息中各下一节点的人员与组，
	 * 保存或更新每个下一节点的执行人设置，返回节点key与设置ID的对应关系
	 */
	@Transactional
	public Map<String, String> saveBpmProInstTaskUserSetMap(ProRunInfo bpmProRunInfo){
		Map<String, String> bpmProInstTaskUserSetMap = new HashMap<>();
		// A submission to the end state without explicit user selection gets an empty map and
		// writes no records.
		if(ProRunState.END.name().equals(bpmProRunInfo.getCurProRunState())&&!bpmProRunInfo.isSelectUser()){
			return bpmProInstTaskUserSetMap;//结束节点不需要设置节点设置信息对象去查找节点人员
		}
		String[] nextTaskDefKeyArray = bpmProRunInfo.getNextTaskDefKey();
		String[] nextTaskNameArray = bpmProRunInfo.getNextTaskName();
		TaskUserType[] bpTaskUserTypeArray = bpmProRunInfo.getTaskUserType();
		// The current task's record is attached only to records that have no task yet, so an
		// existing record keeps its original link.
		ProTask bpmProTask = bpmProTaskService.getProTask(bpmProRunInfo.getProInst_id(),bpmProRunInfo.getExecution_id(),bpmProRunInfo.getTask_id());
		//根据流程id、任务节点key去任务节点设置表里查询出来
		for(int i=0;i<bpTaskUserTypeArray.length;i++){
			// The ProRunInfo arrays are parallel: index i of the definition IDs, task keys, names,
			// node types and user/group arrays describes one next node. The loop runs over the
			// task-user-type array, so the others must be at least as long. Nodes without a task
			// setting are skipped and get no map entry.
			ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(bpmProRunInfo.getNextProDefId()[i], nextTaskDefKeyArray[i]);
			if(bpmTaskSet != null){
				//查询此节点的节点执行人设置表中是否已经存在此节点人员
				ProTaskUserSet bpmProInstTaskUserSet = this.getBpmProInstTaskUserSet(bpmProRunInfo.getProInst_id(),bpmTaskSet);
				// A record already found for this instance chain and setting is updated in place
				// rather than duplicated.
				if(bpmProInstTaskUserSet == null){bpmProInstTaskUserSet = new ProTaskUserSet();}
				if(null == bpmProInstTaskUserSet.getProTask()  && null != bpmProTask){
					bpmProInstTaskUserSet.setProTask(bpmProTask);
				}
				bpmProInstTaskUserSet.setCurProDefId(bpmProRunInfo.getPro_id());
				bpmProInstTaskUserSet.setCurProInstId(bpmProRunInfo.getProInst_id());
				bpmProInstTaskUserSet.setCurExecutionId(bpmProRunInfo.getExecution_id());
				bpmProInstTaskUserSet.setNextProDefId(bpmProRunInfo.getNextProDefId()[i]);
				bpmProInstTaskUserSet.setNextNodeType(bpmProRunInfo.getNextNodeType()[i]);
				bpmProInstTaskUserSet.setNextTaskDefKey(nextTaskDefKeyArray[i]);
				bpmProInstTaskUserSet.setNextTaskName(nextTaskNameArray[i]);
				bpmProInstTaskUserSet.setNextTaskUserType(bpTaskUserTypeArray[i]);
				bpmProInstTaskUserSet.setCreateDate(new Date());
				// An empty user array means no selection for any node and is stored as ""; a
				// non-empty one must hold an entry for every node index, and the group and name
				// arrays follow the same rule.
				bpmProInstTaskUserSet.setUserIds((bpmProRunInfo.getUserIds().length > 0?bpmProRunInfo.getUserIds()[i]:""));
				bpmProInstTaskUserSet.setUserNames((bpmProRunInfo.getUserNames().length > 0?bpmProRunInfo.getUserNames()[i]:""));
				bpmProInstTaskUserSet.setGroupIds((bpmProRunInfo.getGroupIds().length > 0?bpmProRunInfo.getGroupIds()[i]:""));
				bpmProInstTaskUserSet.setGroupNames((bpmProRunInfo.getGroupNames().length > 0?bpmProRunInfo.getGroupNames()[i]:""));
				bpmProInstTaskUserSet.setProTaskSet(bpmTaskSet);
				baseDao.saveOrUpdate(bpmProInstTaskUserSet);
				// The ID is read after saveOrUpdate so a new record contributes its generated ID;
				// entries are keyed by task definition key, so a repeated key keeps only the last
				// ID.
				bpmProInstTaskUserSetMap.put(nextTaskDefKeyArray[i],bpmProInstTaskUserSet.getId());
			}
		}
		return bpmProInstTaskUserSetMap;
	}
	/**
	 * 针对业务的节点人员设置
	 */
	@Transactional
	public void saveOrUpdateBpmProInstTaskUserSetByBus(String proInstId,String executionId,String taskId,String taskName,String userIds,String groupIds){
		ProcessInstance proInst = bpInstanceService.getProInstByProInstId(proInstId);
		Task task = bpTaskService.getTask(taskId);
		String nextProDefId = "";
		String nextNodeType = "";
		String nextTaskDefKey = "";
		String nextTaskName = "";
		// Lists the nodes that follow the given task's node in its process definition.
		List<NodeTran> nodeTranList = bPMProDefHandlerService.getAfterNodeTask(task.getProcessDefinitionId(),task.getTaskDefinitionKey(),true,true);
		for(NodeTran nodeTran:nodeTranList){
			// The next node is matched by name; if none matches, the next* values stay empty
			// strings and the task setting is then looked up with an empty definition ID and name.
			if(!taskName.equals(nodeTran.getNodeName())){continue;}
			nextProDefId = nodeTran.getProDefId();
			nextNodeType = nodeTran.getNodeType();
			nextTaskDefKey = nodeTran.getNodeId();
			nextTaskName = nodeTran.getNodeName();
			break;
		}
		// The setting found here must exist, because its task user type is read unconditionally
		// below.
		ProTaskSet proTaskSet = proDefSetService.getProTaskSetByName(nextProDefId, nextTaskName);
		ProTaskUserSet bpmProInstTaskUserSet = this.getBpmProInstTaskUserSet(proInstId, proTaskSet);
		ProTask bpmProTask = bpmProTaskService.getProTask(proInstId,executionId, taskId);
		if(bpmProInstTaskUserSet == null){bpmProInstTaskUserSet = new ProTaskUserSet();}
		if(null == bpmProInstTaskUserSet.getProTask()  && null != bpmProTask){
			bpmProInstTaskUserSet.setProTask(bpmProTask);
		}
		bpmProInstTaskUserSet.setCurProDefId(task.getProcessDefinitionId());
		bpmProInstTaskUserSet.setCurProInstId(proInstId);
		bpmProInstTaskUserSet.setCurExecutionId(executionId);
		bpmProInstTaskUserSet.setNextProDefId(nextProDefId);
		bpmProInstTaskUserSet.setNextNodeType(nextNodeType);
		bpmProInstTaskUserSet.setNextTaskDefKey(nextTaskDefKey);
		bpmProInstTaskUserSet.setNextTaskName(nextTaskName);
		bpmProInstTaskUserSet.setNextTaskUserType(proTaskSet.getTaskUserType());
		bpmProInstTaskUserSet.setCreateDate(new Date());
		// An empty userIds leaves the users already stored on an existing record untouched; groups
		// behave the same way below.
		if(StringUtil.isNotEmpty(userIds)){
			bpmProInstTaskUserSet.setUserIds(userIds);
			String userNames = "";
			for(String userId:userIds.split(",")){
				// Names are built in ID order with a trailing comma, so "u1,u2" yields
				// "Name1,Name2," before the last character is cut off.
				userNames += bpIdentityService.getUserByUserId(userId).getFirstName()+",";
			}
			bpmProInstTaskUserSet.setUserNames((userNames.length() > 0 ?userNames.substring(0 , userNames.length() - 1) : ""));
		}
		if(StringUtil.isNotEmpty(groupIds)){
			bpmProInstTaskUserSet.setGroupIds(groupIds);
			String groupNames = "";
			for(String groupId:groupIds.split(",")){
				groupNames += bpIdentityService.getGroupByGroupId(groupId).getName()+",";
			}
			bpmProInstTaskUserSet.setGroupNames((groupNames.length() > 0 ?groupNames.substring(0 , groupNames.length() - 1) : ""));
		}
		bpmProInstTaskUserSet.setProTaskSet(proTaskSet);
		baseDao.saveOrUpdate(bpmProInstTaskUserSet);
		//单个办理人时，同步设置后续依赖此节点办理人的节点
		if(StringUtil.isNotEmpty(userIds) && userIds.split(",").length == 1){//单个人进行审批时
			// Only a single user, as in "u1" but not "u1,u2", is propagated, using the next node's
			// setting as the parent for dependent nodes.
			this.saveOrUpdateBpmProInstTaskUserSet(proTaskSet,proInst,executionId,userIds.split(",")[0]);
		}
	}
	/**
	 * 以指定办理人设置此节点下“业务指定办理人”方式的节点，并继续处理“与本岗位一致”方式的节点。
	 */
	@Transactional
	public void saveOrUpdateBpmProInstTaskUserSet(String proInstId,String taskDefKey,String assigneeId){
		ProcessInstance proInst = bpInstanceService.getProInstByProInstId(proInstId);
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proInst.getProcessDefinitionId(), taskDefKey);
		// The child settings listed under this node's setting are the dependent nodes considered
		// here.
		List<ProTaskSet> proTaskSetList = proTaskSet.getProTaskSetList();
		for(ProTaskSet bpmProTaskSet : proTaskSetList){
			// Only children configured as business-assigned are written by this method; other
			// child types are left to the recursive call below.
			if(TaskUserType.BUSASSIGNEE.equals(bpmProTaskSet.getTaskUserType())){
				ProTaskUserSet bpmProInstTaskUserSet = this.getBpmProInstTaskUserSet(proInstId, bpmProTaskSet);
				// The task row is looked up by instance and the parent node's key and is expected
				// to be unique.
				ProTask bpmProTask = (ProTask) baseDao.getUniqueResultByHql("from ProTask  where proInstId = ? and taskDefKey = ?", 
						new Object[]{proInstId,taskDefKey});
				if(bpmProInstTaskUserSet == null){bpmProInstTaskUserSet = new ProTaskUserSet();}
				if(null == bpmProInstTaskUserSet.getProTask()  && null != bpmProTask){
					bpmProInstTaskUserSet.setProTask(bpmProTask);
				}
				bpmProInstTaskUserSet.setCurProDefId(proInst.getProcessDefinitionId());
				bpmProInstTaskUserSet.setCurProInstId(proInstId);
				// The instance's own ID is stored as the current execution ID.
				bpmProInstTaskUserSet.setCurExecutionId(proInst.getId());
				bpmProInstTaskUserSet.setNextProDefId(bpmProTaskSet.getProDefSet().getProDefinition().getActProDefID());
				bpmProInstTaskUserSet.setNextNodeType(NodeType.USERTASK.getDescription());
				bpmProInstTaskUserSet.setNextTaskDefKey(bpmProTaskSet.getTaskKey());
				bpmProInstTaskUserSet.setNextTaskName(bpmProTaskSet.getTaskName());
				bpmProInstTaskUserSet.setNextTaskUserType(TaskUserType.BUSASSIGNEE);
				bpmProInstTaskUserSet.setCreateDate(new Date());
				bpmProInstTaskUserSet.setUserIds(assigneeId);
				bpmProInstTaskUserSet.setUserNames(bpIdentityService.getUserByUserId(assigneeId).getFirstName());
				bpmProInstTaskUserSet.setProTaskSet(bpmProTaskSet);
				// After each save the child's own children are handled, so same-assignee and
				// department-role nodes below it also receive this assignee.
				baseDao.saveOrUpdate(bpmProInstTaskUserSet);
				//循环判断是否存在“与本岗位一致方式”的节点
				this.saveOrUpdateBpmProInstTaskUserSet(bpmProTaskSet,proInst,proInst.getId(),assigneeId);
			}
		}
	}
	/**
	 *根据“与本岗位一致方式”循环判断是否存在
	 */
	@Transactional
	public void saveOrUpdateBpmProInstTaskUserSet(ProTaskSet bpmTaskUserSetFather,ProcessInstance proInst,String executionId,String assigneeId){
		// Same-assignee children take the assignee and recurse further down the settings tree;
		// department-role children take every staff member of the assignee's department holding
		// one of the configured roles.
		List<ProTaskSet> bpmTaskUserSetList = bpmTaskUserSetFather.getProTaskSetList();
		// Fetched once per call for the parent node's key and shared by all children processed in
		// this loop.
		ProTask bpmProTask = (ProTask) baseDao.getUniqueResultByHql("from ProTask  where proInstId = ? and taskDefKey = ?",
				new Object[]{proInst.getProcessInstanceId(),bpmTaskUserSetFather.getTaskKey()});
		for(ProTaskSet bpmProTaskSet:bpmTaskUserSetList ){
			if(TaskUserType.SAMEASSIGNEE.equals(bpmProTaskSet.getTaskUserType())){
				ProTaskUserSet bpmProInstTaskUserSet = this.getBpmProInstTaskUserSet(proInst.getProcessInstanceId(), bpmProTaskSet);
				if(bpmProInstTaskUserSet == null){bpmProInstTaskUserSet = new ProTaskUserSet();}
				if(null == bpmProInstTaskUserSet.getProTask()  && null != bpmProTask){
					bpmProInstTaskUserSet.setProTask(bpmProTask);
				}
				bpmProInstTaskUserSet.setCurProDefId(proInst.getProcessDefinitionId());
				bpmProInstTaskUserSet.setCurProInstId(proInst.getProcessInstanceId());
				bpmProInstTaskUserSet.setCurExecutionId(executionId);
				bpmProInstTaskUserSet.setNextProDefId(bpmProTaskSet.getProDefSet().getProDefinition().getActProDefID());
				bpmProInstTaskUserSet.setNextNodeType(NodeType.USERTASK.getDescription());
				bpmProInstTaskUserSet.setNextTaskDefKey(bpmProTaskSet.getTaskKey());
				bpmProInstTaskUserSet.setNextTaskName(bpmProTaskSet.getTaskName());
				bpmProInstTaskUserSet.setNextTaskUserType(TaskUserType.SAMEASSIGNEE);
				bpmProInstTaskUserSet.setCreateDate(new Date());
				bpmProInstTaskUserSet.setUserIds(assigneeId);
				bpmProInstTaskUserSet.setUserNames(bpIdentityService.getUserByUserId(assigneeId).getFirstName());
				bpmProInstTaskUserSet.setProTaskSet(bpmProTaskSet);
				baseDao.saveOrUpdate(bpmProInstTaskUserSet);
				//循环判断是否存在“与本岗位一致方式”的节点
				this.saveOrUpdateBpmProInstTaskUserSet(bpmProTaskSet,proInst,executionId,assigneeId);
			}
			if(TaskUserType.DEPTROLE.equals(bpmProTaskSet.getTaskUserType())){
				ProTaskUserSet bpmProInstTaskUserSet = this.getBpmProInstTaskUserSet(proInst.getProcessInstanceId(), bpmProTaskSet);
				String userIds = "";
				String userNames = "";
				//得到节点设置的角色
				String roleIds = bpmProTaskSet.getRoleIds();
				//得到当前执行节点人员
				Staff otherNodeStaff = (Staff) baseDao.getUniqueByPk(Staff.class, "id", assigneeId);
				// assigneeId must be a Staff primary key, because the department is resolved from
				// that staff record.
				Department departmentOtherNode = (Department) baseDao.get(Department.class, otherNodeStaff.getDepartmentId());
				//得到该人员所在部门的人员
				List<Staff> roleUserList = bpmBaseService.getUsersOfDepartment(departmentOtherNode.getId());
				List<String> roleUserIdList = new ArrayList<>();
				List<String> roleUserNameList = new ArrayList<>();
				for(Staff staff : roleUserList){
					List<Role> roleList = staff.getRoles();
					for(Role role : roleList){
						// The break adds a staff member at most once; with roleIds "r1,r2",
						// someone holding both roles is listed once.
						if(ArrayUtils.contains(roleIds.split(","), role.getId())){
							roleUserIdList.add(staff.getId());
							roleUserNameList.add(staff.getName());
							break;//相同用户跳出，角色一次匹配
						}
					}
				}
				//判断是否只有一个
				if(roleUserIdList.size()==1){
					// With exactly one match, the stored name comes from the identity service's
					// first name rather than the staff name.
					userIds = roleUserIdList.get(0);
					userNames = bpIdentityService.getUserByUserId(roleUserIdList.get(0)).getFirstName();
				}
				// With several matches, IDs and staff names are joined in the same order, such as
				// "s1,s2"; with none, both stay "" and the record is still saved.
				if(roleUserIdList.size()>1){
					userIds = StringUtils.join(roleUserIdList.toArray(), ",");
					userNames = StringUtils.join(roleUserNameList.toArray(), ",");
				}			
				if(bpmProInstTaskUserSet == null){bpmProInstTaskUserSet = new ProTaskUserSet();}
				if(null == bpmProInstTaskUserSet.getProTask()  && null != bpmProTask){
					bpmProInstTaskUserSet.setProTask(bpmProTask);
				}
				// Unlike the same-assignee branch, this branch does not set curExecutionId, so an
				// existing record keeps its previous value.
				bpmProInstTaskUserSet.setCurProDefId(proInst.getProcessDefinitionId());
				bpmProInstTaskUserSet.setCurProInstId(proInst.getProcessInstanceId());
				bpmProInstTaskUserSet.setNextProDefId(bpmProTaskSet.getProDefSet().getProDefinition().getActProDefID());
				bpmProInstTaskUserSet.setNextNodeType(NodeType.USERTASK.getDescription());
				bpmProInstTaskUserSet.setNextTaskDefKey(bpmProTaskSet.getTaskKey());
				bpmProInstTaskUserSet.setNextTaskName(bpmProTaskSet.getTaskName());
				bpmProInstTaskUserSet.setNextTaskUserType(TaskUserType.DEPTROLE);
				bpmProInstTaskUserSet.setCreateDate(new Date());
				bpmProInstTaskUserSet.setUserIds(userIds);
				bpmProInstTaskUserSet.setUserNames(userNames);
				bpmProInstTaskUserSet.setProTaskSet(bpmProTaskSet);
				baseDao.saveOrUpdate(bpmProInstTaskUserSet);	
			}
		}
	}
	/**
	 * 获取流程实例节点执行人设置信息
	 */
	@Transactional
	public ProTaskUserSet getBpmProInstTaskUserSet(String proDefId,String proInstId,String executionId,String taskDefKey){
		// Matches on the next* fields, which update fills in, and expects at most one row.
		String hql = "from ProTaskUserSet where nextProDefId=? and nextProInstId=? and nextExecutionId=? and nextTaskDefKey=?";
		ProTaskUserSet bpmProInstTaskUserSet = (ProTaskUserSet) baseDao.getUniqueResultByHql(hql, new Object[]{proDefId, proInstId, executionId, taskDefKey});
		return bpmProInstTaskUserSet;
	}
	/**
		 * 业务：item节点可能为同标准化文档时同一岗位，存在主线程位于item之后，而子线程在主线程之前的情况，此时主线程如果为可提交节
		 * 点，则需要在子线程中查找（遍历流程实例），获取最新的此item节点的设置信息     
		 */
		@Transactional
		public ProTaskUserSet getBpmProInstTaskUserSet(String proInstId,ProTaskSet proTaskSet){
			// Insertion order is kept so the given instance is followed by the parents that
			// findSuperProInst adds, with instances as keys.
			Map<Object ,Object> processInstanceMap = new ListOrderedMap();//可排序map；有序的map
			//存放第一条流程实例到map
			processInstanceMap.put(bpInstanceService.getProInstByProInstId(proInstId), null);
			//查找上级流程实例，并把他们放在map里
			bpInstanceService.findSuperProInst(proInstId, processInstanceMap);
			StringBuffer proInstIds = new StringBuffer();
			//取出全部流程
			Set<Map.Entry<Object,Object>> proInsts = processInstanceMap.entrySet();
			//把流程id赋值到stringBuffer
			for(Map.Entry<Object, Object> proInst:proInsts){
				// Each ID is followed by "','", so instances p1 and p2 give "p1','p2','".
				proInstIds = proInstIds.append(((ProcessInstance)proInst.getKey()).getProcessInstanceId()).append("','");
			}
			// Removing the last three characters leaves "p1','p2", which the query wraps as
			// ('p1','p2').
			proInstIds = proInstIds.delete(proInstIds.length()-3, proInstIds.length());
			String hql =new StringBuilder().append("from ProTaskUserSet where curProInstId in ('")
				.append(proInstIds).append("') and nextProDefId = ?")
				.append(" and nextTaskUserType = ?")
				.append(" and proTaskSet = ? ")
				.append("  ORDER BY createDate DESC ").toString();
			// Records are ordered newest first across the whole instance chain, so the first
			// element is the latest setting and an empty result returns null.
			List<ProTaskUserSet> bpmProInstTaskUserSetList = baseDao.findByHql(hql,
					new Object[]{proTaskSet.getProDefSet().getProDefinition().getActProDefID(),proTaskSet.getTaskUserType(),proTaskSet});
			
			//按创建时间倒序，取最新的一条
			return	bpmProInstTaskUserSetList.size()==0?null:bpmProInstTaskUserSetList.get(0);
			
		}
	/**
	 * <p>Title: update</p> 
	 * <p>Description: 此方法负责更新流程实例节点执行人设置表中的流程实例ID，执行ID以及执行任务ID(即taskId)</p> 
	 * @param nextProInstId 提交流程的流程实例ID
	 * @param nextExecutionId 提交流程的执行ID
	 * @param nextTaskId  提交流程的执行任务ID(即taskId)
	 */
	@Transactional
	public void update(String nextProDefId,String nextTaskDefKey,String nextProInstId, String nextExecutionId, String nextTaskId) {
		Map<Object ,Object> processInstanceMap = new ListOrderedMap();//可排序map

		ProcessInstance nextProInst = bpInstanceService.getProInstByProInstId(nextProInstId);
		// An unknown next instance means no chain to search, so nothing is updated.
		if(nextProInst == null){
			return;
		}
		//存放第一条流程实例到map
		processInstanceMap.put(nextProInst, null);

		//查找上级流程实例，并把他们放在map里
		bpInstanceService.findSuperProInst(nextProInstId, processInstanceMap);
		StringBuffer proInstIds = new StringBuffer();
		//取出全部流程
		Set<Map.Entry<Object,Object>> proInsts = processInstanceMap.entrySet();
		//把流程id赋值到stringBuffer
		for(Map.Entry<Object, Object> proInst:proInsts){
			proInstIds = proInstIds.append(((ProcessInstance)proInst.getKey()).getProcessInstanceId()).append("','");
		}
		proInstIds = proInstIds.delete(proInstIds.length()-3, proInstIds.length());//把最后一个分隔去掉
		String hql =new StringBuilder().append("from ProTaskUserSet where curProInstId in ('")
				.append(proInstIds).append("') ")
				.append(" and nextProDefId = ? ")
				.append(" and nextTaskDefKey = ?").toString();
		//查看更新几条数据
		List<ProTaskUserSet> bpmProInstTaskUserSetList = baseDao.findByHql(hql,
				new Object[]{nextProDefId,nextTaskDefKey});
		// The bulk update runs only when the preceding query, which uses the same filter, found
		// matching records.
		if(bpmProInstTaskUserSetList.size()>0){
			hql =new StringBuilder().append("update ProTaskUserSet  set nextProInstId = ?,nextExecutionId = ?,nextTaskId = ? ")
					.append(" where curProInstId in ('")
					.append(proInstIds).append("') ")
					.append(" and nextProDefId = ? ")
					.append(" and nextTaskDefKey = ?").toString();
			// Every matching record in the instance chain receives the same next instance,
			// execution and task IDs in one HQL update.
			baseDao.execNoResultHql(hql, new Object[]{nextProInstId,nextExecutionId,nextTaskId,nextProDefId,nextTaskDefKey});
		}
	}

	/**
	 * Delegates to the service of the same simple name in the strongbox package, passing the
	 * engine execution unchanged.
	 */
	@Transactional
	public List<String> getMultipleUser(ActivityExecution execution) throws Exception{
		return bpmProInstTaskUserSetService.getMultipleUser(execution);
	}
}
