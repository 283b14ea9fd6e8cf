/*
 * Records, as a row of BPM_Run_Task_HisUser, which users and groups were set for the next task
 * when a process moved on. The row has a current side and a next side. The current side holds the
 * definition, instance and execution ids plus a lazy link to the ProTask it came from. The next
 * side holds the ids, key, name, node type and user type of the following task, together with user
 * and group ids and names kept in single string columns. There are no constructors or logic beyond
 * accessors, so every field except nextTaskUserType starts null and the caller fills the whole
 * snapshot before saving.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 历史流程中任务用户设置
 * 
 */
@Entity
@Table(name = "BPM_Run_Task_HisUser")
@Description("历史流程中任务用户设置")
public class ProTaskHisUserSet extends IdEntity {
	
	/**
	 * BpmProInstTaskUserSetID
	 */
	@Description("BpmProInstTaskUserSetID")
	@Column(name="bpmproinsttaskusersetid")
	private String bpmProInstTaskUserSetId;
	
	/**
	 * 当前流程定义ID
	 */
	@Description("当前流程定义ID")
	@Column(name="curprodefid")
	private String curProDefId;

	/**
	 * 当前流程实例ID
	 */
	@Description("当前流程实例ID")
	@Column(name="curproinstid")
	private String curProInstId;
	
	/**
	 * 当前流程执行ID
	 */
	@Description("当前流程执行ID")
	@Column(name = "curexecutionid")
	private String curExecutionId;
	
	/**
	 * 所属流程任务
	 */
	@Description("所属流程任务")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "protaskid")
	private ProTask proTask;

	/**
	 * 下一流程定义ID
	 */
	@Description("下一流程定义ID")
	@Column(name="nextprodefid")
	private String nextProDefId;
	
	/**
	 * 下一流程实例ID
	 */
	@Description("下一流程实例ID")
	@Column(name = "nextproinstid")
	private String nextProInstId;
	
	/**
	 * 下一流程执行ID
	 */
	@Description("下一流程执行ID")
	@Column(name = "nextexecutionid")
	private String nextExecutionId;
	
	/**
	 * 下一流程任务ID
	 */
	@Description("下一流程任务ID")
	@Column(name = "nexttaskid")
	private String nextTaskId;
	
	/**
	 * 下一任务节点类型
	 */
	@Description("下一任务节点类型")
	@Column(name = "nextnodetype")
	private String nextNodeType;
	
	/**
	 * 下一流程任务KEY
	 */
	@Description("下一流程任务KEY")
	@Column(name = "nexttaskdefkey")
	private String nextTaskDefKey;
	
	/**
	 * 下一流程任务名称
	 */
	@Description("下一流程任务名称")
	@Column(name = "nexttaskname")
	private String nextTaskName;
	
	/**
	 * 下一流程任务用户类型
	 */
	@Description("下一流程任务用户类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "nexttaskusertype")
	private TaskUserType nextTaskUserType=TaskUserType.INIT;
	
	/**
	 * 用户ID集
	 */
	@Description("用户ID集")
	@Column(name = "userids")
	private String userIds;
	
	/**
	 * 用户名称集
	 */
	@Description("用户名称集")
	@Column(name = "usernames")
	private String userNames;
	
	/**
	 * 组ID集
	 */
	@Description("组ID集")
	@Column(name = "groupids")
	private String groupIds;
	
	/**
	 * 组名称集
	 */
	@Description("组名称集")
	@Column(name = "groupnames")
	private String groupNames;
	
	/**
	 * 创建时间
	 */
	@Description("创建时间")
	@Column(name="createdate")
	private Date createDate;
	
	/**
	 * 所属用户任务设置
	 */
	@Description("所属用户任务设置")
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "protasksetid")
	private ProTaskSet proTaskSet;

	/**
	 * A plain string column, not a mapped relation, so no foreign key or lazy loading applies to
	 * it.
	 */
	public String getBpmProInstTaskUserSetId() {
		return bpmProInstTaskUserSetId;
	}

	public void setBpmProInstTaskUserSetId(String bpmProInstTaskUserSetId) {
		this.bpmProInstTaskUserSetId = bpmProInstTaskUserSetId;
	}

	public String getCurProDefId() {
		return curProDefId;
	}

	public void setCurProDefId(String curProDefId) {
		this.curProDefId = curProDefId;
	}

	public String getCurProInstId() {
		return curProInstId;
	}

	public void setCurProInstId(String curProInstId) {
		this.curProInstId = curProInstId;
	}

	public String getNextProDefId() {
		return nextProDefId;
	}

	public void setNextProDefId(String nextProDefId) {
		this.nextProDefId = nextProDefId;
	}

	public String getNextProInstId() {
		return nextProInstId;
	}

	public void setNextProInstId(String nextProInstId) {
		this.nextProInstId = nextProInstId;
	}

	public String getNextExecutionId() {
		return nextExecutionId;
	}

	public void setNextExecutionId(String nextExecutionId) {
		this.nextExecutionId = nextExecutionId;
	}

	public String getNextTaskId() {
		return nextTaskId;
	}

	public void setNextTaskId(String nextTaskId) {
		this.nextTaskId = nextTaskId;
	}

	/**
	 * Free text; nothing here limits it to a fixed set of values.
	 */
	public String getNextNodeType() {
		return nextNodeType;
	}

	public void setNextNodeType(String nextNodeType) {
		this.nextNodeType = nextNodeType;
	}

	public String getNextTaskDefKey() {
		return nextTaskDefKey;
	}

	public void setNextTaskDefKey(String nextTaskDefKey) {
		this.nextTaskDefKey = nextTaskDefKey;
	}

	public String getNextTaskName() {
		return nextTaskName;
	}

	public void setNextTaskName(String nextTaskName) {
		this.nextTaskName = nextTaskName;
	}

	/**
	 * The ids of many users share one string column, so the separator and order come from whoever
	 * writes it. userNames is a separate column that this class never checks against it.
	 */
	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public String getUserNames() {
		return userNames;
	}

	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}

	/**
	 * Group ids and names use the same single-column layout as userIds and userNames.
	 */
	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public String getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(String groupNames) {
		this.groupNames = groupNames;
	}

	/**
	 * The entity never sets this itself; a row saved without calling this setter has a null
	 * createdate.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCurExecutionId() {
		return curExecutionId;
	}

	public void setCurExecutionId(String curExecutionId) {
		this.curExecutionId = curExecutionId;
	}

	/**
	 * Lazy many-to-one on column protaskid, so several history rows can point at one ProTask; the
	 * task is loaded on first access.
	 */
	public ProTask getProTask() {
		return proTask;
	}

	public void setProTask(ProTask bpmProInstTask) {
		this.proTask = bpmProInstTask;
	}

	/**
	 * Defaults to TaskUserType.INIT and is stored by ordinal, so reordering TaskUserType constants
	 * changes the meaning of saved rows.
	 */
	public TaskUserType getNextTaskUserType() {
		return nextTaskUserType;
	}

	public void setNextTaskUserType(TaskUserType nextTaskUserType) {
		this.nextTaskUserType = nextTaskUserType;
	}

	/**
	 * Lazy one-to-one through protasksetid, whereas ProTask maps a column of the same name as
	 * many-to-one.
	 */
	public ProTaskSet getProTaskSet() {
		return proTaskSet;
	}

	public void setProTaskSet(ProTaskSet proTaskSet) {
		this.proTaskSet = proTaskSet;
	}
	
	
}
