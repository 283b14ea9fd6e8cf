/*
 * Declares identity operations on Activiti identity links and on the user and group store. One
 * group of methods attaches candidate starters to process definitions, another attaches users to
 * process instances, and a third attaches candidate users and groups to tasks. For each of these
 * three scopes there are readers that return full Group and User objects or just their id strings,
 * and definitions and tasks also get a bulk delete of their links. Raw IdentityLink records,
 * runtime and historic, can be read for definitions, instances and tasks when the typed getters
 * are not enough. User and group lookups, including members of a group and the groups of a user,
 * use the same string ids that the link methods take.
 */
package bap.plugins.bpm.core.service;

import java.util.List;

import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.task.IdentityLink;
import org.springframework.stereotype.Service;

/**
 * ==================================================================================
 * Activiti模块：流程身份Service接口: 用户-用户组-流程-任务
 */
@Service
public interface BPIdentityService {

    /***************************** 操作IdentityLinks ***********************************/
    /****************************** 流程定义ProcessDefinitions之间的关系 ******************************/
    /**
     * 部署时添加流程定义的候选组，默认审批者都是发起者
     */
    void addStarterGroupOfProDef(String proDefId, String groupId);

    /**
     * 部署时添加流程定义的候选用户，默认审批者都是发起者
     */
    void addStarterUserOfProDef(String proDefId, String userId);

    /**
     * 获取流程定义的候选组
     */
    List<Group> getGroupsByProDefId(String proDefId);

    /**
     * 获取流程定义的候选组ID
     */
    List<String> getGroupIdsByProDefId(String proDefId);

    /**
     * 获取流程定义的候选用户
     */
    List<User> getUsersByProDefId(String proDefId);

    /**
     * 获取流程定义的候选用户ID
     */
    List<String> getUserIdsByProDefId(String proDefId);

    /**
     * 删除流程定义的候选用户和组
     */
    void delIdentityLinksByProDefId(String proDefId);

    /****************************** 流程ProcessInstances之间的关系 ******************************/
    /**
     * 启动流程时将用户设置流程执行对象
     */
    void addUserOfProInst(String proInstId, String userId);

    /**
     * 获取流程的候选组
     */
    List<Group> getGroupsByProInstId(String proInstId);

    /**
     * 获取流程的候选组ID
     */
    List<String> getGroupIdsByProInstId(String proInstId);

    /**
     * 获取流程的候选用户
     */
    List<User> getUsersByProInstId(String proInstId);

    /**
     * 获取流程的候选用户ID
     */
    List<String> getUserIdsByProInstId(String proInstId);

    /****************************** 任务Task之间的关系 ******************************/
    /**
     * 添加任务的候选组
     */
    void addGroupOfTask(String taskId, String groupId);

    /**
     * The extra type argument is an identity link type string, such as the candidate or assignee
     * types; the two-argument overload above takes no type, so its type is fixed by the
     * implementation.
     */
    void addGroupOfTask(String taskId, String groupId, String type);

    /**
     * 添加任务的候选用户
     */
    void addUserOfTask(String taskId, String userId);

    /**
     * 删除任务的候选用户
     */
    void delUserOfTask(String taskId, String userId);

    /**
     * 按指定类型添加任务的用户
     */
    void addUserOfTask(String taskId, String userId, String type);

    /**
     * 获取任务的候选组
     */
    List<Group> getGroupsByTaskId(String taskId);

    /**
     * 获取任务的候选组ID
     */
    List<String> getGroupIdsByTaskId(String taskId);

    /**
     * 获取任务的候选用户
     */
    List<User> getUsersByTaskId(String taskId);

    /**
     * 获取任务的候选用户ID
     */
    List<String> getUserIdsByTaskId(String taskId);

    /**
     * 删除任务的候选用户和组
     */
    void delIdentityLinksByTaskId(String task);

    /**************************** 用户：用户组 ***********************************/
    UserQuery getUserQuery();

    /**
     * Returns Activiti's fluent GroupQuery, so callers can build filters that the fixed lookups
     * below do not cover.
     */
    GroupQuery getGroupQuery();

    /**
     * 根据[用户ID]获取用户(活动任务)
     */
    User getUserByUserId(String userId);

    /**
     * 根据[组ID]获取组(活动任务)
     */
    Group getGroupByGroupId(String groupId);

    /**
     * 根据[用户ID]获取用户组(活动任务)
     */
    List<Group> getGroupsByUserId(String userId);

    /**
     * 根据[groupId]获取候选人的数量(活动任务)
     */
    Long getUsersSizeByGroupId(String groupId);

    /**
     * 根据[groupId]获取候选人实例(活动任务)
     */
    List<User> getUsersByGroupId(String groupId);

    /**
     * 根据[groupId]获取候选人ID
     */
    List<String> getUserIdsByGroupId(String groupId);

    /**
     * 暂存用户
     * @param userId
     */
    void setAuthenticatedUserId(String userId);


    /**************************** IdentityLinks ***********************************/
    /**
     * 根据[流程定义ProDefId]获取连接数据
     * @param proDefId
     * @return
     */
    List<IdentityLink> getIdentityLinksByProDefId(String proDefId);

    /**
     * 根据[流程实例ProInstId]获取连接数据
     * starter –> 流程发起人
     * assignee –> 任务处理人
     * candidate users / candidate groups –> 任务参与人
     * @param proInstId
     * @return
     */
    List<IdentityLink> getIdentityLinksByProInstId(String proInstId);

    /**
     * 根据[流程实例ProInstId]新增连接数据
     * @param proInstId
     */
    void addStarterIdentityLinkByProInstId(String proInstId, String userId, String type);

    /**
     * 根据[任务TaskId]获取连接数据
     * @param taskId
     * @return
     */
    List<IdentityLink> getIdentityLinksByTaskId(String taskId);

    /**
     * 根据历史[流程实例ProInstId]获取连接数据
     * @param proInstId
     * @return
     */
    List<HistoricIdentityLink> getHisIdentityLinksByProInstId(String proInstId);

    /**
     * 根据历史[任务TaskId]获取连接数据
     * @param taskId
     * @return
     */
    List<HistoricIdentityLink> getHisIdentityLinksByTaskId(String taskId);

    /**
     * 用户是否存在指定用户组
     * @param userId
     * @param groupId
     * @return
     */
    boolean isExistsUser(String userId, String groupId);

}
