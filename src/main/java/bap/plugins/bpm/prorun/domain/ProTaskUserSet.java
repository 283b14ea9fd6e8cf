/*
 * Records, as a JPA entity in table BPM_Run_Task_User, the users and groups set for the next task
 * of a running process. It also keeps identifiers of the current and next definition, instance,
 * execution and task. Identifiers and user and group lists are plain String columns, while the
 * owning ProTask and ProTaskSet are lazy associations. The accessors only read and write fields,
 * with no cross-field checks, so the cur* and next* values agree only as far as the code that sets
 * them keeps them so.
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
 * 运行流程任务UserSet
 */
@Entity
@Table(name = "BPM_Run_Task_User")
@Description("流程运行中任务用户设置")
public class ProTaskUserSet extends IdEntity {
    /**
     * The three cur* columns hold plain string identifiers with no association mapping, so the
     * database does not check that they refer to existing rows.
     */
    @Description("当前流程定义ID")
    @Column(name="curProDefId")
    private String curProDefId;

    @Description("当前流程实例ID")
    @Column(name="curProInstId")
    private String curProInstId;

    @Description("当前流程执行ID")
    @Column(name="curExecutionId")
    private String curExecutionId;

    /**
     * Lazy many-to-one through protaskid, so several user-set rows can share one ProTask. It is
     * fetched on first access.
     */
    @Description("所属流程任务")
    @ManyToOne(fetch = FetchType.LAZY )
    @JoinColumn(name = "protaskid")
    private ProTask proTask;

    /**
     * Each next* field is set on its own, so a row can carry some of them and leave the rest null.
     */
    @Description("下一流程定义ID")
    @Column(name="nextProDefId")
    private String nextProDefId;

    @Description("下一流程实例ID")
    @Column(name="nextProInstId")
    private String nextProInstId;

    @Description("下一流程执行ID")
    @Column(name="nextExecutionId")
    private String nextExecutionId;

    @Description("下一流程任务ID")
    @Column(name="nextTaskId")
    private String nextTaskId;


    /**
     * The node type is free text rather than an enum, so whatever value the caller writes is
     * stored.
     */
    @Description("下一任务节点类型")
    @Column(name = "nextNodeType")
    private String nextNodeType;

    @Description("下一流程任务KEY")
    @Column(name="nextTaskDefKey")
    private String nextTaskDefKey;

    @Description("下一流程任务名称")
    @Column(name = "nextTaskName")
    private String nextTaskName;

    /**
     * Defaults to TaskUserType.INIT, so a new row saved without calling the setter stores INIT.
     * The column holds the ordinal, so reordering TaskUserType constants changes what saved rows
     * mean.
     */
    @Description("下一流程任务用户类型")
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "nextTaskUserType")
    private TaskUserType nextTaskUserType = TaskUserType.INIT;

    /**
     * Several user IDs share one String column. This class neither splits nor joins them, so the
     * separator and the matching against userNames are left to the code that writes them.
     */
    @Description("用户ID集")
    @Column(name = "userIds")
    private String userIds;

    @Description("用户名称集")
    @Column(name = "userNames")
    private String userNames;

    /**
     * Group IDs and names use the same single-string storage as the user fields.
     */
    @Description("组ID集")
    @Column(name = "groupIds")
    private String groupIds;

    @Description("组名称集")
    @Column(name = "groupNames")
    private String groupNames;


    /**
     * Nothing in this class fills the creation time. It stays null unless setCreateDate is called
     * before saving.
     */
    @Description("创建时间")
    @Column(name = "createDate")
    private Date createDate;


    /**
     * Lazy one-to-one link through column protasksetid to a ProTaskSet, fetched on first access.
     */
    @Description("所属用户任务设置")
    @OneToOne(fetch = FetchType.LAZY )
    @JoinColumn(name = "protasksetid")
    private ProTaskSet proTaskSet;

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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setNextProDefId(String nextProDefId) {
        this.nextProDefId = nextProDefId;
    }

    public String getNextProDefId() {
        return nextProDefId;
    }

    public void setNextNodeType(String nextNodeType) {
        this.nextNodeType = nextNodeType;
    }

    public String getNextNodeType() {
        return nextNodeType;
    }

    public void setCurProDefId(String curProDefId) {
        this.curProDefId = curProDefId;
    }

    public String getCurProDefId() {
        return curProDefId;
    }

    public void setCurProInstId(String curProInstId) {
        this.curProInstId = curProInstId;
    }

    public String getCurProInstId() {
        return curProInstId;
    }

    public String getCurExecutionId() {
        return curExecutionId;
    }

    public void setCurExecutionId(String curExecutionId) {
        this.curExecutionId = curExecutionId;
    }

    public ProTask getProTask() {
        return proTask;
    }

    public void setProTask(ProTask proTask) {
        this.proTask = proTask;
    }

    public TaskUserType getNextTaskUserType() {
        return nextTaskUserType;
    }

    public void setNextTaskUserType(TaskUserType nextTaskUserType) {
        this.nextTaskUserType = nextTaskUserType;
    }

    public ProTaskSet getProTaskSet() {
        return proTaskSet;
    }

    public void setProTaskSet(ProTaskSet proTaskSet) {
        this.proTaskSet = proTaskSet;
    }
}
