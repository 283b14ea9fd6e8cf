/*
 * Finds the nodes a process can move to next from a given task by walking the Activiti process
 * definition along outgoing transitions, depth first. getAfterNodeTaskUser loads the transitions
 * and definition entity and starts the recursive getNodeTranUserList. getAfterNodeTask reduces
 * that result to plain NodeTran entries. One insertion-ordered map, keyed by node ID, is passed
 * through every recursive call: it holds the result and also marks which nodes have already been
 * reached. Gateways, end events inside embedded subprocesses, and, depending on the flags,
 * form-less user tasks and subprocesses are passed through to the nodes after them.
 */
package bap.plugins.bpm.strongbox.base.service.handler;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.NodeTranUser;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.bpmn.behavior.CallActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 【流程定义通用处理】业务服务类
 * 
 */
@Service
public class BPMProDefHandlerService extends BaseService {

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Autowired
	private ProDefSetService proDefSetService;

	/**
	 * Used only in the callActivity branch, to load the activity implementation and read its
	 * behavior.
	 */
	@Autowired
	private BPActivityService bpActivityService;

	/**
	 * getAfterNodeTask(获取流程的后续节点)
	 * 
	 * @param proDefId
	 *            流程定义ID
	 * @param taskDefKey
	 *            任务定义ID
	 * @param includeAllNode
	 *            是否包含所有节点
	 * @param includeSubProcessNode
	 *            是否包含子流程任务
	 * @return List<NodeTran>
	 */
	@Transactional
	public List<NodeTran> getAfterNodeTask(String proDefId, String taskDefKey,
			boolean includeAllNode,
			boolean includeSubProcessNode) {
		// The list keeps the map's iteration order, which is the order in which nodes were first
		// found.
		List<NodeTran> nodeTrans = new ArrayList<NodeTran>();
		// Passing true for includeNullTableURL means user tasks without a form URL are listed
		// themselves instead of being replaced by their successors.
		Map<String, NodeTranUser> nodeTranUsers = getAfterNodeTaskUser(proDefId,
				taskDefKey, true, includeAllNode, includeSubProcessNode);
		for (Map.Entry<String, NodeTranUser> nodeTranUser : nodeTranUsers
				.entrySet()) {
			NodeTran nodeTran = new NodeTran();
			nodeTran.setProDefId(nodeTranUser.getValue().getProDefId());
			nodeTran.setNodeId(nodeTranUser.getValue().getNodeId());
			nodeTran.setNodeName(nodeTranUser.getValue().getNodeName());
			nodeTran.setNodeType(nodeTranUser.getValue().getNodeType());
			nodeTrans.add(nodeTran);
		}
		return nodeTrans;
	}

	/**
	 * getAfterNodeTaskUser(获取流程的后续节点人员信息)
	 * 
	 * @param proDefId
	 *            流程定义ID
	 * @param taskDefKey
	 *            任务定义ID
	 * @param includeNullTableURL
	 *            是否包含不存在表单地址的节点
	 * @param includeAllNode
	 *            是否包含所有节点
	 * @param includeSubProcessNode
	 *            是否包含子流程任务
	 * @return Map<String, NodeTranUser>
	 */
	@Transactional
	public Map<String, NodeTranUser> getAfterNodeTaskUser(String proDefId,
			String taskDefKey, boolean includeNullTableURL,
			boolean includeAllNode, boolean includeSubProcessNode) {
		List<PvmTransition> trans = bpDefinitionService
				.getTransByProDefIdActId(proDefId, taskDefKey);
		// ListOrderedMap keeps insertion order, so the result follows the depth-first discovery
		// order.
		Map<String, NodeTranUser> nodeTranUsers = new ListOrderedMap();

		ProcessDefinitionEntity proDefEntity = bpDefinitionService
				.getProDefEntityByProDefId(proDefId);
		return getNodeTranUserList(proDefEntity, taskDefKey, trans,
				nodeTranUsers, includeNullTableURL, includeAllNode,
				includeSubProcessNode);
	}

	/**
	 * getNodeTranUserList(获取流程节点人员信息)
	 * 
	 * @param proDefEntity
	 *            流程定义实体
	 * @param taskDefKey
	 *            任务定义ID
	 * @param trans
	 *            活动连线实现集合
	 * @param nodeTranUsers
	 *            存储节点人员信息Map
	 * @param includeNullTableURL
	 *            是否包含不存在表单地址的节点
	 * @param includeAllNode
	 *            是否包含所有节点
	 * @param includeSubProcessNode
	 *            是否包含子流程任务
	 * @return Map<String, NodeTranUser>
	 */
	private Map<String, NodeTranUser> getNodeTranUserList(
			ProcessDefinitionEntity proDefEntity,
			String taskDefKey,
			List<PvmTransition> trans,
			Map<String, NodeTranUser> nodeTranUsers,
			boolean includeNullTableURL,
			boolean includeAllNode,
			boolean includeSubProcessNode) {
		// Each transition's destination is fully expanded before the next transition in the list
		// is handled.
		for (PvmTransition tran : trans) {
			if (tran != null && tran.getDestination() != null) {
				ActivityImpl destAct = (ActivityImpl) tran.getDestination();
				String nodeId = destAct.getId();
				// A transition leading back to the starting task is ignored, so the start never
				// appears as its own successor.
				if (taskDefKey.equals(nodeId)) {// 形成闭环，跳过该连线
					continue;
				}
				// A node already in the map is neither added again nor expanded again.
				if (nodeTranUsers.containsKey(nodeId)) {// 重复节点，跳过该连线
					continue;
				} else {
					String nodeName = (String) destAct.getProperty("name");
					String nodeType = (String) destAct.getProperty("type");
					// For an end event inside an embedded subprocess, the search continues from
					// the subprocess's own outgoing transitions. For a top-level end event, the
					// event itself is recorded with null task settings.
					if (NodeType.END.getDescription().equals(nodeType)) {// 遇到结束节点
						ActivityImpl actImpl = proDefEntity
								.findActivity(nodeId);// 获取当前节点对应的活动实现
						if (actImpl.getParentActivity() != null) {// 获取当前节点对应活动实现的父级活动实现
							List<PvmTransition> subTrans = bpDefinitionService
									.getTransByProDefIdActId(proDefEntity
											.getProcessDefinition().getId(),
											actImpl.getParentActivity().getId());// 获取父级活动实现之后的连线集合
							getNodeTranUserList(proDefEntity, taskDefKey,
									subTrans, nodeTranUsers,
									includeNullTableURL, includeAllNode,
									includeSubProcessNode);
						} else {// 没有父级活动实现直接将该节点添加到nodeTranUsers中
							NodeTranUser nodeTranUser = new NodeTranUser(
									proDefEntity.getProcessDefinition().getId(),
									nodeId, nodeName, nodeType, null);
							nodeTranUsers.put(nodeId, nodeTranUser);
						}
					}
					// These outgoing transitions are fetched for every node type. They are used
					// only by the gateway, user-task, subprocess and callActivity branches below.
					List<PvmTransition> subTrans = bpDefinitionService
							.getTransByProDefIdActId(proDefEntity
									.getProcessDefinition().getId(), nodeId);
					// Any type name containing "Gateway" counts as a gateway. Gateways are never
					// recorded; only what lies beyond them is.
					if (nodeType != null && nodeType.indexOf("Gateway") != -1) {// 若遇到网关操作，继续向其活动的连线进行深度衍生
						getNodeTranUserList(proDefEntity, taskDefKey, subTrans,
								nodeTranUsers, includeNullTableURL,
								includeAllNode, includeSubProcessNode);
					} else if (NodeType.USERTASK.getDescription().equals(
							nodeType)) {// 用户任务
						// The task settings are attached to the entry; their null case is not
						// checked here.
						ProTaskSet bpmTaskSet = proDefSetService
								.getProTaskSet(proDefEntity.getProcessDefinition()
										.getId(), nodeId);

						// 判断是否该节点绑定了表单地址
						String formUrl = BPSingleton.getBPMFormBusService()
								.getFormUrl(
										proDefEntity.getProcessDefinition()
												.getId(), nodeId,
										ProRunState.TASK.name());
						// The node is stored briefly so that recursion cannot re-enter it, its
						// successors are collected, and then it is removed. For example, A -> B
						// (no form) -> C yields C instead of B.
						if (StringUtil.isEmpty(formUrl) && !includeNullTableURL) {
							nodeTranUsers.put(nodeId, new NodeTranUser(
									proDefEntity.getProcessDefinition().getId(),
									nodeId, nodeName, nodeType, bpmTaskSet));
							List<PvmTransition> subTrans1 = bpDefinitionService
									.getTransByProDefIdActId(proDefEntity
											.getProcessDefinition().getId(),
											nodeId);
							getNodeTranUserList(proDefEntity, taskDefKey,
									subTrans1, nodeTranUsers,
									includeNullTableURL, includeAllNode,
									includeSubProcessNode);
							nodeTranUsers.remove(nodeId);
						} else {
						NodeTranUser nodeTranUser = new NodeTranUser(
								proDefEntity.getProcessDefinition().getId(),
								nodeId, nodeName, nodeType, bpmTaskSet);
						nodeTranUsers.put(nodeId, nodeTranUser);
						}

						// 是否包含所有节点
						if (includeAllNode) {
							getNodeTranUserList(proDefEntity, taskDefKey,
									subTrans, nodeTranUsers, includeNullTableURL,
									includeAllNode, includeSubProcessNode);
						}
					}else if(NodeType.SUBPROCESS.getDescription().equals(nodeType)){//子流程
						// The subprocess node is never recorded itself. Without the flag, only the
						// nodes after it are collected.
						if(!includeSubProcessNode){//是否不需要子流程节点
							getNodeTranUserList(proDefEntity, taskDefKey,
									subTrans, nodeTranUsers, includeNullTableURL,
									includeAllNode, includeSubProcessNode);
						}else{//需要获取子流程后续节点
							//获取内嵌子子流程的ActivityImpl的集合
							List<ActivityImpl> activities = destAct.getActivities();
							// Only the first start event among the child activities is followed.
							// The inner path's end event then leads back out through the end-event
							// handling above.
							for(ActivityImpl activityImpl:activities){
								String subProcessActivityImplType = (String) activityImpl.getProperty("type");
								if(NodeType.START.getDescription().equals(subProcessActivityImplType)){//找出子流程开始节点
									List<PvmTransition> subTrans2 = bpDefinitionService
											.getTransByProDefIdActId(proDefEntity
													.getProcessDefinition().getId(),
													activityImpl.getId());
									getNodeTranUserList(proDefEntity, taskDefKey,
											subTrans2, nodeTranUsers, includeNullTableURL,
											includeAllNode, includeSubProcessNode);
									break;
								}
							}
						}
					}else if(NodeType.callActivity.getDescription().equals(nodeType)){//外调子流程
						// When the flag is false, a call activity contributes nothing and the
						// nodes after it are not explored.
						if(includeSubProcessNode){
							ActivityImpl activityImpl = bpActivityService.getActivityImpl(
									proDefEntity.getId(),destAct.getId());
							ProcessDefinition proDef;
							String firstTaskDefKey;
							// For a real call, the entry is the first task of the called
							// definition, looked up by key. Otherwise the entry is this node
							// within the definition found by this definition's key.
							if (activityImpl.getActivityBehavior() instanceof CallActivityBehavior) {
								CallActivityBehavior activityBehavior = (CallActivityBehavior) activityImpl
										.getActivityBehavior();
								String proDefKey = activityBehavior.getProcessDefinitonKey();
								proDef = bpDefinitionService
										.getProDefByKey(proDefKey);
								firstTaskDefKey = bpDefinitionService
										.getFirstTaskDefKeyByProDefId(proDef.getId());
							} else {
								proDef = bpDefinitionService
										.getProDefByKey(destAct.getProcessDefinition().getKey());
								firstTaskDefKey = destAct.getId();
							}
							ProTaskSet bpmTaskSet = proDefSetService
									.getProTaskSet(proDef.getId(), firstTaskDefKey);
							// The node name is taken from the task settings, so those settings
							// must exist for the entry task.
							NodeTranUser nodeTranUser = new NodeTranUser(
									proDef.getId(),
									firstTaskDefKey, bpmTaskSet.getTaskName(), nodeType,
									bpmTaskSet);
							// The entry is keyed by the called process's first task, not by the
							// call activity's ID, so the duplicate check does not match it on the
							// call activity's ID.
							nodeTranUsers.put(firstTaskDefKey, nodeTranUser);
							// After recording the entry task, the walk continues past the call
							// activity in the calling process.
							getNodeTranUserList(proDefEntity, taskDefKey,
									subTrans, nodeTranUsers, includeNullTableURL,
									includeAllNode, includeSubProcessNode);
						}
					}
				}
			}
		}
		// The map returned is the same object that was passed in, now filled by this call and its
		// recursion.
		return nodeTranUsers;
	}
}
