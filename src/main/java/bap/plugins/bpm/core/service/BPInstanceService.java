/*
 * Declares the runtime and history side of Activiti process instances. It covers query builders
 * for executions, running instances and historic instances, both fluent and native SQL. It also
 * covers lookups by instance id, business key, user, group or definition key, activation,
 * suspension and deletion, and process variables reached through a task id. Instances can be
 * started by definition id or key, and the interface can move between a called sub-process and its
 * parent. Listing methods follow a fixed set of a Long count, a full list and a page taking
 * firstResult and pageSize, so a caller can ask for the total and then a page with the same
 * filter. Running and historic data are handled by separate, paired methods.
 */
package bap.plugins.bpm.core.service;

import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.history.NativeHistoricProcessInstanceQuery;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.NativeExecutionQuery;
import org.activiti.engine.runtime.NativeProcessInstanceQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.springframework.stereotype.Service;

/**
 * Business keys, instance ids and task ids are all plain Strings, so the types cannot catch one
 * passed in place of another; the parameter names are the only guide.
 */
@Service
public interface BPInstanceService {
    /**************************************** ExecutionQuery ******************************************/
    /**
     * 流程执行查询Bean
     */
    ExecutionQuery getExecutionQuery();

    /**
     * Get返回原生数据库查询Bean：直接使用NativeSQL
     * 不需要[查询条件/排序]
     */
    NativeExecutionQuery getNativeExecutionQuery();


    /******************* 流程执行 ********************/
    /**
     * 返回原生sql查询数据条数
     */
    Long getNativeExecutionQuerySize(String sql);

    /**
     * 返回原生sql查询数据集合
     */
    List<Execution> getNativeExecutionQuery(String sql);

    /**
     * 返回原生sql查询数据集合
     */
    List<Execution> getNativeExecutionQuery(String sql, Integer firstResult, Integer pageSize);


    /**************************************** ProcessInstances、HistoricProcessInstances ******************************************/
    /**
     * Get流程实例查询集合
     */
    ProcessInstanceQuery getProInstQuery();

    /**
     * Get流程实例查询集合
     */
    ProcessInstanceQuery getProInstQuery(String proDefKey);

    /**
     * Get活动流程实例查询集合
     */
    ProcessInstanceQuery getProInstQueryActive();

    /**
     * Get活动流程实例查询集合
     */
    ProcessInstanceQuery getProInstQueryActive(String proDefKey);


    /**
     * Get原生流程实例查询集合
     */
    NativeProcessInstanceQuery getNativeProInstQuery();

    /**
     * Get原生流程实例查询集合条数
     */
    Long getNativeProInstQuerySize(String sql);

    /**
     * Get原生流程实例查询集合
     */
    List<ProcessInstance> getNativeProInstQuery(String sql);

    /**
     * Get原生流程实例查询集合
     */
    List<ProcessInstance> getNativeProInstQuery(String sql, Integer firstResult, Integer pageSize);


    /**
     * Get历史流程实例查询集合Bean
     */
    HistoricProcessInstanceQuery getHisProInstQuery();

    /**
     * Get历史流程实例查询集合Bean
     */
    HistoricProcessInstanceQuery getHisProInstQuery(String proDefKey);

    /**
     * Get已发起的历史流程实例查询集合Bean（全部）
     */
    HistoricProcessInstanceQuery getHisProInstQueryStart();

    /**
     * Get已发起的历史流程实例查询集合Bean（指定用户）
     */
    HistoricProcessInstanceQuery getHisProInstQueryStart(String userId);

    /**
     * Get未完成的历史流程实例查询集合Bean
     */
    HistoricProcessInstanceQuery getHisProInstQueryUnfinish();

    /**
     * Get未完成的历史流程实例查询集合Bean
     */
    HistoricProcessInstanceQuery getHisProInstQueryUnfinish(String userId);

    /**
     * Get已完成的历史流程实例查询集合Bean（全部）
     */
    HistoricProcessInstanceQuery getHisProInstQueryFinish();

    /**
     * Get已完成的历史流程实例查询集合Bean（指定用户）
     */
    HistoricProcessInstanceQuery getHisProInstQueryFinish(String userId);


    /**
     * Get原生历史流程查询集合Bean
     */
    NativeHistoricProcessInstanceQuery getNativeHisProInstQuery();

    /**
     * Get原生历史流程实例查询集合条数
     */
    Long getNativeHisProInstQuerySize(String sql);
    /**
     * Get原生流程实例查询历史集合
     */
    List<HistoricProcessInstance> getNativeHisProInstQuery(String sql);
    /**
     * Get原生流程实例查询历史集合
     */
    List<HistoricProcessInstance> getNativeHisProInstQuery(String sql, Integer firstResult, Integer pageSize);


    /**
     * Varargs of instance ids; suspendProInstById further down is the matching opposite operation.
     */
    void activateProInstById(String... proInstIds);

    /**
     * Array and List<Object> forms of the same deletion; the list elements are typed as Object,
     * not String.
     */
    void deleteProInstById(String... proInstIds);

    void deleteProInstById(List<Object> proInstIds);

    /**
     * These runtime deletions by business key come in several names and shapes: a single key, a
     * String array and a List<Object>.
     */
    void deleteProcessInstanceByBusinessKey(String businessKey);

    void deleteProInstByBusinessKey(String businessKey);

    void deleteProInstByBusinessKey(String[] proInstIds);

    void deleteProcessInstanceByBusinessKey(List<Object> proInstIds);

    void deleteProInstByBusinessKey(List<Object> proInstIds);

    /**
     * History-store counterparts of the runtime deletions above, with the same id, business-key,
     * array and list shapes.
     */
    void deleteHisProInstById(String... proInstIds);

    void deleteHisProInstById(List<Object> proInstIds);

    void deleteHisProcessInstanceByBusinessKey(String businessKey);

    void deleteHisProInstByBusinessKey(String businessKey);

    void deleteHisProInstByBusinessKey(String[] proInstIds);

    void deleteHistoricProcessInstanceByBusinessKey(List<Object> proInstIds);

    void deleteHisProInstByBusinessKey(List<Object> proInstIds);

    /**
     * Returns a primitive boolean, so the answer is always true or false and never null, unlike
     * the object-returning lookups just below.
     */
    boolean getOnProInstTrueOrFalseByBusinessKey(String businessKey);

    boolean getOnHisProInstTrueOrFalseByBusinessKey(String businessKey);

    /**
     * Runtime and historic lookups of one instance by business key.
     */
    ProcessInstance getProInstByBusinessKey(String businessKey);
    HistoricProcessInstance getHisProInstByBusinessKey(String businessKey);

    /**********************************************************/
    ProcessInstance getProInstByProInstId(String proInstId);
    /**
     * The historic lookup can be used for an instance that no longer exists in the runtime store.
     */
    HistoricProcessInstance getHisProInstByProInstId(String proInstId);
    /**
     * Filters running instances by candidate group, candidate user or definition key, returning
     * full lists without paging.
     */
    List<ProcessInstance> getProInstsByGroupId(String candidateGroup);
    List<ProcessInstance> getProInstsByUserId(String candidateUser);
    List<ProcessInstance> getProInstsByProDefKey(String proDefKey);

    String getStartUserIdByProInstId(String proInstId);

    /**
     * Both change the business key; the second reaches the instance through a task id, so that
     * task must still exist in the runtime store.
     */
    void modifyBusinessKeyByProInstId(String proInstId, String businessKey);

    void modifyBusinessKeyByTaskId(String taskId, String businessKey);

    /**********************************************************/

    void addProInfo(String taskId, Map<String, Object> handleInfo);

    /**
     * The variable setters and getters here take a task id, while the historic readers take an
     * instance id; the types cannot tell the two apart.
     */
    void setProInstVarValue(String taskId, String varName, Object value);

    void setProInstVarValue(String taskId, Map<String, Object> parMap);

    Object getProInstVar(String taskId, String varName);

    /**
     * Historic variables for a whole instance as Activiti records, not a name-to-value map.
     */
    List<HistoricVariableInstance> getHisProInstVar(String proInstId);

    Map<String, Object> getProInstVar(String taskId);

    void removeProInstVar(String taskId, String varName);

    /**
     * Returns HistoricVariableInstanceEntity, Activiti's internal persistence class, rather than
     * the public HistoricVariableInstance interface used on the line above.
     */
    HistoricVariableInstanceEntity getHisProInstVar(String proInstId, String varName);


    /**********************************************************/
    // 流程发起
    ProcessInstance startByProDefId(String proDefId, String businessKey, String userId, Map<String, Object> variables);
    /**
     * Adds category and tenant to the basic start by definition id; the id fixes one exact
     * definition version.
     */
    ProcessInstance startByProDefId(String proDefId, String businessKey, String userId, Map<String, Object> variables, String category, String tenantId);
    /**
     * Same as the basic start, plus a boolean flag named IsCompareVersion whose effect is set by
     * the implementation.
     */
    ProcessInstance startByProDefId(String proDefId, String businessKey, String userId, Map<String, Object> variables, boolean IsCompareVersion);

    /**
     * A key names every version of a definition, so these start from whichever version the
     * implementation picks, while the id variants above fix one version.
     */
    ProcessInstance startByProDefKey(String proDefKey, String businessKey, String userId, Map<String, Object> variables);
    ProcessInstance startByProDefKey(String proDefKey, String businessKey, String userId, Map<String, Object> variables, String tenantId);
    /**
     * Same parameters as the previous line under a longer method name.
     */
    ProcessInstance startByProcessDefinitionKey(String proDefKey, String businessKey, String userId, Map<String, Object> variables, String tenantId);

    /**
     * Varargs of instance ids, the opposite of activateProInstById.
     */
    void suspendProInstById(String... proInstIds);


    /**
     * 查询当前所有的正在活动的流程实例
     * act_ru_execution：代表当前活动的流程
     * 这里不是单个流程定义可以有多个流程实例的问题，上面的是"结构化展现"，表面看起来是不能，但事实上却可以的，每替换一个之前的流程定义为新的定义时，就会默认以之前的流程定义的key去获取流程实例然后修改数据，并在其父辈中创建一条数据
     * 即这个parent_id_字段，所以当取父辈时，取长度>0的子项（即增加了新的流程定义数据）这时候这个机制就是判断流程定义之间的等级问题，
     * 上面的问题，仔细想想，上级就算看到了，对其过程也是没有多大卵用的，只有当流程定义一直在变的时候，那时候每步驳回时，他父辈是多少呢，依次类推
     */
    Long getActiveExecutionSize();
    /**
     * Count, full list and page of active executions; the overload taking a List<Execution> works
     * from a list the caller already holds.
     */
    List<Execution> getActiveExecution();
    List<Execution> getActiveExecution(List<Execution> processExecution);
    List<Execution> getActiveExecution(Integer firstResult, Integer pageSize);

    /**
     * 查询当前自己的正在活动的流程实例
     * 同上面方法
     */
    Long getActiveExecutionSizeByUserId(String candidateUser);
    /**
     * In the paged form the user id comes last, after firstResult and pageSize, which is the order
     * used by every per-user page method in this interface.
     */
    List<Execution> getActiveExecutionByUserId(String candidateUser);
    List<Execution> getActiveExecutionByUserId(Integer firstResult, Integer pageSize, String candidateUser);

    /**
     * 查询当前所有的正在活动的流程实例，并取所有父辈子项
     * 由于是级联删除：
     * 当用户删除自己查看的进度时，如果其父辈的流程定义对应的流程实例存在于该实例的上层,那么该用户所看到的进度将会消失，其父辈的流程定义仍然存在
     * 这只不过是由于其父辈过多，所以使用了级联删除的关系，表现上是以流程定义的key为主
     * 如：当父辈的流程定义和该用户都执行了用户删除操作，那么父辈和该用户将都看不到其父辈的父辈的进度了，但还存在于流程定义等中间表中
     */
    List<Execution> getExecutionList();
    /**
     * Takes a root instance id, narrowing the list from the previous method to one instance tree.
     */
    List<Execution> getExecutionListByProInstId(String rootProcessInstanceId);


    /**
     * 查询未完成
     * 以下方法为可以待办已办等情境使用，当不考虑代办已办时，Candidate和Assigne比较未完成和已完成即可
     */
    Long getHisProInstUnfinishSize();

    /**
     * Full and paged lists for the count above; use the same filter for both so the total matches
     * the pages.
     */
    List<HistoricProcessInstance> getHisProInstUnfinish();

    List<HistoricProcessInstance> getHisProInstUnfinish(Integer firstResult, Integer pageSize);

    /**
     * 查询自己未完成
     */
    Long getHisProInstUnfinishSizeByUserId(String candidateUser);

    /**
     * Per-user form of the unfinished lists, with the user id after the paging arguments.
     */
    List<HistoricProcessInstance> getHisProInstUnfinishByUserId(String candidateUser);

    List<HistoricProcessInstance> getHisProInstUnfinishByUserId(Integer firstResult, Integer pageSize, String candidateUser);


    /**
     * 查询已完成
     */
    Long getHisProInstFinishSize();

    /**
     * Finished instances follow the same count, list and page pattern as the unfinished ones.
     */
    List<HistoricProcessInstance> getHisProInstFinish();

    List<HistoricProcessInstance> getHisProInstFinish(Integer firstResult, Integer pageSize);


    /**
     * 查询自己已办
     */
    Long getHisProInstFinishSizeByUserId(String candidateUser);

    /**
     * Per-user finished lists, in the same argument order as the other per-user pages.
     */
    List<HistoricProcessInstance> getHisProInstFinishByUserId(String candidateUser);

    List<HistoricProcessInstance> getHisProInstFinishByUserId(Integer firstResult, Integer pageSize, String candidateUser);

    /**
     * 查询已发起的全部
     */
    Long getHisProInstStartSize();

    /**
     * Instances that have been started, in the same count, list and page pattern.
     */
    List<HistoricProcessInstance> getHisProInstStart();

    List<HistoricProcessInstance> getHisProInstStart(Integer firstResult, Integer pageSize);

    /**
     * 查询自己发起的全部
     */
    Long getHisProInstStartSizeByUserId(String candidateUser);

    /**
     * Per-user started lists; candidateUser again comes last in the paged form.
     */
    List<HistoricProcessInstance> getHisProInstStartByUserId(String candidateUser);

    List<HistoricProcessInstance> getHisProInstStartByUserId(Integer firstResult, Integer pageSize, String candidateUser);


    /**
     * 所有
     */
    Long getHisProInstSize();

    /**
     * Counts historic instances of one definition id, which is a single version, unlike the
     * key-based filters.
     */
    Long getHisProInstSizeByProDefId(String proDefId);

    /**
     * Unfiltered historic lists, in full or paged.
     */
    List<HistoricProcessInstance> getHisProInst();

    List<HistoricProcessInstance> getHisProInst(Integer firstResult, Integer pageSize);

    /**
     * 自己
     */
    Long getHisProInstSizeByUserId(String candidateUser);

    /**
     * Per-user form of the unfiltered historic lists.
     */
    List<HistoricProcessInstance> getHisProInstByUserId(String candidateUser);

    List<HistoricProcessInstance> getHisProInstByUserId(Integer firstResult, Integer pageSize, String candidateUser);


    /**
     * 多实例调用子流程:调用子流程逻辑会有错误，无论子流程正确或错误，都会跳到下一个节点，一般不推荐使用，要么就要在调用子流程末尾进行常规定义逻辑
     * 递归查询流程父辈的流程支持多实例
     * 为什么子流程执行的时候，其进度不在子的数据中：因其调用的节点不在退回时的流程中,getFirstTaskDefKeyByProDefId
     * 故子流程在执行时，其进度在其父辈的流程实例中
     * 即使跳过父辈父辈的当前进度仍然在退回时的流程中,可用于子流程执行时判断子流程是否在当前数据列表
     * @param proInstId 子流程实例ID
     */
    ProcessInstance findSuperProInst(String proInstId, Map<Object, Object> proInstVar);
    /**
     * Takes both the child instance and its parent, so the parent has to be found first, for
     * example with findSuperProInst.
     */
    String findSuperProInstActivityName(ProcessInstance task, ProcessInstance superProInst);

    /**
     * Finished-instance counterpart of findSuperProInst that returns a historic record; like it,
     * it takes a Map<Object, Object> of variables, which is looser than the String-keyed variable
     * maps elsewhere.
     */
    HistoricProcessInstance findFinishSuperProInst(String proInstId, Map<Object, Object> proInstVar);

    /*
     * 只获取流程实例的进度，不包含节点如网关等
     */
    List<String> getCurrentActivitiIdsExcludeGatewayUseAPI(String rootProInstId);


    /**
     * 获取子流程：子流程的进度在父辈进度当中，是多个
     */
    ProcessInstance getSubProInstByProInstId(String procInstId);

    /**
     * List form of getSubProInstByProInstId, for a parent with several sub-process instances.
     */
    List<ProcessInstance> getSubProInstsByProInstId(String candidateGroup);


    /**
     * 获取父流程
     */
    ProcessInstance getSuperProInstByProInstId(String procInstId);

    /**
     * Overload of findSuperProInst that takes the child instance object rather than its id and a
     * variable map.
     */
    ProcessInstance findSuperProInst(ProcessInstance subProInst);


    /**
     * Returns several named durations as Long values keyed by String, rather than a single number.
     */
    Map<String, Long> getDuration(String proInstId);

}
