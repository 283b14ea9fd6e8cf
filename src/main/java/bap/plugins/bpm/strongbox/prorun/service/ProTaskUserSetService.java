package bap.plugins.bpm.strongbox.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProTaskUserSet;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.delegate.ActivityExecution;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 实例节点执行人员设置工具类
 */
@Service
public class ProTaskUserSetService extends BaseService {
	@Autowired
	private BPIdentityService bpIdentityService;

	@Autowired
	private BPDefinitionService bpDefinitionService;
	
	@Autowired
	private ProDefSetService proDefSetService;
	
	/**
	 * This field's type shares its simple name with this class, so it is written fully qualified.
	 */
	@Autowired
	private bap.plugins.bpm.prorun.service.ProTaskUserSetService bpmProInstTaskUserSetService;

	/**
	 * role :动态设置任务的多个审批人
	 */
	@Transactional
	public List<String> getMultipleUser(ActivityExecution execution)
			throws Exception {
		// 1、如果当前流程状态是START，流程第一次运行到这个节点，把当前流程状态变更为TASK
		if (ProRunState.START.name().equals(
				(String) execution.getVariable(ProRun.PRORUNSTATE
						.getDescription()))) {
			// The first evaluation moves the state from START to TASK, so later steps and nodes
			// see TASK.
			execution.setVariable(ProRun.PRORUNSTATE.getDescription(),
					ProRunState.TASK.name());
		}

		// 2、获取相关流程参数
		String proDefId = execution.getProcessDefinitionId();
		String proInstId = execution.getProcessInstanceId();

		String taskDefKey = (String) execution.getActivity().getId();
		PvmActivity activity = execution.getActivity();
		String nodeType = (String) activity.getProperty("type");
		// For subprocess and callActivity nodes, the user-set lookup uses the key of the first
		// task inside the node.
		if (NodeType.SUBPROCESS.getDescription().equals(nodeType)
				|| NodeType.callActivity.getDescription().equals(nodeType)) {
			taskDefKey = bpDefinitionService.getFirstTaskDefKeyOfActivityImpl(
					proDefId, (ActivityImpl) activity);
		}

		List<String> multipleUserlList = new ArrayList<String>();

		// 3、流程执行流程变量中是否设置了当前节点的执行人信息
		ProTaskUserSet bpmProInstTaskUserSet = null;
		// Maps a task key to a ProTaskUserSet id. The cast is unchecked, so a value of another
		// type fails at the get below.
		Map<String, String> bpmProInstTaskUserSetMap = (Map<String, String>) execution
				.getVariable(ProRun.BPMPROINSTTASKUSERSETMAP.getDescription());
		if (bpmProInstTaskUserSetMap != null) {
			String bpmProInstTaskUserSetId = bpmProInstTaskUserSetMap
					.get(taskDefKey);
			if (StringUtil.isNotEmpty(bpmProInstTaskUserSetId)) {
				bpmProInstTaskUserSet = (ProTaskUserSet) baseDao
						.get(ProTaskUserSet.class, bpmProInstTaskUserSetId);
				if (bpmProInstTaskUserSet == null) { // 全部会签任务创建后已转存历史，引擎再次求值集合时从历史读取
					bpmProInstTaskUserSet = new ProTaskUserSet();
					// All properties except id are copied from the history record.
					BeanUtils.copyProperties(baseDao.getUniqueResultByHql("from ProTaskHisUserSet where bpmProInstTaskUserSetId=?",
							new Object[] { bpmProInstTaskUserSetId }), bpmProInstTaskUserSet, "id");
				} else
				if (bpmProInstTaskUserSet != null) {
					// Next instance and execution ids are filled only once. The first execution to
					// evaluate wins, and its id is also stored as MULTIPLEUSEREXECUTIONID.
					if (StringUtil.isEmpty(bpmProInstTaskUserSet
							.getNextProInstId()))
						bpmProInstTaskUserSet.setNextProInstId(proInstId);
					if (StringUtil.isEmpty(bpmProInstTaskUserSet
							.getNextExecutionId())) {
						bpmProInstTaskUserSet.setNextExecutionId(execution
								.getId());
						execution.setVariable(ProRun.MULTIPLEUSEREXECUTIONID
								.getDescription(), execution.getId());
					}
					baseDao.saveOrUpdate(bpmProInstTaskUserSet);
				}
			}
			// With no id stored for this key, the set is looked up by definition, instance,
			// execution and key.
			if (StringUtil.isEmpty(bpmProInstTaskUserSetId)) {
				bpmProInstTaskUserSet = bpmProInstTaskUserSetService
						.getBpmProInstTaskUserSet(proDefId, proInstId,
								execution.getId(), taskDefKey);
			}
		}
		
		// 4、加载 自定义流程任务节点执行人员对象
		ProTaskSet proTaskSet = null;
		// A callActivity reads its node setting by its own id, not by the inner first task key.
		if (!NodeType.callActivity.getDescription().equals(nodeType)){
			proTaskSet = proDefSetService.getProTaskSet(proDefId, taskDefKey);
		}else{
			proTaskSet = proDefSetService.getProTaskSet(proDefId, execution.getActivity().getId());
		}
		// 5、没有下一个节点的执行人员设置时返回空列表
		if (bpmProInstTaskUserSet == null) 
			return multipleUserlList;
		TaskUserType userType = bpmProInstTaskUserSet.getNextTaskUserType();

		// 判断不同的任务人员类型，为数据赋值
			if (userType.equals(TaskUserType.START)) {
				multipleUserlList.add((String)execution.getVariable(ProRun.STARTUSERID.getDescription()));
			} else if (userType.equals(TaskUserType.ASSIGNEE)) {
				// The userIds string is added whole as one entry, without splitting; the node
				// setting is used only when it is empty.
				if (StringUtil.isNotEmpty(bpmProInstTaskUserSet.getUserIds())) 
					multipleUserlList.add(bpmProInstTaskUserSet.getUserIds());
				else if(StringUtil.isNotEmpty(proTaskSet.getUserIds()))
					multipleUserlList.add(proTaskSet.getUserIds());
			} else if (userType.equals(TaskUserType.CANDIDATE)) {
				multipleUserlList = getMultipleUserlList(multipleUserlList,
						bpmProInstTaskUserSet, proTaskSet);
			} else if (userType.equals(TaskUserType.DYNAMICASSIGNEE)) {
				multipleUserlList = getMultipleUserlList(multipleUserlList,
						bpmProInstTaskUserSet, proTaskSet);
			} else if (userType.equals(TaskUserType.SAMEASSIGNEE)) {
				// Added whole, without splitting or a fallback.
				multipleUserlList.add(bpmProInstTaskUserSet.getUserIds());
			} else if (userType.equals(TaskUserType.DEPTROLE)) {
				multipleUserlList = getRoleUsersOfOtherNodeAssigneeDept(multipleUserlList,
						bpmProInstTaskUserSet);
			}
		return multipleUserlList;
	}

	/**
	 * Instance-level groups and users replace the node setting entirely; the node setting applies
	 * only when both instance fields are empty. Group members are added as returned, so duplicates
	 * across groups stay, while explicit users are added only if absent. Example: groups g1,g2
	 * with members [a,b] and [b,c] plus users c,d give [a,b,b,c,d]. The passed list is filled and
	 * returned.
	 */
	private List<String> getMultipleUserlList(List<String> multipleUserlList,
			ProTaskUserSet bpmProInstTaskUserSet,
			ProTaskSet proTaskSet) {
		if (StringUtil.isNotEmpty(bpmProInstTaskUserSet.getGroupIds()) || StringUtil.isNotEmpty(bpmProInstTaskUserSet.getUserIds())) {
			// 角色设置(查询角色下所有人放入对应节点候选人)
			if (StringUtil.isNotEmpty(bpmProInstTaskUserSet.getGroupIds())) {
				String[] groupIds = bpmProInstTaskUserSet.getGroupIds()
						.split(",");
				for (String groupId : groupIds) {
					multipleUserlList.addAll(bpIdentityService
							.getUserIdsByGroupId(groupId));
				}
			}
			// 人员设置
			if (StringUtil.isNotEmpty(bpmProInstTaskUserSet.getUserIds())) {
				String[] userIds = bpmProInstTaskUserSet.getUserIds()
						.split(",");
				for (String userId : userIds) {
					if (!multipleUserlList.contains(userId))
						multipleUserlList.add(userId);
				}
			}
		} else {
			if (StringUtil.isNotEmpty(proTaskSet.getGroupIds()) || StringUtil.isNotEmpty(proTaskSet.getUserIds())) {
				// 角色设置(查询角色下所有人放入对应节点候选人)
				if (StringUtil.isNotEmpty(proTaskSet.getGroupIds())) {
					String[] groupIds = proTaskSet.getGroupIds().split(",");
					for (String groupId : groupIds) {
						multipleUserlList.addAll(bpIdentityService
								.getUserIdsByGroupId(groupId));
					}
				}
				// 人员设置
				if (StringUtil.isNotEmpty(proTaskSet.getUserIds())) {
					String[] userIds = proTaskSet.getUserIds().split(",");
					for (String userId : userIds) {
						if (!multipleUserlList.contains(userId))
							multipleUserlList.add(userId);
					}
				}
			} 
		}
		return multipleUserlList;
	}
	
	/**
	 * 获取自定义系统中其它节点任务的执行人对应的部门的角色的用户
	 */
	private List<String> getRoleUsersOfOtherNodeAssigneeDept(List<String> multipleUserlList,
			ProTaskUserSet bpmProInstTaskUserSet) {
		// The comma-separated ids are added as they are, with no removal of duplicates.
		if (StringUtil.isNotEmpty(bpmProInstTaskUserSet.getUserIds()))
		 {
				String[] userIds = bpmProInstTaskUserSet
						.getUserIds().split(",");
				multipleUserlList.addAll(Arrays.asList(userIds));
			}
		return multipleUserlList;
	}
}
