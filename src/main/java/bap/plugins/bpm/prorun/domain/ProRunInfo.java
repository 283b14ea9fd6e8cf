/*
 * Carries the parameters exchanged between page and server while a process instance is started or
 * moved on. It holds current task, instance and execution ids; business entity key and title
 * fields; arrays describing the next steps and their assignees; string and boolean flags; and
 * three maps of process, instance and approval data. It is a plain mutable bean with no @Entity
 * and no logic. Each accessor returns or stores its field directly, so arrays and maps are shared
 * by reference with whoever set or fetched them. Several fields look alike but are independent,
 * and filling one never fills another.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * 页面跳转所需参数（后台传前台或者前台传后台）
 */
public class ProRunInfo {
	/**
	 * Separate from startUserId; the two are set and read independently.
	 */
	private String currentUserId;
	// 当前任务定义key
	private String currentTaskDefKey;
	// 当前审批任务名称
	private String currentTaskName;
	// 需完成的任务定义key
	private String currentNeedCompleteTaskDefKey;
	// 流程定义ID
	private String pro_id;
	// 流程定义key
	private String pro_defKey;
	// 流程实例ID
	private String proInst_id;
	// 执行ID
	private String execution_id;
	// 任务ID
	private String task_id;
	/**
	 * Same name as the field on ProInst, but nothing here copies between them; callers move the
	 * value across.
	 */
	private String currentThreadLocalUUID;
	// 业务实体ID
	private String businessKey;
	/**
	 * One of three independent key fields along with businessKey and bizEntityId. Setting one
	 * leaves the others null unless the caller sets them too.
	 */
	private String currentBusinessKey;
	/**
	 * Not linked to businessKey or currentBusinessKey by any code here.
	 */
	private String bizEntityId;
	// 业务实体标题
	private String busEntityTitle;
	/**
	 * Independent of busEntityTitle; a reader of one sees nothing written to the other.
	 */
	private String bizEntityTitle;
	// 业务实体编号字段名称集
	private String busEntityFieldNameCode;
	// 业务实体编号字段值集
	private String busEntityFieldValueCode;
	/**
	 * Held as a String, so callers compare it as text rather than test a boolean.
	 */
	private String startBpmRun;
	// 网关选择路径
	private String gateWayTranMode;
	/**
	 * The run state is kept as a String here, unlike the ProRunState enum on ProInst, so
	 * converting between the two is left to callers.
	 */
	private String curProRunState;
	/**
	 * The odd field names are used as they stand. The getter and setter names, not the field
	 * names, fix the property names a bean-based binder uses, so renaming these accessors changes
	 * what pages must send.
	 */
	private String BPM_commentType_approve;
	private String BPM_flowCondVar_;
	/**
	 * Separate from currentUserId and not set from it.
	 */
	private String startUserId;
	// 流程变量名称
	private String flowVarName;
	// 流程变量值
	private String flowVarValue;
	//流程变量map
	private Map<String, Object> processVarMap = new HashMap<String, Object>();
	//流程信息map
	private Map<String, Object> proInfoMap = new HashMap<String, Object>();
	//任务审批信息map
	private Map<String, Object> taskApproveMap = new HashMap<String, Object>();
	//流程下一任务指派类型
	private String [] userType;
	// 下一个审批任务key
	private String[] nextTaskDefKey;
	// 下一个环节任务名称
	private String[] nextTaskName;
	//下一环节流程定义Id
	private String[] nextProDefId;
	//下一环节节点类型
	private String[] nextNodeType;
	//下一环节用户名称
	private String [] userNames;
	//下一环节用户Id
	private String [] userIds;
	//下一环节用户组名称
	private String [] groupNames;
	//下一环节用户组Id
	private String [] groupIds;

	/**
	 * An array of enum values with no set length. Nothing here checks that it lines up with the
	 * userType or next-task arrays.
	 */
	@Description("流程任务用户类型")
	@Enumerated(EnumType.ORDINAL)
	private TaskUserType[] taskUserType;


	// 流程实例变量名称
	private String proInstVarName;
	// 流程实例变量值
	private String proInstVarValue;
	//是否走下一环节
	private String isTran = "0";
	//判断是否跳转下一环节
	private String jumpNextTask;
	//是否选人
	private boolean selectUser = true;
	//是否保存数据
	private String saveData = "0";
	//是否发消息
	private String sendMessage;


	public String getCurrentTaskDefKey() {
		return currentTaskDefKey;
	}
	public void setCurrentTaskDefKey(String currentTaskDefKey) {
		this.currentTaskDefKey = currentTaskDefKey;
	}
	public String getCurrentTaskName() {
		return currentTaskName;
	}
	public void setCurrentTaskName(String currentTaskName) {
		this.currentTaskName = currentTaskName;
	}
	public String getCurrentNeedCompleteTaskDefKey() {
		return currentNeedCompleteTaskDefKey;
	}
	public void setCurrentNeedCompleteTaskDefKey(
			String currentNeedCompleteTaskDefKey) {
		this.currentNeedCompleteTaskDefKey = currentNeedCompleteTaskDefKey;
	}
	public String getPro_id() {
		return pro_id;
	}
	public void setPro_id(String proId) {
		pro_id = proId;
	}
	public String getPro_defKey() {
		return pro_defKey;
	}
	public void setPro_defKey(String proDefKey) {
		pro_defKey = proDefKey;
	}
	public String getProInst_id() {
		return proInst_id;
	}
	public void setProInst_id(String proInstId) {
		proInst_id = proInstId;
	}
	public String getExecution_id() {
		return execution_id;
	}
	public void setExecution_id(String executionId) {
		execution_id = executionId;
	}
	public String getTask_id() {
		return task_id;
	}
	public void setTask_id(String taskId) {
		task_id = taskId;
	}
	public String getCurrentThreadLocalUUID() {
		return currentThreadLocalUUID;
	}
	public void setCurrentThreadLocalUUID(String currentThreadLocalUUID) {
		this.currentThreadLocalUUID = currentThreadLocalUUID;
	}
	public String getBusinessKey() {
		return businessKey;
	}
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
	public String getBizEntityId() {
		return bizEntityId;
	}
	public void setBizEntityId(String bizEntityId) {
		this.bizEntityId = bizEntityId;
	}
	public String getBusEntityTitle() {
		return busEntityTitle;
	}
	public void setBusEntityTitle(String busEntityTitle) {
		this.busEntityTitle = busEntityTitle;
	}
	public String getBusEntityFieldNameCode() {
		return busEntityFieldNameCode;
	}
	public void setBusEntityFieldNameCode(String busEntityFieldNameCode) {
		this.busEntityFieldNameCode = busEntityFieldNameCode;
	}
	public String getBusEntityFieldValueCode() {
		return busEntityFieldValueCode;
	}
	public void setBusEntityFieldValueCode(String busEntityFieldValueCode) {
		this.busEntityFieldValueCode = busEntityFieldValueCode;
	}
	public String getStartBpmRun() {
		return startBpmRun;
	}
	public void setStartBpmRun(String startBpmRun) {
		this.startBpmRun = startBpmRun;
	}
	public String getGateWayTranMode() {
		return gateWayTranMode;
	}
	public void setGateWayTranMode(String gateWayTranMode) {
		this.gateWayTranMode = gateWayTranMode;
	}
	public String getCurProRunState() {
		return curProRunState;
	}
	public void setCurProRunState(String curProRunState) {
		this.curProRunState = curProRunState;
	}
	public String getBPM_commentType_approve() {
		return BPM_commentType_approve;
	}
	public void setBPM_commentType_approve(String bPMCommentTypeApprove) {
		BPM_commentType_approve = bPMCommentTypeApprove;
	}
	public String getBPM_flowCondVar_() {
		return BPM_flowCondVar_;
	}
	public void setBPM_flowCondVar_(String bPMFlowCondVar) {
		BPM_flowCondVar_ = bPMFlowCondVar;
	}

	public String getFlowVarName() {
		return flowVarName;
	}
	public void setFlowVarName(String flowVarName) {
		this.flowVarName = flowVarName;
	}
	public String getFlowVarValue() {
		return flowVarValue;
	}
	public void setFlowVarValue(String flowVarValue) {
		this.flowVarValue = flowVarValue;
	}
	/**
	 * Returns the live map, starting as an empty HashMap. Entries put through this getter change
	 * this object's state directly.
	 */
	public Map<String, Object> getProcessVarMap() {
		return processVarMap;
	}
	/**
	 * Replaces the map outright. Passing null makes later getProcessVarMap calls return null
	 * instead of an empty map, so callers that put entries should set a non-null map.
	 */
	public void setProcessVarMap(Map<String, Object> processVarMap) {
		this.processVarMap = processVarMap;
	}
	public Map<String, Object> getProInfoMap() {
		return proInfoMap;
	}
	public void setProInfoMap(Map<String, Object> proInfoMap) {
		this.proInfoMap = proInfoMap;
	}
	public Map<String, Object> getTaskApproveMap() {
		return taskApproveMap;
	}
	public void setTaskApproveMap(Map<String, Object> taskApproveMap) {
		this.taskApproveMap = taskApproveMap;
	}

	/**
	 * Null until set, unlike the maps. The array is returned as stored, so writes into it are seen
	 * by every holder of the reference.
	 */
	public String[] getUserType() {
		return userType;
	}
	public void setUserType(String[] userType) {
		this.userType = userType;
	}
	/**
	 * Nothing enforces that this array and nextTaskName, nextProDefId, nextNodeType, userIds,
	 * userNames, groupIds and groupNames have equal lengths. Code that indexes them together must
	 * check bounds itself.
	 */
	public String[] getNextTaskDefKey() {
		return nextTaskDefKey;
	}
	public void setNextTaskDefKey(String[] nextTaskDefKey) {
		this.nextTaskDefKey = nextTaskDefKey;
	}
	public String[] getNextTaskName() {
		return nextTaskName;
	}
	public void setNextTaskName(String[] nextTaskName) {
		this.nextTaskName = nextTaskName;
	}
	public String getStartUserId() {
		return startUserId;
	}
	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
	}

	public String getProInstVarValue() {
		return proInstVarValue;
	}
	public void setProInstVarValue(String proInstVarValue) {
		this.proInstVarValue = proInstVarValue;
	}
	/**
	 * Starts as the string "0" and is read back as text; any other value is whatever the page or
	 * server wrote.
	 */
	public String getIsTran() {
		return isTran;
	}
	public void setIsTran(String isTran) {
		this.isTran = isTran;
	}
	public String getProInstVarName() {
		return proInstVarName;
	}
	public void setProInstVarName(String proInstVarName) {
		this.proInstVarName = proInstVarName;
	}
	public String getCurrentBusinessKey() {
		return currentBusinessKey;
	}
	public void setCurrentBusinessKey(String currentBusinessKey) {
		this.currentBusinessKey = currentBusinessKey;
	}
	public void setUserNames(String [] userNames) {
		this.userNames = userNames;
	}
	public String[] getUserNames() {
		return userNames;
	}
	public void setUserIds(String [] userIds) {
		this.userIds = userIds;
	}
	public String[] getUserIds() {
		return userIds;
	}
	public void setGroupNames(String [] groupNames) {
		this.groupNames = groupNames;
	}
	public String[] getGroupNames() {
		return groupNames;
	}
	public void setGroupIds(String [] groupIds) {
		this.groupIds = groupIds;
	}
	public String[] getGroupIds() {
		return groupIds;
	}
	/**
	 * Starts as null, unlike isTran and saveData, so a check that compares against "0" will not
	 * match an unset value.
	 */
	public void setJumpNextTask(String jumpNextTask) {
		this.jumpNextTask = jumpNextTask;
	}
	public String getJumpNextTask() {
		return jumpNextTask;
	}
	public void setBizEntityTitle(String bizEntityTitle) {
		this.bizEntityTitle = bizEntityTitle;
	}
	public String getBizEntityTitle() {
		return bizEntityTitle;
	}
	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}
	public String getCurrentUserId() {
		return currentUserId;
	}
	public void setNextProDefId(String[] nextProDefId) {
		this.nextProDefId = nextProDefId;
	}
	public String[] getNextProDefId() {
		return nextProDefId;
	}
	public void setNextNodeType(String[] nextNodeType) {
		this.nextNodeType = nextNodeType;
	}
	public String[] getNextNodeType() {
		return nextNodeType;
	}
	public String getSendMessage() {
		return sendMessage;
	}
	public void setSendMessage(String sendMessage) {
		this.sendMessage = sendMessage;
	}
	/**
	 * Primitive boolean starting at true, so it is never null and reads as true until a caller
	 * sets it to false. The JavaBeans property name is selectUser because of the is-prefix getter.
	 */
	public boolean isSelectUser() {
		return selectUser;
	}
	public void setSelectUser(boolean selectUser) {
		this.selectUser = selectUser;
	}
	/**
	 * Starts as "0" like isTran; compared as a string by whatever reads it.
	 */
	public String getSaveData() {
		return saveData;
	}
	public void setSaveData(String saveData) {
		this.saveData = saveData;
	}

	/**
	 * Returns the stored array itself, or null if none was set.
	 */
	public TaskUserType[] getTaskUserType() {
		return taskUserType;
	}

	public void setTaskUserType(TaskUserType[] taskUserType) {
		this.taskUserType = taskUserType;
	}
}
