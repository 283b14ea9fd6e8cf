/*
 * Holds the users and groups assigned to a process step as a plain bean, with no @Entity
 * annotation. It keeps two sets of values: dynamic user and group ids and names, and a second set
 * of user and group ids and names that carry @Column mappings. It also holds a count and an
 * integer selection parameter. Each getter and setter only reads or assigns its field, with no
 * validation or conversion. Ids and names are each kept as one String rather than a collection, so
 * the separator between entries is set by the code that fills them.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;

/**
 * 对应环节指派的用户/组
 *
 */
public class BpmNextTaskUserGroupForm extends IdEntity {


    /**********动态用户/组************************/
    @Description("动态指派人员ID集(来源于BpmNextTasksAssignForm中roleUserIds，或BpmTaskUserSet中userIds)")
    String dynamicUserIds;

    /**
     * Name counterpart of dynamicUserIds. Nothing here keeps it in step with the ids, so whoever
     * sets one must set the other.
     */
    String dynamicUserNames;

    @Description("动态指派组ID集(来源于BpmTaskUserSet中groupIds)")
    String dynamicGroupIds;

    /**
     * Name counterpart of dynamicGroupIds. It is filled and kept in step with the ids only by
     * callers.
     */
    String dynamicGroupNames;

    /**
     * The count is held as a String, not a number, so any arithmetic or comparison needs a parse
     * first, and a null or non-numeric value reaches the caller unchanged.
     */
    @Description("动态指派人员ID集数量")
    String dynamicUserIdNum;
    /**********动态用户/组************************/

    @Description("用户ID集")
    @Column(name = "userIds")
    private String userIds;

    @Description("用户名称集")
    @Column(name = "userNames")
    private String userNames;

    @Description("组ID集")
    @Column(name = "groupIds")
    private String groupIds;

    @Description("组名称集")
    @Column(name = "groupNames")
    private String groupNames;

    /**
     * Integer rather than int, so it may be null when no choice was made. The meaning of each
     * value is fixed by the code that reads it, not here.
     */
    @Description("选择人参数，选单人/多人")
    @Column(name="dynamicUserSelectParams")
    private Integer dynamicUserSelectParams;

    public String getDynamicUserIds() {
        return dynamicUserIds;
    }

    public void setDynamicUserIds(String dynamicUserIds) {
        this.dynamicUserIds = dynamicUserIds;
    }

    public String getDynamicGroupIds() {
        return dynamicGroupIds;
    }

    public void setDynamicGroupIds(String dynamicGroupIds) {
        this.dynamicGroupIds = dynamicGroupIds;
    }

    public String getDynamicUserIdNum() {
        return dynamicUserIdNum;
    }

    public void setDynamicUserIdNum(String dynamicUserIdNum) {
        this.dynamicUserIdNum = dynamicUserIdNum;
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

    public String getDynamicUserNames() {
        return dynamicUserNames;
    }

    public void setDynamicUserNames(String dynamicUserNames) {
        this.dynamicUserNames = dynamicUserNames;
    }

    public String getDynamicGroupNames() {
        return dynamicGroupNames;
    }

    public void setDynamicGroupNames(String dynamicGroupNames) {
        this.dynamicGroupNames = dynamicGroupNames;
    }

    public Integer getDynamicUserSelectParams() {
        return dynamicUserSelectParams;
    }

    public void setDynamicUserSelectParams(Integer dynamicUserSelectParams) {
        this.dynamicUserSelectParams = dynamicUserSelectParams;
    }
}
