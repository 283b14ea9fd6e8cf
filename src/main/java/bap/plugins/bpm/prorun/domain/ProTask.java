/*
 * Persists one workflow-engine user task as a row of BPM_Run_Task. Each row carries the engine's
 * definition, instance, execution and task ids, a review status code with its display label,
 * approval comment fields, a run state, start and end times and a lazily loaded list of
 * ProTaskOpinion rows. The DelegateTask and six-argument constructors stamp the start time and
 * move the run state from DRAFT to TASK. The no-argument constructor leaves both at their
 * defaults. The static status maps are shared across the JVM and are filled only when their
 * getters run, so they should be read through the getters rather than the fields.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.activiti.engine.delegate.DelegateTask;

/**
 * BPM_Run_Task/流程任务
 * 
 */
@Entity
@Table(name = "BPM_Run_Task")
@Description("流程任务")
public class ProTask extends IdEntity {
	/**
	 * 流程状态定义(当前状态,对应任务)
	 */
	public static final Short STATUS_INIT = -2;// 初始化
	/**
	 * Codes run from -2 to 6 as Short values; checkStatusNo holds one of them, and the maps below
	 * pair codes with labels and with the flow-condition strings "1" and "0".
	 */
	public static final Short STATUS_CHECKING = -1;// 审核
	public static final Short STATUS_ABANDON = 0;// 弃权
	public static final Short STATUS_AGREE = 1;// 同意
	public static final Short STATUS_REFUSE = 2;// 不同意
	public static final Short STATUS_REJECT = 3;// 不采用
	public static final Short STATUS_RECOVER = 4;// 恢复
	public static final Short STATUS_PASSED = 5;// 通过
	public static final Short STATUS_NOT_PASSED = 6;// 不通过

	/**
	 * 任务状态Map(当前状态,对应任务,Key:value)
	 */
	public static final HashMap<Short, String> STATUS_MAP = new HashMap<Short, String>();
	/**
	 * STATUS_MAP gets filled by getStatusMap, which every ProTask instance calls from the
	 * checkStatusName initializer. This reverse map has no such trigger and stays empty until
	 * getStatusMapBack runs.
	 */
	public static final HashMap<String, Short> STATUS_MAPBack = new HashMap<String, Short>();

	/**
	 * Puts all nine code-to-label pairs again on each call and returns the shared map itself.
	 * Repeated calls overwrite identical values, so the result is always the same nine entries. A
	 * caller that changes the returned map changes it for every other caller.
	 */
	public static HashMap<Short, String> getStatusMap() {
		ProTask.STATUS_MAP.put(ProTask.STATUS_INIT, "初始化");
		ProTask.STATUS_MAP.put(ProTask.STATUS_CHECKING, "审核");
		ProTask.STATUS_MAP.put(ProTask.STATUS_ABANDON, "弃权");
		ProTask.STATUS_MAP.put(ProTask.STATUS_AGREE, "同意");
		ProTask.STATUS_MAP.put(ProTask.STATUS_REFUSE, "不同意");
		ProTask.STATUS_MAP.put(ProTask.STATUS_REJECT, "不采用");
		ProTask.STATUS_MAP.put(ProTask.STATUS_RECOVER, "恢复");
		ProTask.STATUS_MAP.put(ProTask.STATUS_PASSED, "通过");
		ProTask.STATUS_MAP.put(ProTask.STATUS_NOT_PASSED, "不通过");
		return ProTask.STATUS_MAP;
	}

	/**
	 * Inverse of getStatusMap, keyed by label: the label paired with STATUS_REFUSE looks up 2.
	 * Like the forward map, it is refilled on each call and returned as the shared instance.
	 */
	public static HashMap<String, Short> getStatusMapBack() {
		ProTask.STATUS_MAPBack.put("初始化", ProTask.STATUS_INIT);
		ProTask.STATUS_MAPBack.put("审核", ProTask.STATUS_CHECKING);
		ProTask.STATUS_MAPBack.put("弃权", ProTask.STATUS_ABANDON);
		ProTask.STATUS_MAPBack.put("同意", ProTask.STATUS_AGREE);
		ProTask.STATUS_MAPBack.put("不同意", ProTask.STATUS_REFUSE);
		ProTask.STATUS_MAPBack.put("不采用", ProTask.STATUS_REJECT);
		ProTask.STATUS_MAPBack.put("恢复", ProTask.STATUS_RECOVER);
		ProTask.STATUS_MAPBack.put("通过", ProTask.STATUS_PASSED);
		ProTask.STATUS_MAPBack.put("不通过", ProTask.STATUS_NOT_PASSED);
		return ProTask.STATUS_MAPBack;
	}

	/**
	 * 当前任务状态(任务状态)
	 */
	public static final HashMap<String, Short> FlowCond_TaskStatus = new HashMap<String, Short>();

	/**
	 * Turns a flow-condition string back into a status: "1" gives STATUS_AGREE (1) and "0" gives
	 * STATUS_REFUSE (2). Any other string gets null from the returned map.
	 */
	public static HashMap<String, Short> getFlowCond_TaskStatus() {
		ProTask.FlowCond_TaskStatus.put("1", ProTask.STATUS_AGREE);
		ProTask.FlowCond_TaskStatus.put("0", ProTask.STATUS_REFUSE);
		return ProTask.FlowCond_TaskStatus;
	}

	public static final HashMap<Short, String> TaskStatus_FlowCond = new HashMap<Short, String>();

	/**
	 * Folds two codes onto each condition string: AGREE and PASSED give "1", while REFUSE and
	 * NOT_PASSED give "0". The round trip loses information; for example, PASSED (5) becomes "1",
	 * which getFlowCond_TaskStatus turns into AGREE (1). Codes such as CHECKING (-1) have no entry
	 * and yield null.
	 */
	public static HashMap<Short, String> getTaskStatus_FlowCond() {
		ProTask.TaskStatus_FlowCond.put(ProTask.STATUS_AGREE, "1");
		ProTask.TaskStatus_FlowCond.put(ProTask.STATUS_REFUSE, "0");
		ProTask.TaskStatus_FlowCond.put(ProTask.STATUS_PASSED, "1");
		ProTask.TaskStatus_FlowCond.put(ProTask.STATUS_NOT_PASSED, "0");
		return ProTask.TaskStatus_FlowCond;
	}

	/**
	 * 任务状态编码
	 */
	@Description("任务状态编码")
	@Column(name = "checkstatusno")
	private Short checkStatusNo = ProTask.STATUS_CHECKING;

	/**
	 * 任务状态名称
	 */
	@Description("任务状态名称")
	@Column(name = "checkstatusname")
	private String checkStatusName = ProTask.getStatusMap().get(
			ProTask.STATUS_CHECKING);

	/**
	 * 所属任务设置
	 */
	@Description("所属任务设置")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "protasksetid")
	private ProTaskSet proTaskSet;

	/**
	 * 流程定义ID
	 */
	@Description("流程定义ID")
	@Column(name = "prodefid")
	private String proDefId;

	/**
	 * 流程实例ID
	 */
	@Description("流程实例ID")
	@Column(name = "proinstid")
	private String proInstId;

	/**
	 * 流程执行ID
	 */
	@Description("流程执行ID")
	@Column(name = "executionid")
	private String executionId;

	/**
	 * 流程任务ID
	 */
	@Description("流程任务ID")
	@Column(name = "taskid")
	private String taskId;

	/**
	 * 流程任务KEY
	 */
	@Description("流程任务KEY")
	@Column(name = "taskdefkey")
	private String taskDefKey;

	/**
	 * 流程任务名称
	 */
	@Description("流程任务名称")
	@Column(name = "taskname")
	private String taskName;

	/**
	 * 当前访问uuid
	 */
	@Description("当前访问uuid")
	@Column(name = "currentthreadlocaluuid")
	private String currentThreadLocalUUID;

	/**
	 * 审批人
	 */
	@Description("审批人")
	@Column(name = "bpm_commenttype_checkperson")
	private String BPM_commentType_checkPerson;

	/**
	 * 审核意见
	 */
	@Description("审批意见")
	@Column(name = "bpm_commenttype_approve")
	private String BPM_commentType_approve;

	/**
	 * 审核日期
	 */
	@Description("审批日期")
	@Column(name = "bpm_commenttype_checkdate")
	private String BPM_commentType_checkDate;

	/**
	 * 是否同意
	 */
	@Description("是否同意")
	@Column(name = "bpm_commenttype_agree")
	private String BPM_commentType_agree;
	
	/**
	 * 选择路径
	 */
	@Description("选择路径")
	@Column(name = "bpm_commenttype_selecttran")
	private String BPM_commentType_selectTran;

	/**
	 * 业务实体ID
	 */
	@Description("业务实体ID")
	@Column(name = "businesskey")
	private String businessKey;
	
	

	/**
	 * A new instance starts at STATUS_CHECKING (-1), with checkStatusName preset to the label that
	 * getStatusMap pairs with that code.
	 */
	public Short getCheckStatusNo() {
		return checkStatusNo;
	}

	/**
	 * Changes only the code. checkStatusName is a separate column and keeps its old value unless
	 * setCheckStatusName is also called, for example with getStatusMap().get(code).
	 */
	public void setCheckStatusNo(Short checkStatusNo) {
		this.checkStatusNo = checkStatusNo;
	}

	public String getCheckStatusName() {
		return checkStatusName;
	}

	public void setCheckStatusName(String checkStatusName) {
		this.checkStatusName = checkStatusName;
	}


	/**
	 * 流程运行状态
	 */
	@Description("流程运行状态")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "prorunstate")
	private ProRunState proRunState = ProRunState.DRAFT;

	/**
	 * 开始时间
	 */
	@Description("开始时间")
	@Column(name = "starttime")
	private String startTime;

	/**
	 * 结束时间
	 */
	@Description("结束时间")
	@Column(name = "endtime")
	private String endTime;

	/**
	 * 持续时间
	 */
	@Description("持续时间")
	@Column(name = "durtime")
	private Long durTime;

	/**
	 * 流程任务审批意见集
	 */
	@Description("流程任务审批意见集")
	@OneToMany(mappedBy = "proTask", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE, CascadeType.REFRESH })
	@OrderBy("id")
	private List<ProTaskOpinion> proTaskOpinionList;

	/**
	 * 待办提示
	 */
	@Description("待办提示")
	@Column(name = "waithandleprompt")
	private String waitHandlePrompt;

	/**
	 * Leaves the ids and startTime null and proRunState at DRAFT.
	 */
	public ProTask() {
		super();
	}

	/**
	 * Copies the engine task's ids, definition key and name. proTaskSet, businessKey and the
	 * comment fields stay null for the caller to fill before saving.
	 */
	public ProTask(DelegateTask delegateTask) {
		super();
		this.proDefId = delegateTask.getProcessDefinitionId();
		this.proInstId = delegateTask.getProcessInstanceId();
		this.executionId = delegateTask.getExecutionId();
		this.taskId = delegateTask.getId();
		this.taskDefKey = delegateTask.getTaskDefinitionKey();
		this.taskName = delegateTask.getName();
		// The start time is the current moment as a "yyyy-MM-dd HH:mm:ss" string in the JVM
		// default time zone. It sorts lexically but carries no zone.
		this.startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString();
		// Marks the row as a live task; an instance built with the no-argument constructor stays
		// DRAFT until setProRunState is called.
		this.proRunState = ProRunState.TASK;
	}

	/**
	 * Same initialisation as the DelegateTask constructor, for callers that hold the engine ids as
	 * plain strings.
	 */
	public ProTask(String proDefId, String proInstId, String executionId,
			String taskId, String taskDefKey, String taskName) {
		super();
		this.proDefId = proDefId;
		this.proInstId = proInstId;
		this.executionId = executionId;
		this.taskId = taskId;
		this.taskDefKey = taskDefKey;
		this.taskName = taskName;
		this.startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString();
		this.proRunState = ProRunState.TASK;
	}

	public String getProDefId() {
		return proDefId;
	}

	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public String getProInstId() {
		return proInstId;
	}

	public void setProInstId(String proInstId) {
		this.proInstId = proInstId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskDefKey() {
		return taskDefKey;
	}

	public void setTaskDefKey(String taskDefKey) {
		this.taskDefKey = taskDefKey;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getCurrentThreadLocalUUID() {
		return currentThreadLocalUUID;
	}

	public void setCurrentThreadLocalUUID(String currentThreadLocalUUID) {
		this.currentThreadLocalUUID = currentThreadLocalUUID;
	}

	public String getBPM_commentType_checkPerson() {
		return BPM_commentType_checkPerson;
	}

	public void setBPM_commentType_checkPerson(String bPMCommentTypeCheckPerson) {
		BPM_commentType_checkPerson = bPMCommentTypeCheckPerson;
	}

	public String getBPM_commentType_approve() {
		return BPM_commentType_approve;
	}

	public void setBPM_commentType_approve(String bPMCommentTypeApprove) {
		BPM_commentType_approve = bPMCommentTypeApprove;
	}

	public String getBPM_commentType_checkDate() {
		return BPM_commentType_checkDate;
	}

	public void setBPM_commentType_checkDate(String bPMCommentTypeCheckDate) {
		BPM_commentType_checkDate = bPMCommentTypeCheckDate;
	}

	public String getBPM_commentType_agree() {
		return BPM_commentType_agree;
	}

	public void setBPM_commentType_agree(String bPMCommentTypeAgree) {
		BPM_commentType_agree = bPMCommentTypeAgree;
	}

	public String getBPM_commentType_selectTran() {
		return BPM_commentType_selectTran;
	}

	public void setBPM_commentType_selectTran(String bPMCommentTypeSelectTran) {
		BPM_commentType_selectTran = bPMCommentTypeSelectTran;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * endTime and durTime are never set inside this class; they hold whatever the caller stores,
	 * and the caller also fixes durTime's unit.
	 */
	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public Long getDurTime() {
		return durTime;
	}

	public void setDurTime(Long durTime) {
		this.durTime = durTime;
	}

	/**
	 * Alias of getProTaskOpinionList: both accessor pairs read and write the same field.
	 */
	public List<ProTaskOpinion> getBpmProTaskOpinionList() {
		return proTaskOpinionList;
	}

	public void setBpmProTaskOpinionList(List<ProTaskOpinion> bpmProTaskOpinionList) {
		this.proTaskOpinionList = bpmProTaskOpinionList;
	}

	public String getWaitHandlePrompt() {
		return waitHandlePrompt;
	}

	public void setWaitHandlePrompt(String waitHandlePrompt) {
		this.waitHandlePrompt = waitHandlePrompt;
	}

	/**
	 * Lazy many-to-one through column protasksetid, so many tasks may share one task setting; it
	 * is loaded on first access.
	 */
	public ProTaskSet getProTaskSet() {
		return proTaskSet;
	}

	public void setProTaskSet(ProTaskSet proTaskSet) {
		this.proTaskSet = proTaskSet;
	}

	/**
	 * Stored by ordinal, so the column holds the enum position. Reordering or inserting
	 * ProRunState constants changes the meaning of rows already saved.
	 */
	public ProRunState getProRunState() {
		return proRunState;
	}

	public void setProRunState(ProRunState proRunState) {
		this.proRunState = proRunState;
	}

	/**
	 * Opinions own the foreign key (mappedBy proTask) and load ordered by id. Removing a ProTask
	 * also removes its opinions, but persisting a ProTask does not persist new opinions, which
	 * must be saved on their own.
	 */
	public List<ProTaskOpinion> getProTaskOpinionList() {
		return proTaskOpinionList;
	}

	public void setProTaskOpinionList(List<ProTaskOpinion> proTaskOpinionList) {
		this.proTaskOpinionList = proTaskOpinionList;
	}
	
}
