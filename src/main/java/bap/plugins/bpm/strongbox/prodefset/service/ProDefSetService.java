/*
 * Stores and applies the settings of an Activiti process definition, keyed by its actProDefID:
 * form type and URL, access lists, who handles each user task, multi-instance flags, and the
 * routing conditions on gateway transitions. The ProDefSet, ProTaskSet, ProGateWaySet and
 * ProFlowCondSet rows are created on first use. Saving them also edits a working copy of the
 * definition XML and the in-memory ActivityImpl and TransitionImpl objects, then hands both to
 * BpmProDefUtil.updateProDefResource. saveProDefSet applies a JSON payload and then calls
 * saveGateWayFlowCondSet, which rebuilds every exclusive and inclusive gateway condition from
 * parallel arrays read by position. getFormFields collects the bound form's fields by walking
 * business definitions and their entity fields.
 */
package bap.plugins.bpm.strongbox.prodefset.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessform.domain.BusForm;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.service.handler.FlowImageService;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.plugins.bpm.serialnumber.domain.SerialNumber;
import bap.plugins.bpm.util.workflow.BpmProDefUtil;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.plugins.bpm.util.workflow.Dom4jUtil;
import bap.pp.core.widget.service.WidgetPermissionOuterService;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.activiti.engine.impl.bpmn.behavior.CallActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.image.ProcessDiagramGenerator;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.dom4j.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; every public method carries javax.transaction.Transactional, so calls such as
 * getProDefSet creating a row through saveOrUpdate sit in the caller's transaction boundary.
 */
@Service
public class ProDefSetService extends BaseService {

	@Autowired
	private BPDefinitionService bpDefinitionService;

	/**
	 * Passed to BpmProDefUtil when the multi-instance XML is built and when the definition
	 * resources are rewritten.
	 */
	@Autowired
	private ProcessEngineFactoryBean processEngine;

	/**
	 * Used by BpmProDefUtil to patch the in-memory activities and transitions so they match the
	 * rewritten XML.
	 */
	@Autowired
	private SpringProcessEngineConfiguration springProcessEngineConfiguration;

	@Autowired
	private BPActivityService bpActivityService;

	/**
	 * Not called directly here; it is handed to updateProDefResource along with flowImageService.
	 */
	@Autowired
	private ProcessDiagramGenerator processDiagramGenerator;

	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private bap.plugins.bpm.prodefset.service.ProDefSetAuthService proDefSetAuthService;

	@Autowired
	private WidgetPermissionOuterService widgetPermissionOuterService;

	@Autowired
	private FlowImageService flowImageService;

	/**
	 * Get-or-create only: an existing row is returned untouched. A new row is marked not deleted
	 * and valid, gets the online form type and is linked to the ProDefinition with the same
	 * Activiti id.
	 */
	@Transactional
	public ProDefSet saveOrUpdate(String proDefId) {
		ProDefSet proDefSet = (ProDefSet) baseDao.getUniqueResultByHql("from ProDefSet where proDefinition.actProDefID=?", new Object[] { proDefId });
		ProDefinition proDefinition = (ProDefinition) baseDao.getUniquePropertyByHql("from ProDefinition where actProDefID=?", new Object[] { proDefId });
		if (proDefSet == null) {
			proDefSet = new ProDefSet();
			proDefSet.setDeleted(0);
			proDefSet.setIsValid(true);
			proDefSet.setProDefinition(proDefinition);
			//在线表单
			proDefSet.setFormType(FormType.ONLINE);
			baseDao.save(proDefSet);
		}
		return proDefSet;
	}

	/**
	 * Runs the same lookup that saveOrUpdate repeats, so the result is always the existing row or
	 * a freshly saved default one.
	 */
	@Transactional
	public ProDefSet getProDefSet(String proDefID) {
		ProDefSet proDefSet = (ProDefSet) baseDao.getUniqueResultByHql("from ProDefSet where proDefinition.actProDefID=?", new Object[] { proDefID });
		if (proDefSet == null) {
			proDefSet = saveOrUpdate(proDefID);
		}
		return proDefSet;
	}

	/**
	 * Applies an editor payload with keys id, formTypeOrdinal, url, busFormID, serialNumberID, the
	 * access-list strings, taskUsers, proGateWays and proFlowConds. It then regenerates gateway
	 * conditions and returns the row's JSON. org.json getString throws when a key is absent, so
	 * every listed key must be sent.
	 */
	@Transactional
	public String saveProDefSet(String proDefSetString) {
		JSONObject jsonObject = new JSONObject(proDefSetString);
		// The id must name an existing row; the loaded entity is changed in place.
		ProDefSet proDefSet = (ProDefSet) baseDao.get(ProDefSet.class, jsonObject.getString("id"));
		// The ordinal indexes FormType.values(), so the enum's constant order is the wire format;
		// an out-of-range number throws ArrayIndexOutOfBoundsException.
		proDefSet.setFormType(FormType.values()[jsonObject.getInt("formTypeOrdinal")]);
		proDefSet.setUrl(jsonObject.getString("url"));
		// The form and serial-number links are set only for non-empty ids; an empty id keeps the
		// current link rather than clearing it.
		if (StringUtil.isNotEmpty(jsonObject.getString("busFormID"))) {
			proDefSet.setBusForm((BusForm) baseDao.get(BusForm.class, jsonObject.getString("busFormID")));
		}
		if (StringUtil.isNotEmpty(jsonObject.getString("serialNumberID"))) {
			proDefSet.setSerialNumber((SerialNumber) baseDao.get(SerialNumber.class, jsonObject.getString("serialNumberID")));
		}
		baseDao.update(proDefSet);
		proDefSetAuthService.saveProDefAccess(proDefSet.getProDefinition().getActProDefID(), jsonObject.getString("userIds"), jsonObject.getString("roleIds"),
				jsonObject.getString("departmentIds"), jsonObject.getString("userNames"), jsonObject.getString("roleNames"), jsonObject.getString("departmentNames"));
		JSONArray jsonArray = jsonObject.getJSONArray("taskUsers");
		// The XML is read once. proDefDocument is the working copy changed by the loop, and the
		// raw defXml is parsed again below as the second document for the resource update.
		String proDefId = proDefSet.getProDefinition().getActProDefID(), defXml = bpDefinitionService.getDefXmlByProDefId(proDefId);
		Document proDefDocument = Dom4jUtil.loadXml(BpmUtil.getTPCBpmDefXml(defXml));
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObjectUser = jsonArray.getJSONObject(i);
			ProTaskSet proTaskSet = (ProTaskSet) baseDao.get(ProTaskSet.class, jsonObjectUser.getString("id"));
			// The handler type is an index into TaskUserType.values(), the same ordinal convention
			// as the form type.
			proTaskSet.setTaskUserType(TaskUserType.values()[jsonObjectUser.getInt("taskUserType")]);
			// "proTaskSet.id" is a flat key containing a dot, not a nested object. The linked task
			// row is replaced only when it is non-empty.
			if (StringUtil.isNotEmpty(jsonObjectUser.getString("proTaskSet.id"))) {
				proTaskSet.setProTaskSet((ProTaskSet) baseDao.get(ProTaskSet.class, jsonObjectUser.getString("proTaskSet.id")));
			}
			proTaskSet.setUserIds(jsonObjectUser.getString("userIds"));
			proTaskSet.setUserNames(jsonObjectUser.getString("userNames"));
			proTaskSet.setGroupIds(jsonObjectUser.getString("groupIds"));
			proTaskSet.setGroupNames(jsonObjectUser.getString("groupNames"));
			proTaskSet.setRoleIds(jsonObjectUser.getString("roleIds"));
			proTaskSet.setRoleNames(jsonObjectUser.getString("roleNames"));
			proTaskSet.setWaitHandlePrompt(jsonObjectUser.getString("waitHandlePrompt"));
			// Boolean.valueOf yields true only for the text "true", ignoring case; anything else,
			// including "1", gives false.
			proTaskSet.setDeptCrossDomain(Boolean.valueOf(jsonObjectUser.getString("isDeptCrossDomain")));
			baseDao.update(proTaskSet);
			// 会签（多实例）设置
			if (jsonObjectUser.has("isMultiInst")) {
				proTaskSet.setMultiInst(jsonObjectUser.getBoolean("isMultiInst"));
				String bpSequential = jsonObjectUser.optString("isSequential", "false");
				ActivityImpl activityImpl = bpActivityService.getActivityImpl(proDefId, proTaskSet.getTaskKey());
				// Enabling rewrites the task in the working XML and the live ActivityImpl;
				// disabling strips both. The document is reassigned because each utility returns
				// the document to keep using.
				if (proTaskSet.isMultiInst()) {
					proDefDocument = BpmProDefUtil.setProDefXMLMultiInstTask(proDefId, proDefDocument, proTaskSet.getTaskKey(), bpSequential, processEngine, bpDefinitionService);
					BpmProDefUtil.setProDefEntityMultiInstTask(activityImpl, bpSequential, springProcessEngineConfiguration, bpDefinitionService);
				} else {
					proDefDocument = BpmProDefUtil.cancelProDefXMLMultiInstTask(proDefDocument, proTaskSet.getTaskKey());
					BpmProDefUtil.cancelProDefEntityMultiInstTask(activityImpl, bpDefinitionService, springProcessEngineConfiguration);
				}
			}
		}
		// Runs once after all tasks, even when no task carried isMultiInst.
		BpmProDefUtil.updateProDefResource(proDefId, proDefDocument, Dom4jUtil.loadXml(defXml), bpDefinitionService, processEngine, processDiagramGenerator, flowImageService);
		// 保存连线的流程条件
		String[] gateWayTranModes = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] agreeOrNos = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] flowConds = ArrayUtils.EMPTY_STRING_ARRAY;
		JSONArray jsonArrayProGateWays = jsonObject.getJSONArray("proGateWays");
		for (int i = 0; i < jsonArrayProGateWays.length(); i++) {
			JSONObject jsonObjectProGateWay = jsonArrayProGateWays.getJSONObject(i);
			ProGateWaySet proGateWaySet = (ProGateWaySet) baseDao.get(ProGateWaySet.class, jsonObjectProGateWay.getString("idMain"));
			// "gateWayTranMode.ordinal" is a flat key. The same text is kept as a string and
			// parsed again with Integer.parseInt downstream.
			proGateWaySet.setGateWayTranMode(GateWayTranMode.values()[jsonObjectProGateWay.getInt("gateWayTranMode.ordinal")]);
			baseDao.update(proGateWaySet);
			gateWayTranModes = (String[]) ArrayUtils.add(gateWayTranModes, jsonObjectProGateWay.getString("gateWayTranMode.ordinal"));
		}
		JSONArray jsonArrayProFlowConds = jsonObject.getJSONArray("proFlowConds");
		for (int i = 0; i < jsonArrayProFlowConds.length(); i++) {
			JSONObject jsonObjectProFlowCond = jsonArrayProFlowConds.getJSONObject(i);
			ProFlowCondSet proFlowCondSet = (ProFlowCondSet) baseDao.get(ProFlowCondSet.class, jsonObjectProFlowCond.getString("id"));
			proFlowCondSet.setFlowCond(jsonObjectProFlowCond.getString("flowCond"));
			// The agree/no value comes from the key agreeOrNos, plural, even though each entry
			// holds one value.
			proFlowCondSet.setAgreeOrNo(jsonObjectProFlowCond.getString("agreeOrNos"));
			baseDao.update(proFlowCondSet);
			flowConds = (String[]) ArrayUtils.add(flowConds, jsonObjectProFlowCond.getString("flowCond"));
			agreeOrNos = (String[]) ArrayUtils.add(agreeOrNos, jsonObjectProFlowCond.getString("agreeOrNos"));
		}
		//更新流程的连线条件
		saveGateWayFlowCondSet(proDefSet.getProDefinition().getActProDefID(), gateWayTranModes, agreeOrNos, flowConds);
		return proDefSet.toJSONString();
	}

	/**
	 * Lookup by process definition and task key; the null result when nothing matches is what
	 * saveOrUpdateProTaskSet tests for.
	 */
	@Transactional
	public ProTaskSet getProTaskSet(String proDefId, String taskKey) {
		String hql = "from ProTaskSet where proDefSet.proDefinition.actProDefID=? and taskKey=?";
		ProTaskSet proTaskSet = (ProTaskSet) baseDao.getUniquePropertyByHql(hql, new Object[] { proDefId, taskKey });
		return proTaskSet;
	}

	/**
	 * Same lookup keyed by the task's display name instead of its key.
	 */
	@Transactional
	public ProTaskSet getProTaskSetByName(String proDefId, String taskName) {
		String hql = "from ProTaskSet where proDefSet.proDefinition.actProDefID=? and taskName=?";
		ProTaskSet proTaskSet = (ProTaskSet) baseDao.getUniquePropertyByHql(hql, new Object[] { proDefId, taskName });
		return proTaskSet;
	}

	/**
	 * Get-or-create: an existing row is returned as is and taskName is ignored. A new row starts
	 * as not multi-instance, not deleted, valid, with handler type INIT, and its node type is
	 * always USERTASK, even when the key is a subprocess or call activity.
	 */
	@Transactional
	public ProTaskSet saveOrUpdateProTaskSet(ProDefSet proDefSet, String taskKey, String taskName) {
		ProTaskSet proTaskSet = getProTaskSet(proDefSet.getProDefinition().getActProDefID(), taskKey);
		if (proTaskSet == null) {
			proTaskSet = new ProTaskSet();
			proTaskSet.setProDefSet(proDefSet);
			proTaskSet.setTaskKey(taskKey);
			proTaskSet.setTaskName(taskName);
			proTaskSet.setMultiInst(false);
			proTaskSet.setDeleted(0);
			proTaskSet.setIsValid(true);
			proTaskSet.setNodeType(NodeType.USERTASK);
			proTaskSet.setTaskUserType(TaskUserType.INIT);
			baseDao.save(proTaskSet);
		}
		return proTaskSet;
	}

	/**
	 * Takes form-style parallel arrays indexed by node position: user tasks first, then
	 * subprocesses, then call activities. ids lists the keys to flag as multi-instance, and null
	 * leaves existing flags alone. With init true only database rows change; otherwise the
	 * definition XML and activities are updated too.
	 */
	@Transactional
	public void saveTaskUserSet(Boolean init, String pdId, String[] bpTaskUserType, String[] assigneeName, String[] assigneeId, String[] candidateUserNames,
			String[] candidateUserIds, String[] candidateGroupNames, String[] candidateGroupIds, String[] dynamicUserNames, String[] dynamicUserIds,
			String[] dynamicGroupNames, String[] dynamicGroupIds, String[] bpmTaskUserSetTaskKeys, String[] roleNames, String[] roleIds, String[] ids,
			String[] waitHandlePrompt, String[] bpNodeCrossDomainYesOrNo) {
		ProDefSet proDefSet = saveOrUpdate(pdId);
		Map<String, String> taskMaps = bpDefinitionService.getNodeMapByProDefId(pdId, NodeType.USERTASK);
		// Subprocess and call-activity maps may be null and are replaced by empty ordered maps so
		// putAll below can run.
		Map<String, String> subProcessMaps = bpDefinitionService.getNodeMapByProDefId(pdId, NodeType.SUBPROCESS);
		if (subProcessMaps == null) {
			subProcessMaps = new ListOrderedMap();
		}
		Map<String, String> callActivityProcessMaps = bpDefinitionService.getNodeMapByProDefId(pdId, NodeType.callActivity);
		if (callActivityProcessMaps == null) {
			callActivityProcessMaps = new ListOrderedMap();
		}
		// ListOrderedMap keeps insertion order, which is what ties each node to index i in every
		// array. A key already present keeps its first position, and a later put replaces only its
		// name.
		Map<String, String> nodeMaps = new ListOrderedMap();
		nodeMaps.putAll(taskMaps);
		nodeMaps.putAll(subProcessMaps);
		nodeMaps.putAll(callActivityProcessMaps);

		String defXml = bpDefinitionService.getDefXmlByProDefId(pdId);
		Document proDefDocument = Dom4jUtil.loadXml(BpmUtil.getTPCBpmDefXml(defXml));
		Document proDefDocumentRes = Dom4jUtil.loadXml(defXml);
		// i advances once per node, after all handler branches, so every array must have at least
		// as many entries as nodes.
		int i = 0;
		for (Map.Entry<String, String> taskMap : nodeMaps.entrySet()) {
			ProTaskSet proTaskSet = saveOrUpdateProTaskSet(proDefSet, taskMap.getKey(), taskMap.getValue());
			// Example: with ids {"t2"}, node t2 becomes multi-instance and every other node loses
			// the flag.
			if (ids != null) {
				if (ArrayUtils.contains(ids, taskMap.getKey()))
					proTaskSet.setMultiInst(true);
				else
					proTaskSet.setMultiInst(false);
			}
			baseDao.saveOrUpdate(proTaskSet);
			// The prompt array is optional, but the cross-domain array is required: "0" gives
			// false, and any other value gives true.
			if (waitHandlePrompt != null) {
				proTaskSet.setWaitHandlePrompt(waitHandlePrompt[i]);
			}
			proTaskSet.setDeptCrossDomain(((bpNodeCrossDomainYesOrNo[i].equals("0")) ? false : true));
			// 发起人发起
			if (TaskUserType.USETASK.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds("");
				proTaskSet.setUserNames("");
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.USETASK);
			}
			//开始节点
			if (TaskUserType.START.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds("");
				proTaskSet.setUserNames("");
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.START);
			}
			// 固定人员
			if (TaskUserType.ASSIGNEE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds(assigneeId[i]);
				proTaskSet.setUserNames(assigneeName[i]);
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.ASSIGNEE);
			}
			// 候选人
			if (TaskUserType.CANDIDATE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds(candidateUserIds[i]);
				proTaskSet.setUserNames(candidateUserNames[i]);
				proTaskSet.setGroupIds(candidateGroupIds[i]);
				proTaskSet.setGroupNames(candidateGroupNames[i]);
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.CANDIDATE);
			}
			// 动态指定
			if (TaskUserType.DYNAMICASSIGNEE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds(dynamicUserIds[i]);
				proTaskSet.setUserNames(dynamicUserNames[i]);
				proTaskSet.setGroupIds(dynamicGroupIds[i]);
				proTaskSet.setGroupNames(dynamicGroupNames[i]);
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.DYNAMICASSIGNEE);
			}
			// 前面环节人员执行(同前一节点的发起人或者处理人一致)
			if (TaskUserType.SAMEASSIGNEE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds("");
				proTaskSet.setUserNames("");
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.SAMEASSIGNEE);
				// The referenced node, chosen by bpmTaskUserSetTaskKeys[i], is fetched or created.
				// Its name on creation comes from taskMaps, so only user-task keys get a name.
				ProTaskSet proTaskSetSame = saveOrUpdateProTaskSet(proDefSet, bpmTaskUserSetTaskKeys[i], taskMaps.get(bpmTaskUserSetTaskKeys[i]));
				proTaskSet.setProTaskSet(proTaskSetSame);
			}
			// 数据部门处理角色
			if (TaskUserType.BUSASSIGNEE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds("");
				proTaskSet.setUserNames("");
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				proTaskSet.setRoleIds("");
				proTaskSet.setRoleNames("");
				proTaskSet.setTaskUserType(TaskUserType.BUSASSIGNEE);
				// Like SAMEASSIGNEE, the node whose data supplies the handler is linked through
				// the same key array.
				ProTaskSet proTaskSetSame = saveOrUpdateProTaskSet(proDefSet, bpmTaskUserSetTaskKeys[i], taskMaps.get(bpmTaskUserSetTaskKeys[i]));
				proTaskSet.setProTaskSet(proTaskSetSame);
			}
			// 本部门指定角色
			if (TaskUserType.DEPTROLE.name().equals(bpTaskUserType[i])) {
				proTaskSet.setUserIds("");
				proTaskSet.setUserNames("");
				proTaskSet.setGroupIds("");
				proTaskSet.setGroupNames("");
				// DEPTROLE is the only type that keeps role ids and names; it also links a
				// reference node.
				proTaskSet.setRoleIds(roleIds[i]);
				proTaskSet.setRoleNames(roleNames[i]);
				proTaskSet.setTaskUserType(TaskUserType.DEPTROLE);
				ProTaskSet proTaskSetSame = saveOrUpdateProTaskSet(proDefSet, bpmTaskUserSetTaskKeys[i], taskMaps.get(bpmTaskUserSetTaskKeys[i]));
				proTaskSet.setProTaskSet(proTaskSetSame);
			}
			i++;
			// Written after i++; the index is not read again for this node.
			baseDao.update(proTaskSet);
			// 取消非多实例节点的多实例设置
			if ((!init) && (!proTaskSet.isMultiInst())) {
				proDefDocument = BpmProDefUtil.cancelProDefXMLMultiInstTask(proDefDocument, taskMap.getKey());
				BpmProDefUtil.cancelProDefEntityMultiInstTask(bpActivityService.getActivityImpl(pdId, taskMap.getKey()), bpDefinitionService, springProcessEngineConfiguration);
			}
		}
		// During init, only the database rows are written and the deployed definition is left
		// alone.
		if (!init)
			BpmProDefUtil.updateProDefResource(pdId, proDefDocument, proDefDocumentRes, bpDefinitionService, processEngine, processDiagramGenerator, flowImageService);
	}

	/**
	 * Regenerates the condition of every outgoing transition of each exclusive and inclusive
	 * gateway. gateWayTranModes is read once per gateway (i), and agreeOrNos and flowConds once
	 * per transition across all gateways (j, k), whatever the mode. Example: gateway A with 2
	 * transitions and B with 3 needs 5 entries, and B's first transition reads index 2.
	 */
	@Transactional
	public void saveGateWayFlowCondSet(String proDefId, String[] gateWayTranModes, String[] agreeOrNos, String[] flowConds) {
		ProDefSet proDefSet = getProDefSet(proDefId);

		String defXml = bpDefinitionService.getDefXmlByProDefId(proDefId);
		Document proDefDocument = Dom4jUtil.loadXml(BpmUtil.getTPCBpmDefXml(defXml));
		Document proDefDocumentRes = Dom4jUtil.loadXml(defXml);
		Map<String, String> gateWayMap = new ListOrderedMap();
		// Keyed by the gateway map entries themselves, so each key/name pair maps to its exclusive
		// or inclusive node type when looked up below.
		Map<Map.Entry<String, String>, NodeType> mapNodeType = new ListOrderedMap();
		Map<String, String> exclusivegateWayMap = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.EXCLUSIVEGATEWAY);
		if (exclusivegateWayMap != null) {
			for (Map.Entry<String, String> gateWay : exclusivegateWayMap.entrySet()) {
				mapNodeType.put(gateWay, NodeType.EXCLUSIVEGATEWAY);
			}
		}
		Map<String, String> inclusivegateWayMap = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.INCLUSIVEGATEWAY);
		if (inclusivegateWayMap != null) {
			for (Map.Entry<String, String> gateWay : inclusivegateWayMap.entrySet()) {
				mapNodeType.put(gateWay, NodeType.INCLUSIVEGATEWAY);
			}
		}
		// Exclusive gateways are added before inclusive ones; this order fixes which positions of
		// the mode array belong to which gateway.
		if (exclusivegateWayMap != null) {
			gateWayMap.putAll(exclusivegateWayMap);
		}
		if (inclusivegateWayMap != null) {
			gateWayMap.putAll(inclusivegateWayMap);
		}
		int i = 0;
		int j = 0;
		int k = 0;
		Set<Map.Entry<String, String>> gateWays = gateWayMap.entrySet();
		for (Map.Entry<String, String> gateWay : gateWays) {
			// Only the first node before the gateway is used; its id forms the process variable
			// name in the generated conditions.
			NodeTran nodeTran = (NodeTran) bpDefinitionService.getBeforeNodeTask(proDefId, gateWay.getKey()).get(0);
			ProGateWaySet proGateWaySet = getProGateWaySetByGateWayKey(proDefId, gateWay.getKey());
			if (proGateWaySet == null) {
				proGateWaySet = new ProGateWaySet();
			}
			proGateWaySet.setBeforeTaskKey(nodeTran.getNodeId());
			proGateWaySet.setBeforeTaskName(nodeTran.getNodeName());
			proGateWaySet.setGateWayKey(gateWay.getKey());
			proGateWaySet.setNodeType(mapNodeType.get(gateWay));
			// When the modes array is null, every gateway gets SELECTTRAN and i is not advanced.
			proGateWaySet.setGateWayTranMode(gateWayTranModes != null ? GateWayTranMode.values()[Integer.parseInt(gateWayTranModes[(i++)])] : GateWayTranMode.SELECTTRAN);
			proGateWaySet.setProDefSet(proDefSet);
			proGateWaySet.setIsValid(true);
			baseDao.saveOrUpdate(proGateWaySet);

			// One ProFlowCondSet per outgoing transition, found again by gateway row and
			// transition id so repeated saves update rather than duplicate.
			List<PvmTransition> transitionList = this.bpDefinitionService.getTransByProDefIdActId(proDefId, gateWay.getKey());
			for (PvmTransition pvmTransition : transitionList) {
				ProFlowCondSet proFlowCondSet = getProFlowCondSet(proGateWaySet, pvmTransition.getId());
				String flowCond = "";
				if (proFlowCondSet == null) {
					proFlowCondSet = new ProFlowCondSet();
				}
				proFlowCondSet.setProGateWaySet(proGateWaySet);
				proFlowCondSet.setFlowKey(pvmTransition.getId());
				proFlowCondSet.setAfterNodeKey(pvmTransition.getDestination().getId());
				// The display name is the destination's name property. An unnamed end event gets
				// the fixed end label, and any other unnamed node gets an empty string.
				String name = "";
				Object distName = pvmTransition.getDestination().getProperty("name");
				if (distName != null) {
					name = distName.toString();
				} else if (NodeType.END.getDescription().equals(pvmTransition.getDestination().getProperty("type").toString())) {
					name = "结束";
				}
				proFlowCondSet.setAfterNodeName(name);
				// By default the target is the destination node in this same process; the branches
				// below redirect it to the task that actually follows.
				String afterProDefId = proDefId;
				String afterTaskKey = proFlowCondSet.getAfterNodeKey();
				String afterTaskName = proFlowCondSet.getAfterNodeName();
				NodeType afterNodeType = NodeType.USERTASK;

				ActivityImpl activityImpl1 = bpActivityService.getActivityImpl(proDefId, proFlowCondSet.getAfterNodeKey());
				String nodeType = (String) activityImpl1.getProperty("type");
				// An end event inside a subprocess is followed through the subprocess's first
				// outgoing transition, and the resolved activity's type feeds the checks below.
				// The target type stays END even then. A top-level end event has no parent and
				// keeps its own key.
				if (NodeType.END.getDescription().equals(nodeType)) {
					ActivityImpl parentActivity = activityImpl1.getParentActivity();
					if (parentActivity != null) {
						activityImpl1 = bpActivityService
								.getActivityImpl(proDefId,
										((PvmTransition) this.bpDefinitionService.getTransByProDefIdActId(proDefId, parentActivity.getId()).get(0))
												.getDestination().getId());

						nodeType = (String) activityImpl1.getProperty("type");
						afterTaskKey = activityImpl1.getId();
						afterTaskName = this.bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, afterTaskKey);
						proFlowCondSet.setAfterNodeKey(afterTaskKey);
						proFlowCondSet.setAfterNodeName(afterTaskName);
					}
					afterNodeType = NodeType.END;
				}
				// A subprocess target resolves to the first task inside it.
				if (NodeType.SUBPROCESS.getDescription().equals(nodeType)) {
					afterTaskKey = this.bpDefinitionService.getFirstTaskDefKeyOfActivityImpl(proDefId, activityImpl1);
					afterTaskName = this.bpTaskService.getTaskNameByProDefIdTaskDefKey(proDefId, afterTaskKey);
					afterNodeType = NodeType.SUBPROCESS;
				}
				// A call-activity target resolves to the first task of the called process. A
				// multi-instance call activity wraps its CallActivityBehavior in a sequential or
				// parallel behavior that is unwrapped first. The called definition is found by
				// key, and its id becomes afterProDefId.
				if (NodeType.callActivity.getDescription().equals(nodeType)) {
					String proDefKey = null;
					CallActivityBehavior activityBehavior = null;
					if (activityImpl1.getProperty("multiInstance") != null) {
						if ("sequential".equals(String.valueOf(activityImpl1.getProperty("multiInstance")))) {
							SequentialMultiInstanceBehavior sMultiInstanceBehavior = (SequentialMultiInstanceBehavior) activityImpl1.getActivityBehavior();
							activityBehavior = (CallActivityBehavior) sMultiInstanceBehavior.getInnerActivityBehavior();
						}
						if ("parallel".equals(String.valueOf(activityImpl1.getProperty("multiInstance")))) {
							ParallelMultiInstanceBehavior pMultiInstanceBehavior = (ParallelMultiInstanceBehavior) activityImpl1.getActivityBehavior();
							activityBehavior = (CallActivityBehavior) pMultiInstanceBehavior.getInnerActivityBehavior();
						}
					} else {
						activityBehavior = (CallActivityBehavior) activityImpl1.getActivityBehavior();
					}
					proDefKey = activityBehavior.getProcessDefinitonKey();
					ProcessDefinition proDef = this.bpDefinitionService.getProDefByKey(proDefKey);
					afterTaskKey = this.bpDefinitionService.getFirstTaskDefKeyByProDefId(proDef.getId());
					afterTaskName = this.bpTaskService.getTaskNameByProDefIdTaskDefKey(proDef.getId(), afterTaskKey);
					afterProDefId = proDef.getId();
					afterNodeType = NodeType.callActivity;
				}

				proFlowCondSet.setAfterProDefId(afterProDefId);
				proFlowCondSet.setAfterTaskKey(afterTaskKey);
				proFlowCondSet.setAfterTaskName(afterTaskName);
				proFlowCondSet.setAfterNodeType(afterNodeType);
				// AGREEORNO compares the variable to the stored agree/no value. Example: previous
				// node usertask1 and value 1 give ${BPM_FLOWCONDVAR_usertask1=='1'}. Other modes
				// still advance j so positions stay aligned.
				if (GateWayTranMode.AGREEORNO.equals(proGateWaySet.getGateWayTranMode())) {
					proFlowCondSet.setAgreeOrNo(agreeOrNos[(j++)]);
					flowCond = "${" + VarPre.BPM_FLOWCONDVAR_.name() + nodeTran.getNodeId() + "==" + "'" + proFlowCondSet.getAgreeOrNo() + "'" + "}";
				} else {
					j++;
				}
				// SELECTTRAN compares the same variable to the target node key, which may be the
				// redirected key set for an end event. Example:
				// ${BPM_FLOWCONDVAR_usertask1=='usertask3'}.
				if (GateWayTranMode.SELECTTRAN.equals(proGateWaySet.getGateWayTranMode())) {
					flowCond = "${" + VarPre.BPM_FLOWCONDVAR_.name() + nodeTran.getNodeId() + "==" + "'" + proFlowCondSet.getAfterNodeKey() + "'" + "}";
				}
				// FLOWCOND takes the user expression and adds a missing ${ or }. Example:
				// amount>100 becomes ${amount>100}, and an empty value becomes ${1==1}. A mode
				// matching no branch leaves the condition empty.
				if (GateWayTranMode.FLOWCOND.equals(proGateWaySet.getGateWayTranMode())) {
					flowCond = flowConds[(k++)];
					if (StringUtil.isEmpty(flowCond)) {
						flowCond = "${1==1}";
					} else {
						if (!flowCond.startsWith("${")) {
							flowCond = "${" + flowCond;
						}
						if (!flowCond.endsWith("}"))
							flowCond = flowCond + "}";
					}
				} else {
					k++;
				}
				proFlowCondSet.setFlowCond(flowCond);
				proFlowCondSet.setIsValid(true);
				baseDao.saveOrUpdate(proFlowCondSet);
				// Each condition goes into the working XML and the live transition; the resource
				// update runs once after all gateways.
				proDefDocument = BpmProDefUtil.setProDefXMLFlowCond(proDefDocument, pvmTransition.getId(), flowCond);
				TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
				BpmProDefUtil.setProDefEntityFlowCond(transitionImpl, flowCond, springProcessEngineConfiguration);
			}
		}
		BpmProDefUtil.updateProDefResource(proDefId, proDefDocument, proDefDocumentRes, bpDefinitionService, processEngine, processDiagramGenerator, flowImageService);
	}

	/**
	 * Lookup by process definition and gateway key; a null result makes saveGateWayFlowCondSet
	 * create a new row.
	 */
	@Transactional
	public ProGateWaySet getProGateWaySetByGateWayKey(String proDefId, String gateWayKey) {
		String hql = "from ProGateWaySet where proDefSet.proDefinition.actProDefID=? and gateWayKey=?";
		ProGateWaySet proGateWaySet = (ProGateWaySet) baseDao.getUniquePropertyByHql(hql, new Object[] { proDefId, gateWayKey });
		return proGateWaySet;
	}

	/**
	 * Matches on the gateway row entity and the transition id, as used for the get-or-create in
	 * saveGateWayFlowCondSet.
	 */
	@Transactional
	public ProFlowCondSet getProFlowCondSet(ProGateWaySet proGateWaySet, String flowKey) {
		String hql = "from ProFlowCondSet where proGateWaySet=? and flowKey=?";
		ProFlowCondSet proFlowCondSet = (ProFlowCondSet) baseDao.getUniquePropertyByHql(hql, new Object[] { proGateWaySet, flowKey });
		return proFlowCondSet;
	}

	/**
	 * Returns the undeleted FormField rows of the bound form that map to a field of each business
	 * definition's entity. Results follow the business definition set's iteration order, then each
	 * entity's field list. Without a bound form or any undeleted fields, an empty list comes back.
	 */
	@Transactional
	public List<FormField> getFormFields(ProDefSet proDefSet) {
		BusForm busForm = proDefSet.getBusForm();
		List<FormField> formFieldList = new ArrayList<>();
		if (busForm == null) {
			return formFieldList;
		}
		// Skips all per-definition queries when the form definition has no undeleted fields at
		// all.
		if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ? and deleted = 0 ", new Object[] { busForm.getFormDef().getId() }) <= 0) {
			return formFieldList;
		}
		Set<BusDefinition> busDefinitionSet = busForm.getFormDef().getBusDefinitionSet();
		for (BusDefinition busDefinition : busDefinitionSet) {
			// Count queries narrow the search level by level, by definition, then entity, then
			// field, before a single row is loaded for each matching field.
			if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and deleted = 0 ", new Object[] { busForm.getFormDef().getId(), busDefinition.getId() }) > 0) {
				if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and deleted = 0 ",
						new Object[] { busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId() }) > 0) {
					List<BusField> busFieldList = busDefinition.getBusEntity().getBusFieldList();
					for (BusField busField : busFieldList) {
						if (baseDao.getCountByHql(
								"select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ",
								new Object[] { busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId() }) > 0) {
							FormField formField = (FormField) baseDao.getUniqueResultByHql(
									"from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ",
									new Object[] { busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId() });
							formFieldList.add(formField);
						}
					}
				}
			}
		}
		return formFieldList;
	}

	/**
	 * Filters the full list by control type. A field is added once per matching argument, so
	 * passing the same type twice duplicates it, and no arguments give an empty list.
	 */
	@Transactional
	public List<FormField> getFormFields(ProDefSet proDefSet, CtrlType... ctrlType) {
		List<FormField> returnList = new ArrayList<>();
		List<FormField> formFields = getFormFields(proDefSet);
		for (FormField formField : formFields) {
			for (CtrlType cType : ctrlType) {
				if (formField.getCtrlType().equals(cType)) {
					returnList.add(formField);
				}
			}
		}
		return returnList;
	}
}
