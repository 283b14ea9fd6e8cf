/*
 * Wraps the Activiti RuntimeService and HistoryService to build, count, list and page queries over
 * running instances, executions and historic instances. It also starts, suspends, activates and
 * deletes instances, and reads and writes process variables. Most lookups begin from one of two
 * base builders, getProInstQuery for running instances and getHisProInstQuery for history. Each
 * builder fixes a descending sort, and callers then narrow it by user, state, business key or
 * parent/child link. Start methods bracket the engine call: beforeInvokeHandler sets the
 * authenticated user so the engine records the starter, and afterInvokeHandler clears it and, in
 * most variants, claims and completes the first task. Paged variants turn a 1-based page number
 * into a row offset, and the parent and child walkers recurse along superProcessInstance links.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.plugins.bpm.prorun.service.task.ProTaskCreateService;
import bap.plugins.bpm.util.workflow.ListPageUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.history.NativeHistoricProcessInstanceQuery;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.NativeExecutionQuery;
import org.activiti.engine.runtime.NativeProcessInstanceQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Description：工作流实例（ProInstance）的Service
 * 1.获取查询的SQLQuery
 * 2.获取原生SQL的查询list
 * 3.挂起激活工作流
 * 4.删除：根据ID删除工作流、根据businessKey(绑定的业务值)删除工作流、删除结束的历史工作流
 * 5.根据businessKey查询工作流、根据ID查询工作流
 * 6.根据用户名或用户组名查看该用户/组可见的工作流，根据工作流Key查看工作流(用于查看某个流程的执行情况)
 * 7.根据ID查询启动的工作流是哪个用户启动的、修改某个实例的BusinessKey
 * 8.添加流程信息（按ProInfo中定义的Key取值并设置为流程变量）
 * 9.设置/Runtime查询/删除/History查询 流程变量
 * 10.根据流程定义ID创建流程、根据流程定义Key创建流程
 */

@Service
public class BPInstanceServiceImpl extends BaseService implements BPInstanceService {
    /**
     * Activiti自带的RuntimeService服务
     */
    @Autowired
    private RuntimeService runtimeService;
    /**
     * Finds the first task of a newly started instance and claims it for the starter. Also counts
     * a user's tasks per execution and maps a task ID back to its process instance.
     */
    @Autowired
    private BPTaskService bpTaskService;
    /**
     * Engine history service. It is the source of every historic instance, variable and activity
     * query here, and it removes finished instances.
     */
    @Autowired
    private HistoryService historyService;
    /**
     * Supplies the process definitions visible to a group or a user. Their IDs then filter active
     * instances in getProInstsByGroupId and getProInstsByUserId.
     */
    @Autowired
    private BPDefinitionService bpDefinitionService;
    /**
     * Holds the authenticated user id that the engine reads at start time. It is set just before
     * each start call and reset to null right after.
     */
    @Autowired
    private BPIdentityService bpIdentityService;
    /**
     * Completes the first task of a new instance inside afterInvokeHandler, which moves the
     * instance on to its next step.
     */
    @Autowired
    private ProTaskCreateService bpmTaskCreateService;
    /**
     * Cuts one page out of an in-memory execution list. Note the argument order (list, pageSize,
     * page), which differs from the (page, pageSize) order of this class's own methods.
     */
    @Autowired
    private ListPageUtil<Execution> executionListPage;
    @Autowired
    private BPMBaseService bpmBaseService;

    /*******************************************************************
     * 获取查询的SQLQuery
     *******************************************************************/

    /**
     * @return 获取工作流实例的SQL操作实例ExecutionQuery
     */
    @Override
    @Transactional
    public ExecutionQuery getExecutionQuery() {
        // Every call builds a fresh query object, so filters one caller adds never carry over to
        // another caller.
        ExecutionQuery executionQuery = runtimeService.createExecutionQuery();
        return executionQuery;
    }

    /**
     * @return nativeExecutionQuery
     */
    @Override
    @Transactional
    public NativeExecutionQuery getNativeExecutionQuery() {
        // A native query carries no statement until sql() is called on it. The whole filter and
        // sort must therefore come from the caller's SQL.
        NativeExecutionQuery nativeExecutionQuery = runtimeService.createNativeExecutionQuery();
        return nativeExecutionQuery;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return nativeExecutionQuery
     */
    private NativeExecutionQuery getNativeExecutionQuerySql(String sql) {
        // Shared by the count, list and page variants below, so all three run the same
        // caller-supplied statement against the execution table.
        NativeExecutionQuery nativeExecutionQuery = getNativeExecutionQuery().sql(sql);
        return nativeExecutionQuery;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的ExecutionQuery 的size
     */
    @Override
    @Transactional
    public Long getNativeExecutionQuerySize(String sql) {
        // count() runs the statement as a count instead of loading rows, so large result sets are
        // never materialised here.
        Long count = getNativeExecutionQuerySql(sql).count();
        return count;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的ExecutionQuery 的list
     */
    @Override
    @Transactional
    public List<Execution> getNativeExecutionQuery(String sql) {
        // Returns every matching row as Execution objects, with no limit.
        List<Execution> executionList = getNativeExecutionQuerySql(sql).list();
        return executionList;
    }

    /**
     * @param sql      执行的对应数据库的查询语句
     * @param page     页码
     * @param pageSize 每页条数
     * @return 对应sql的ExecutionQuery 的list
     */
    @Override
    @Transactional
    public List<Execution> getNativeExecutionQuery(String sql, Integer page, Integer pageSize) {
        // The page number is 1-based and must be at least 1: page 3 with pageSize 10 gives offset
        // (3-1)*10 = 20, so rows 21 to 30 come back. A null page or pageSize throws
        // NullPointerException on unboxing.
        List<Execution> executionList = getNativeExecutionQuerySql(sql).listPage((page - 1) * pageSize, pageSize);
        return executionList;
    }

    /**
     * @return 工作流实例查询实例ProcessInstanceQuery,并且优先级按照流程定义的key和ID降序排
     */
    @Override
    @Transactional
    public ProcessInstanceQuery getProInstQuery() {
        // Base running-instance query. It sorts by definition key descending, then by instance ID
        // descending, so instances of one definition stay grouped. Every user, active and lookup
        // variant below starts from here.
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().orderByProcessDefinitionKey().desc().orderByProcessInstanceId().desc();
        return processInstanceQuery;
    }

    /**
     * @param userId 用户ID
     * @return userId的相关的工作流实例
     */
    @Override
    @Transactional
    public ProcessInstanceQuery getProInstQuery(String userId) {
        ProcessInstanceQuery processInstanceQuery = null;
        // A null, empty or whitespace-only ID is rejected before any query is built, so
        // involvedUser never receives a blank value.
        if (userId == null || "".equals(userId.trim())) {
            throw new RuntimeException("用户ID为空!");
        }
        // involvedUser keeps instances the user is linked to through the engine's identity links,
        // not only the instances that user started.
        processInstanceQuery = getProInstQuery().involvedUser(userId);
        return processInstanceQuery;
    }

    /**
     * @return 正在执行中的工作流实例的查询实例ProcessInstanceQuery
     */
    @Override
    @Transactional
    public ProcessInstanceQuery getProInstQueryActive() {
        // active() drops suspended instances while keeping the base sort.
        ProcessInstanceQuery processInstanceQuery = getProInstQuery().active();
        return processInstanceQuery;
    }

    /**
     * @param userId 用户ID
     * @return 某个用户正在进行中的工作流
     */
    @Override
    @Transactional
    public ProcessInstanceQuery getProInstQueryActive(String userId) {
        // The blank-id check happens inside getProInstQuery(userId), so a blank userId throws here
        // too, before active() is applied.
        ProcessInstanceQuery processInstanceQuery = getProInstQuery(userId).active();
        return processInstanceQuery;
    }

    /**
     * @return 获取Native工作流实例的查询，没有排序方式，只能由sql语句来决定
     */
    @Override
    @Transactional
    public NativeProcessInstanceQuery getNativeProInstQuery() {
        // No ordering is applied here; any sort must be written into the caller's SQL.
        NativeProcessInstanceQuery nativeProcessInstanceQuery = runtimeService.createNativeProcessInstanceQuery();
        return nativeProcessInstanceQuery;
    }

    /**
     * @param sql native查询语句
     * @return 获取对应sql的Native工作流实例的查询
     */
    private NativeProcessInstanceQuery getNativeProInstQuerySql(String sql) {
        // Shared by the size, list and page methods below, so they all run the same statement
        // against running instances.
        NativeProcessInstanceQuery nativeProcessInstanceQuery = getNativeProInstQuery().sql(sql);
        return nativeProcessInstanceQuery;
    }

    /**
     * native查询获取实例的size
     *
     * @param sql 原生语句
     * @return 获取nativeProcessInstanceQuery的size
     */
    @Override
    @Transactional
    public Long getNativeProInstQuerySize(String sql) {
        // Counts the rows matched by the statement without loading them.
        Long count = getNativeProInstQuerySql(sql).count();
        return count;
    }

    /**
     * native查询实例到list中
     *
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的nativeProcessInstanceQuery 的list
     */
    @Override
    @Transactional
    public List<ProcessInstance> getNativeProInstQuery(String sql) {
        // Loads every matching row as ProcessInstance objects, with no limit.
        List<ProcessInstance> processInstances = getNativeProInstQuerySql(sql).list();
        return processInstances;
    }

    /**
     * @param sql      执行的对应数据库的查询语句
     * @param page     页码
     * @param pageSize 每页条数
     * @return 对应sql的nativeProcessInstanceQuery 的list
     */
    @Override
    @Transactional
    public List<ProcessInstance> getNativeProInstQuery(String sql, Integer page, Integer pageSize) {
        // Same 1-based paging as the execution variant: page 2, pageSize 15 gives offset 15, which
        // is rows 16 to 30.
        List<ProcessInstance> processInstances = getNativeProInstQuerySql(sql).listPage((page - 1) * pageSize, pageSize);
        return processInstances;
    }

    /**
     * @return 获取历史工作流实例的查询
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQuery() {
        // Base history query. It sorts by definition ID descending, then by start time descending,
        // so within one definition the newest instance comes first. Historic records cover both
        // running and finished instances.
        HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().orderByProcessDefinitionId().desc().orderByProcessInstanceStartTime().desc();
        return historicProcessInstanceQuery;
    }

    /**
     * @param userId 用户ID
     * @return userId历史工作流相关查询
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQuery(String userId) {
        // The same blank-id guard as the runtime variant, applied before involvedUser is added.
        if (userId == null || "".equals(userId.trim())) {
            throw new RuntimeException("用户ID为空!");
        }
        HistoricProcessInstanceQuery historicProcessInstanceQuery = getHisProInstQuery().involvedUser(userId);
        return historicProcessInstanceQuery;
    }

    /**
     * Adds no starter filter, so it equals the base history query. The no-argument
     * getHisProInstStart* methods therefore cover every historic instance, not only started ones.
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryStart() {
        return getHisProInstQuery();
    }

    /**
     * @param userId 用户ID
     * @return 由ID是userId的用户启动的工作流
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryStart(String userId) {
        HistoricProcessInstanceQuery createHistoricProcessInstanceQuery = null;
        // The id is validated before the query is built, so blank input never reaches startedBy.
        if (userId == null || "".equals(userId.trim())) {
            throw new RuntimeException("用户ID为空!");
        }
        // startedBy matches the start user the engine stored at start time. That is the id
        // beforeInvokeHandler placed on the identity service.
        createHistoricProcessInstanceQuery = getHisProInstQueryStart().startedBy(userId);
        return createHistoricProcessInstanceQuery;
    }

    /**
     * @return 历史工作流实例相关的未完成的工作流
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryUnfinish() {
        // unfinished() keeps historic instances that have no end time yet, which means instances
        // still running.
        HistoricProcessInstanceQuery historicProcessInstanceQuery = getHisProInstQuery().unfinished();
        return historicProcessInstanceQuery;
    }

    /**
     * @param userId 用户ID
     * @return userID用户历史工作流实例相关的未完成的工作流
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryUnfinish(String userId) {
        // The user check from getHisProInstQuery(userId) runs first; the unfinished filter is
        // added on top of involvedUser.
        HistoricProcessInstanceQuery historicProcessInstanceQuery = getHisProInstQuery(userId).unfinished();
        return historicProcessInstanceQuery;
    }

    /**
     * @return 历史工作流实例相关的完成的工作流
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryFinish() {
        // finished() keeps only instances whose end time is set.
        HistoricProcessInstanceQuery historicProcessInstanceQuery = getHisProInstQuery().finished();
        return historicProcessInstanceQuery;
    }

    /**
     * @param userId 用户ID
     * @return userId的完成的历史工作流实例
     */
    @Override
    @Transactional
    public HistoricProcessInstanceQuery getHisProInstQueryFinish(String userId) {
        // Combines involvedUser with finished, so it returns ended instances the user was linked
        // to.
        HistoricProcessInstanceQuery historicProcessInstanceQuery = getHisProInstQuery(userId).finished();
        return historicProcessInstanceQuery;
    }

    /**
     * @return 获取nativeHistoryProcessInstanceQuery对象，没有查询方式，只能由sql语句来判断
     */
    @Override
    @Transactional
    public NativeHistoricProcessInstanceQuery getNativeHisProInstQuery() {
        // Carries no statement and no sort until sql() is called.
        NativeHistoricProcessInstanceQuery nativeHistoricProcessInstanceQuery = historyService.createNativeHistoricProcessInstanceQuery();
        return nativeHistoricProcessInstanceQuery;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的NativeHistoricProcessInstanceQuery
     */
    private NativeHistoricProcessInstanceQuery getNativeHisProInstQuerySql(String sql) {
        // Shared by the size, list and page methods below, so all three run the same statement
        // against historic instances.
        NativeHistoricProcessInstanceQuery nativeHistoricProcessInstanceQuery = getNativeHisProInstQuery().sql(sql);
        return nativeHistoricProcessInstanceQuery;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的NativeHistoricProcessInstanceQuery 的size
     */
    @Override
    @Transactional
    public Long getNativeHisProInstQuerySize(String sql) {
        // Counts historic rows matched by the statement without loading them.
        Long count = getNativeHisProInstQuerySql(sql).count();
        return count;
    }

    /**
     * @param sql 执行的对应数据库的查询语句
     * @return 对应sql的NativeHistoricProcessInstanceQuery 的list
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getNativeHisProInstQuery(String sql) {
        // Loads every matching historic row, with no limit.
        List<HistoricProcessInstance> historicProcessInstances = getNativeHisProInstQuerySql(sql).list();
        return historicProcessInstances;
    }

    /**
     * @param sql      执行的对应数据库的查询语句
     * @param page     页码
     * @param pageSize 每页条数
     * @return 对应sql的NativeHistoricProcessInstanceQuery 的list
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getNativeHisProInstQuery(String sql, Integer page, Integer pageSize) {
        // Same 1-based offset rule: page 1 gives offset 0.
        List<HistoricProcessInstance> historicProcessInstances = getNativeHisProInstQuerySql(sql).listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /*******************************************************************
     * 挂起激活工作流
     *******************************************************************/

    // 启动后清除认证用户，由启动人认领并完成首个任务
    private void afterInvokeHandler(String startUserId, ProcessInstance processInstance) {
        // The identity is reset first, so the starter's id does not stay set for later engine
        // calls in the same thread.
        bpIdentityService.setAuthenticatedUserId(null);
        // Assumes the new instance stops at a task right after start; the call returns that task.
        Task task = bpTaskService.getTaskByProInst(processInstance);
        // A task that already has an assignee is left to that assignee. Only an unassigned task is
        // claimed for the starter before it is completed.
        if (task.getAssignee() == null) {
            bpTaskService.claim(task.getId(), startUserId);
        }
        // Completing moves the instance past its first step. Callers therefore get back an
        // instance that already waits at the following step.
        bpmTaskCreateService.completeTask(task.getId());
    }

    /**
     * Same as the two-argument version, but the first task is claimed and completed only when
     * jumpNextTask is true. With false the instance stays at its first task and only the identity
     * is cleared.
     */
    private void afterInvokeHandler(String startUserId, ProcessInstance processInstance, boolean jumpNextTask) {
        bpIdentityService.setAuthenticatedUserId(null);
        if (jumpNextTask == true) {
            Task task = bpTaskService.getTaskByProInst(processInstance);
            if (task.getAssignee() == null) {
                bpTaskService.claim(task.getId(), startUserId);
            }
            bpmTaskCreateService.completeTask(task.getId());
        }
    }

    /**
     * Must run before the engine start call. The engine records the authenticated user as the
     * instance's start user, and startedBy and getStartUserIdByProInstId later read that value.
     */
    private void beforeInvokeHandler(String startUserId) {
        bpIdentityService.setAuthenticatedUserId(startUserId);
    }

    /**
     * Turns each element into a String with toString(), so a null element throws
     * NullPointerException. For example, [12, "a"] becomes {"12", "a"}. The List overloads below
     * use this to reach their varargs versions.
     */
    private String[] ListToArrays(List<Object> objects) {
        List<String> newList = new ArrayList<String>();
        for (int i = 0; i < objects.size(); i++) {
            newList.add(objects.get(i).toString());
        }
        String[] array = newList.toArray(new String[objects.size()]);
        return array;
    }

    /**
     * 激活工作流，支持多个ID
     */
    @Override
    @Transactional
    public void activateProInstById(String... proInstIds) {
        // A null or empty array does nothing. Otherwise the IDs are activated one by one, in the
        // given order.
        if (proInstIds != null && proInstIds.length > 0) {
            for (String processInstanceId : proInstIds) {
                runtimeService.activateProcessInstanceById(processInstanceId);
            }
        }
    }

    /**
     * 根据ID删除未结束的工作流
     * 1.支持多个ID
     */
    @Override
    @Transactional
    public void deleteProInstById(String... proInstIds) {
        // A null or empty array does nothing; each ID is checked and handled on its own.
        if (proInstIds != null && proInstIds.length > 0) {
            for (String proInstId : proInstIds) {
                // Checks history first: only instances whose historic record has no end time,
                // meaning still running, are deleted from runtime. Finished ones are skipped and
                // left for deleteHisProInstById. Each ID needs a historic record.
                if (getHisProInstByProInstId(proInstId).getEndTime() == null) {
                    // The fixed text is passed to the engine as the delete reason.
                    runtimeService.deleteProcessInstance(proInstId, "Delete ProcessInstance。");
                }
            }
        }
    }

    /**
     * 根据ID删除工作流
     * 2.支持List ID--deleteProInstById
     */
    @Override
    @Transactional
    public void deleteProInstById(List<Object> proInstIds) {
        // Converts the list with ListToArrays and reuses the running-only check of the varargs
        // version.
        deleteProInstById(ListToArrays(proInstIds));
    }

    /**
     * 根据businessKey(绑定的业务值)删除工作流
     */
    @Override
    @Transactional
    public void deleteProcessInstanceByBusinessKey(String businessKey) {
        // A null key skips the delete. Otherwise exactly one running instance must carry the key,
        // because singleResult throws when several match.
        if (businessKey != null) {
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                    .processInstanceBusinessKey(businessKey).singleResult();
            runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "Delete ProcessInstance。");
        }
    }

    /**
     * 根据businessKey(绑定的业务值)删除工作流
     */
    @Override
    @Transactional
    public void deleteProInstByBusinessKey(String businessKey) {
        // Same lookup and delete as deleteProcessInstanceByBusinessKey(String): one running
        // instance per key, with the same delete reason.
        if (businessKey != null) {
            ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                    .processInstanceBusinessKey(businessKey).singleResult();
            // The two string pieces join into the same delete reason used by the ID-based delete.
            runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "Delete " +
                    "ProcessInstance。");
        }
    }

    /**
     * Key删除工作流
     * 1.支持多个Key--deleteProInstByBusinessKey
     */
    @Override
    @Transactional
    public void deleteProInstByBusinessKey(String... businessKeys) {
        // A null or empty array does nothing. Each key goes through the single-match lookup and is
        // deleted in order, with no null check on the individual keys.
        if (businessKeys != null && businessKeys.length > 0) {
            for (String businessKey : businessKeys) {
                ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                        .processInstanceBusinessKey(businessKey).singleResult();
                runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "Delete " +
                        "" +
                        "ProcessInstance。");
            }
        }
    }

    /**
     * 根据businesskey删除工作流
     * 2.支持List Key--deleteProInstByBusinessKey
     */
    @Override
    @Transactional
    public void deleteProcessInstanceByBusinessKey(List<Object> businessKeys) {
        // Converts the list, then hands it to the varargs deleteProInstByBusinessKey.
        deleteProInstByBusinessKey(ListToArrays(businessKeys));
    }

    /**
     * key删除工作流
     * 2.支持List Key--deleteProInstByBusinessKey
     */
    @Override
    @Transactional
    public void deleteProInstByBusinessKey(List<Object> businessKeys) {
        // Same path as deleteProcessInstanceByBusinessKey(List).
        deleteProInstByBusinessKey(ListToArrays(businessKeys));
    }

    /**
     * 根据ID删除已结束的历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProInstById(String... proInstIds) {
        // A null or empty array does nothing.
        if (proInstIds != null && proInstIds.length > 0) {
            for (String proInstId : proInstIds) {
                // Mirror image of deleteProInstById: only instances with an end time are removed
                // from history. Running ones are skipped.
                if (getHisProInstByProInstId(proInstId).getEndTime() != null) {
                    historyService.deleteHistoricProcessInstance(proInstId);
                }
            }
        }
    }

    /**
     * 根据ID删除已结束的历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProInstById(List<Object> proInstIds) {
        // Converts the list and applies the finished-only rule of the varargs version.
        deleteHisProInstById(ListToArrays(proInstIds));
    }

    /**
     * 根据businessKey删除历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProcessInstanceByBusinessKey(String businessKey) {
        // A null key skips the delete. singleResult expects one historic instance per key and
        // throws when several share it.
        if (businessKey != null) {
            HistoricProcessInstance historicProcessInstance = historyService
                    .createHistoricProcessInstanceQuery().processInstanceBusinessKey(businessKey).singleResult();
            historyService.deleteHistoricProcessInstance(historicProcessInstance.getId());
        }
    }

    /**
     * 根据businessKey删除历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProInstByBusinessKey(String businessKey) {
        // Same single-match lookup and history delete as deleteHisProcessInstanceByBusinessKey.
        if (businessKey != null) {
            HistoricProcessInstance historicProcessInstance = historyService
                    .createHistoricProcessInstanceQuery().processInstanceBusinessKey(businessKey).singleResult();
            historyService.deleteHistoricProcessInstance(historicProcessInstance.getId());
        }
    }

    /**
     * 根据businessKey删除历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProInstByBusinessKey(String... businessKeys) {
        // A null or empty array does nothing. Unlike the ID-based history delete, there is no
        // end-time check, so the key's instance is deleted without checking whether it has ended.
        if (businessKeys != null && businessKeys.length > 0) {
            for (String businessKey : businessKeys) {
                HistoricProcessInstance historicProcessInstance = historyService
                        .createHistoricProcessInstanceQuery().processInstanceBusinessKey(businessKey).singleResult();
                historyService.deleteHistoricProcessInstance(historicProcessInstance.getId());
            }
        }
    }

    /**
     * 根据businessKey删除历史工作流
     */
    @Override
    @Transactional
    public void deleteHistoricProcessInstanceByBusinessKey(List<Object> businessKeys) {
        // Converts the list, then uses the varargs history delete by key.
        deleteHisProInstByBusinessKey(ListToArrays(businessKeys));
    }

    /**
     * 根据businessKey删除历史工作流
     */
    @Override
    @Transactional
    public void deleteHisProInstByBusinessKey(List<Object> businessKeys) {
        // Same path as deleteHistoricProcessInstanceByBusinessKey.
        deleteHisProInstByBusinessKey(ListToArrays(businessKeys));
    }

    /*******************************************************************
     * 历史工作流
     *******************************************************************/

    /**
     * 判断运行中的工作流实例中是否有此Key值businessKey
     *
     * @param businessKey 工作流查询关键字
     */
    @Override
    @Transactional
    public boolean getOnProInstTrueOrFalseByBusinessKey(String businessKey) {
        // True when the sorted running-instance lookup finds a match. Because of singleResult, a
        // key shared by several running instances throws instead of returning true.
        ProcessInstance processInstance = getProInstByBusinessKey(businessKey);
        return processInstance != null;
    }

    @Override
    @Transactional
    public boolean getOnHisProInstTrueOrFalseByBusinessKey(String businessKey) {
        // Searches history, which holds running and finished instances. It can return true for a
        // key whose instance has already ended, where the runtime check returns false.
        HistoricProcessInstance historicTaskInstance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceBusinessKey(businessKey).singleResult();
        return historicTaskInstance != null;
    }

    /**
     * @param businessKey 工作流业务的主Key
     * @return 根据businessKey查询工作流
     */
    @Override
    @Transactional
    public ProcessInstance getProInstByBusinessKey(String businessKey) {
        // singleResult on the sorted base query returns null when no running instance has the key.
        ProcessInstance processInstance = getProInstQuery().processInstanceBusinessKey(businessKey)
                .singleResult();
        return processInstance;
    }

    @Override
    @Transactional
    public HistoricProcessInstance getHisProInstByBusinessKey(String businessKey) {
        // Unlike the other lookups, this takes the first row of the sorted list, so several
        // instances may share the key. The one with the highest definition ID, then the latest
        // start, wins. An empty result throws IndexOutOfBoundsException.
        HistoricProcessInstance historicProcessInstance = getHisProInstQuery()
                .processInstanceBusinessKey(businessKey).list().get(0);
        return historicProcessInstance;
    }

    /**
     * @param processInstanceId 工作流实例的ID
     * @return 根据processInstanceId查询工作流
     */
    @Override
    @Transactional
    public ProcessInstance getProInstByProInstId(String processInstanceId) {
        // Returns null when the instance has ended or does not exist, because only runtime data is
        // searched.
        ProcessInstance processInstance = getProInstQuery()
                .processInstanceId(processInstanceId).singleResult();
        return processInstance;
    }

    /**
     * @param processInstanceId 工作流实例的ID
     * @return 根据processInstanceId查询历史工作流
     */
    @Override
    @Transactional
    public HistoricProcessInstance getHisProInstByProInstId(String processInstanceId) {
        // Finds running and finished instances alike. deleteProInstById and deleteHisProInstById
        // read its end time to tell the two apart.
        HistoricProcessInstance historicProcessInstance = getHisProInstQuery()
                .processInstanceId(processInstanceId).singleResult();
        return historicProcessInstance;
    }

    @Override
    @Transactional
    public List<ProcessInstance> getProInstsByGroupId(String groupId) {
        // Collects results across definitions. The tmp list is replaced on every pass rather than
        // filled.
        List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
        List<ProcessInstance> tmpProcessInstances = new ArrayList<ProcessInstance>();
        // One active-instance query runs per visible definition, so n definitions cost n queries.
        // Results come back grouped per definition, in the order the definitions are returned.
        List<ProcessDefinition> processDefinitions = bpDefinitionService.getProDefsByGroupId(groupId);
        for (ProcessDefinition processDefinition : processDefinitions) {
            // Filters by the exact definition ID, so only instances of that deployed version are
            // counted, and suspended ones are excluded.
            tmpProcessInstances = this.getProInstQueryActive().processDefinitionId(processDefinition.getId()).list();
            processInstances.addAll(tmpProcessInstances);
        }
        return processInstances;
    }

    @Override
    @Transactional
    public List<ProcessInstance> getProInstsByUserId(String userId) {
        // Same accumulation as the group variant, keyed on a user's visible definitions.
        List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
        List<ProcessInstance> tmpProcessInstances = new ArrayList<ProcessInstance>();
        List<ProcessDefinition> processDefinitions = bpDefinitionService.getProDefsByUserId(userId);
        for (ProcessDefinition processDefinition : processDefinitions) {
            // One query per definition; a definition with no active instances adds nothing.
            tmpProcessInstances = this.getProInstQueryActive().processDefinitionId(processDefinition.getId()).list();
            processInstances.addAll(tmpProcessInstances);
        }
        return processInstances;
    }

    /**
     * 查看流程定义key所对应的工作流实例列表
     *
     * @param processDefinitionKey 流程定义key
     */
    @Override
    @Transactional
    public List<ProcessInstance> getProInstsByProDefKey(String processDefinitionKey) {
        // Built straight from runtimeService rather than the base query, so it has no sort and
        // includes suspended instances. The key matches every deployed version of the definition.
        List<ProcessInstance> processInstances = runtimeService.createProcessInstanceQuery().processDefinitionKey(processDefinitionKey).list();
        return processInstances;
    }

    /**
     * 1.根据ID查询启动的工作流是哪个用户启动的
     *
     * @param proInstId 工作流实例ID
     * @return 启动人ID
     */
    @Override
    @Transactional
    public String getStartUserIdByProInstId(String proInstId) {
        // Reads the start user from history, so it also works after the instance has ended. It
        // gives null when no user was authenticated at start, as with a blank startUserId.
        String userId = ((HistoricProcessInstance) getHisProInstQuery().processInstanceId(proInstId).singleResult()).getStartUserId();
        return userId;
    }

    /**
     * 2.修改某个实例的BusinessKey
     *
     * @param proInstId
     * @param businessKey
     */
    @Override
    @Transactional
    public void modifyBusinessKeyByProInstId(String proInstId, String businessKey) {
        // Any blank argument makes the method return silently, with no change.
        if (proInstId == null || "".equals(proInstId.trim()) || businessKey == null || "".equals(businessKey.trim())) {
            return;
        }
        // ID_ = PROC_INST_ID_ picks only the root execution row, so child executions keep their
        // old key.
        String call_procInstId = "update ACT_RU_EXECUTION set BUSINESS_KEY_ = ?  where PROC_INST_ID_ = ? and ID_= ?";
        // Bind order is businessKey, then the instance ID once for each of the two ID
        // placeholders.
        baseDao.execNoResultSql(call_procInstId, new Object[]{businessKey, proInstId, proInstId});
        // The same update is applied to the history table, so runtime and history lookups by
        // business key find the instance under the new key.
        call_procInstId = "update ACT_HI_PROCINST set BUSINESS_KEY_ = ?  where PROC_INST_ID_ = ? and ID_= ?";
        baseDao.execNoResultSql(call_procInstId, new Object[]{businessKey, proInstId, proInstId});
    }

    /**
     * 2.修改某个实例的BusinessKey
     *
     * @param task_id
     * @param businessKey
     */
    @Override
    @Transactional
    public void modifyBusinessKeyByTaskId(String task_id, String businessKey) {
        // Blank input returns before the task lookup, so no task query runs for it.
        if (task_id == null || "".equals(task_id.trim()) || businessKey == null || "".equals(businessKey.trim())) {
            return;
        }
        // Resolves the task's process instance; the rename then goes through
        // modifyBusinessKeyByProInstId.
        String processInstanceId = bpTaskService.getTask(task_id).getProcessInstanceId();
        this.modifyBusinessKeyByProInstId(processInstanceId, businessKey);
    }

    /**
     * 3.添加流程信息（按ProInfo中定义的Key取值并设置为流程变量）
     */
    @Override
    @Transactional
    public void addProInfo(String proInstId, Map<String, Object> proInfoMap) {
        // Walks every ProInfo constant and uses its description as both the map key and the
        // variable name. Map entries under other keys are ignored, and null values are skipped, so
        // existing variables are not cleared.
        for (ProInfo bpProcessInfo : ProInfo.values()) {
            Object msg = proInfoMap.get(bpProcessInfo.getDescription());
            if (msg != null)
                setProInstVarValue(proInstId, bpProcessInfo.getDescription(), msg);
        }
    }

    /**
     * 4.设置工作流实例的单个变量
     *
     * @param proInstId       工作流实例ID
     * @param proInstVarName  变量名
     * @param proInstVarValue 变量值
     */
    @Override
    @Transactional
    public void setProInstVarValue(String proInstId, String proInstVarName, Object proInstVarValue) {
        // Variables set here can later be read back with getProInstVar using the same ID.
        runtimeService.setVariable(proInstId, proInstVarName, proInstVarValue);
    }

    /**
     * 5.设置工作流实例的变量，不同的是可以提交多个值，表现形式是Map<Key,Value>
     *
     * @param proInstId 工作流实例ID
     * @param variables 设置的变量
     */
    @Override
    @Transactional
    public void setProInstVarValue(String proInstId, Map<String, Object> variables) {
        // Sets every map entry in one engine call instead of one call per entry.
        runtimeService.setVariables(proInstId, variables);
    }

    /**
     * 6.获取工作流实例ID的ProInstVarName的值
     *
     * @param proInstId
     */
    @Override
    @Transactional
    public Object getProInstVar(String proInstId, String proInstVarName) {
        // Returns null when no variable by that name is visible from the execution.
        Object object = runtimeService.getVariable(proInstId, proInstVarName);
        return object;
    }

    /**
     * 7.根据工作流实例ID获取变量Map表
     *
     * @param proInstId 工作流实例ID
     */
    @Override
    @Transactional
    public Map<String, Object> getProInstVar(String proInstId) {
        // Returns every variable visible from the execution as a name-to-value map.
        Map<String, Object> proInstVarMap = runtimeService.getVariables(proInstId);
        return proInstVarMap;
    }

    /**
     * 9.移除流程变量
     *
     * @param executionId
     * @param proInstVarName
     */
    @Override
    @Transactional
    public void removeProInstVar(String executionId, String proInstVarName) {
        // Takes an execution ID. For a root execution this is the process instance ID.
        runtimeService.removeVariable(executionId, proInstVarName);
    }

    /**
     * 10.获取历史流程实例变量
     *
     * @param hisProInstId
     * @param proInstVarName
     */
    @Override
    @Transactional
    public HistoricVariableInstanceEntity getHisProInstVar(String hisProInstId, String proInstVarName) {
        // Casts the result to the engine entity type. singleResult expects one variable of that
        // name in the instance, so the same name stored in two scopes throws.
        HistoricVariableInstanceEntity hisVarInstEntity = (HistoricVariableInstanceEntity) historyService
                .createHistoricVariableInstanceQuery().variableName(proInstVarName).processInstanceId(hisProInstId)
                .singleResult();
        return hisVarInstEntity;
    }

    /**
     * 11.获取历史流程实例变量
     *
     * @param hisProInstId
     */
    @Override
    @Transactional
    public List<HistoricVariableInstance> getHisProInstVar(String hisProInstId) {
        // Covers variables of running and finished instances, because history keeps both.
        List<HistoricVariableInstance> hisVarInsts = historyService.createHistoricVariableInstanceQuery()
                .processInstanceId(hisProInstId).list();
        return hisVarInsts;
    }

    /*******************************************************************
     * 启动工作流实例
     *******************************************************************/

    /**
     * 1.根据流程定义ID启动流程
     *
     * @param startUserId            启动人ID
     * @param proDefId               流程定义ProDefId
     * @param objectId               业务ID
     * @param mapUsersDecisionVars   下一个节点决策者
     * @return 工作流实例
     */
    @Override
    @Transactional
    public ProcessInstance startByProDefId(String startUserId, String proDefId, String objectId,
                                           Map<String, Object> mapUsersDecisionVars) {
        // Sets the starter before the engine call, so it is recorded as the instance's start user.
        this.beforeInvokeHandler(startUserId);
        // objectId becomes the business key, and mapUsersDecisionVars become the first process
        // variables, which decide who handles the next step.
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(proDefId, objectId,
                mapUsersDecisionVars);
        // The first task is claimed and completed before the instance is returned.
        this.afterInvokeHandler(startUserId, processInstance);
        return processInstance;
    }

    /**
     * 1.根据流程定义ID启动流程
     *
     * @param startUserId  启动人ID
     * @param proDefId  流程定义ProDefId
     * @param objectId  业务ID
     * @param mapUsersDecisionVars   下一个节点决策者
     * @return 工作流实例
     */
    @Override
    @Transactional
    public ProcessInstance startByProDefId(String startUserId, String proDefId, String objectId,
                                           Map<String, Object> mapUsersDecisionVars, String proInstName, String proInstDesc) {
        // A blank startUserId sets no identity. afterInvokeHandler below still runs and claims
        // with that same blank id.
        if (StringUtil.isNotEmpty(startUserId)) {
            this.beforeInvokeHandler(startUserId);
        }
        // Stays null only when none of the four branches match, which cannot happen for a non-null
        // map.
        ProcessInstance processInstance = null;
        // Chooses the engine overload from which inputs are present. For example, objectId "A1"
        // with an empty map calls startProcessInstanceById(proDefId, "A1"). mapUsersDecisionVars
        // must be non-null because isEmpty() is called on it.
        if (StringUtil.isNotEmpty(objectId) && mapUsersDecisionVars.isEmpty()) {
            processInstance = runtimeService.startProcessInstanceById(proDefId, objectId);
        } else if (StringUtil.isEmpty(objectId) && !mapUsersDecisionVars.isEmpty()) {
            processInstance = runtimeService.startProcessInstanceById(proDefId, mapUsersDecisionVars);
        } else if (StringUtil.isEmpty(objectId) && mapUsersDecisionVars.isEmpty()) {
            processInstance = runtimeService.startProcessInstanceById(proDefId);
        } else if (StringUtil.isNotEmpty(objectId) && !mapUsersDecisionVars.isEmpty()) {
            processInstance = runtimeService.startProcessInstanceById(proDefId, objectId, mapUsersDecisionVars);
        }
        // The first task is completed before the name and description are stored, so those
        // variables are not yet set while that task completes.
        this.afterInvokeHandler(startUserId, processInstance);
        if (processInstance != null) {
            // Name and description are stored as variables under the ProInfo description keys, and
            // a null value is written as a null variable.
            runtimeService.setVariable(processInstance.getId(), ProInfo.PROINSTNAME.getDescription(), proInstName);
            runtimeService.setVariable(processInstance.getId(), ProInfo.PROINSTDESC.getDescription(), proInstDesc);
        }
        return processInstance;
    }

    @Override
    @Transactional
    public ProcessInstance startByProDefId(String startUserId, String proDefId, String objectId,
                                           Map<String, Object> mapUsersDecisionVars, boolean jumpNextTask) {
        // Same start path as the four-argument version; only the handling of the first task
        // differs.
        this.beforeInvokeHandler(startUserId);
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(proDefId, objectId,
                mapUsersDecisionVars);
        // With jumpNextTask false, the returned instance still waits at its first task.
        this.afterInvokeHandler(startUserId, processInstance, jumpNextTask);
        return processInstance;
    }

    /**
     * 2.根据流程定义Key启动流程
     *
     * @param startUserId            启动人ID
     * @param proDefKey              流程定义ProDefKey
     * @param objectId               业务ID
     * @param mapUsersDecisionVars   下一个节点决策者
     * @return 工作流实例
     */
    @Override
    @Transactional
    public ProcessInstance startByProDefKey(String startUserId, String proDefKey, String objectId,
                                            Map<String, Object> mapUsersDecisionVars) {
        // Start by key: the engine picks the latest deployed version of the definition with that
        // key.
        this.beforeInvokeHandler(startUserId);
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(proDefKey, objectId,
                mapUsersDecisionVars);
        // The instance is moved past its first task for the starter before it is returned.
        this.afterInvokeHandler(startUserId, processInstance);
        return processInstance;
    }

    /**
     * 2.根据流程定义Key启动流程
     *
     * @param startUserId            启动人ID
     * @param proDefKey         流程定义ProDefKey
     * @param objectId               业务ID
     * @param mapUsersDecisionVars   下一个节点决策者
     * @return 工作流实例
     */
    @Override
    @Transactional
    public ProcessInstance startByProDefKey(String startUserId, String proDefKey, String objectId,
                                            Map<String, Object> mapUsersDecisionVars, String taskDesc) {
        // Identity is set before start, exactly as in the plain key variant.
        this.beforeInvokeHandler(startUserId);
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(proDefKey,
                objectId, mapUsersDecisionVars);
        this.afterInvokeHandler(startUserId, processInstance);
        // The description is written only after the first task is completed, so the instance
        // already waits at its second step when the variable appears.
        runtimeService.setVariable(processInstance.getId(), ProInfo.PROINSTDESC.getDescription(), taskDesc);
        return processInstance;
    }

    @Override
    @Transactional
    public ProcessInstance startByProcessDefinitionKey(String userId, String proDefKey, String objectId,
                                                       Map<String, Object> mapUsersDecisionVars, String taskDesc) {
        // Same sequence as startByProDefKey with taskDesc: set identity, start by latest version
        // of the key, complete the first task, then store the description.
        this.beforeInvokeHandler(userId);
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(proDefKey, objectId,
                mapUsersDecisionVars);
        this.afterInvokeHandler(userId, processInstance);
        // Stored under the PROINSTDESC key, so it can be read back by that name.
        runtimeService.setVariable(processInstance.getId(),
                ProInfo.PROINSTDESC.getDescription(), taskDesc);
        return processInstance;
    }

    /*******************************************************************
     * 挂起激活工作流
     *******************************************************************/

    /**
     * 挂起工作流，支持多个ID
     */
    @Override
    @Transactional
    public void suspendProInstById(String... proInstIds) {
        // A null or empty array does nothing. Otherwise each instance is suspended in turn, and
        // suspended instances drop out of the active() queries.
        if (proInstIds != null && proInstIds.length > 0) {
            for (String proInstId : proInstIds) {
                runtimeService.suspendProcessInstanceById(proInstId);
            }
        }
    }

    /*******************************************************************
     * 正在活动的工作流实例
     *******************************************************************/

    /**
     * @return 按工作流实例ID降序排列的执行实例List，用于获取数量和页面list的基础数据
     */
    @Override
    @Transactional
    public List<Execution> getExecutionList() {
        // Loads every execution in the engine into memory, not only root executions. All the
        // active filters and in-memory paging below run over this full list.
        List<Execution> executionList = getExecutionQuery().orderByProcessInstanceId().desc().list();
        return executionList;
    }

    /**
     * 1.获取正在活动的工作流实例的数量
     */
    @Override
    @Transactional
    public Long getActiveExecutionSize() {
        // Builds the full list, then counts only the entries flagged active.
        List<Execution> executionList = getExecutionList();
        Long activeExecutionSize = 0L;
        activeExecutionSize = getActiveExecutionSize(executionList);
        return activeExecutionSize;
    }

    /**
     * 2.获取正在活动的工作流实例的数量重载
     *
     * @param executionList 工作流实例列表
     */
    private Long getActiveExecutionSize(List<Execution> executionList) {
        // Runs in memory over a list that is already loaded.
        Long activeExecutionSize = 0L;
        for (Execution execution : executionList) {
            // Casts to ExecutionEntity to read isActive, which the Execution interface lacks. An
            // execution counts only while that flag is set.
            if (((ExecutionEntity) execution).isActive()) {
                activeExecutionSize++;
            }
        }
        return activeExecutionSize;
    }

    /**
     * 3.获取正在活动的工作流实例
     */
    @Transactional
    @Override
    public List<Execution> getActiveExecution() {
        // The full execution list is fetched and then filtered, so each call costs one query for
        // every execution.
        List<Execution> executionList = getExecutionList();
        List<Execution> activeExecutionList = new ArrayList<Execution>();
        activeExecutionList = getActiveExecution(executionList);
        return activeExecutionList;
    }

    /**
     * 4.获取正在活动的工作流实例重载
     */
    @Transactional
    @Override
    public List<Execution> getActiveExecution(List<Execution> executionList) {
        // Keeps the incoming order (instance ID descending when fed by getExecutionList) and
        // returns a new list without changing the input.
        List<Execution> activeExecutionList = new ArrayList<Execution>();
        for (Execution execution : executionList) {
            if (((ExecutionEntity) execution).isActive()) {
                activeExecutionList.add(execution);
            }
        }
        return activeExecutionList;
    }

    /**
     * 5.获取正在活动的工作流实例分页
     */
    @Override
    @Transactional
    public List<Execution> getActiveExecution(Integer page, Integer pageSize) {
        // The whole active list is built first, and then one page is cut from it in memory, so the
        // engine is not asked to page.
        List<Execution> activeExecutionList = getActiveExecution();
        List<Execution> activeExecutionPage = getActiveExecutionPage(page, pageSize, activeExecutionList);
        return activeExecutionPage;
    }

    /**
     * 6.获取正在活动的工作流实例分页重载
     */
    private List<Execution> getActiveExecutionPage(Integer page, Integer pageSize, List<Execution> activeExecutionList) {
        // Passes pageSize before page to match the utility's parameter order.
        List<Execution> activeExecutionListPage = executionListPage.getList(activeExecutionList, pageSize, page);
        return activeExecutionListPage;
    }

    /*******************************************************************
     * 用户进行中的工作流实例
     *******************************************************************/

    /**
     * 1.根据用户ID获取正在活动的工作流实例的数量
     */
    @Override
    @Transactional
    public Long getActiveExecutionSizeByUserId(String userId) {
        // A blank id throws before the engine is queried.
        if (userId == null || "".equals(userId.trim())) {
            throw new RuntimeException("用户ID为空!");
        }
        Long processListSize = 0L;
        List<Execution> executionList = getExecutionList();
        // Holds the task count of the current execution, as reported by bpTaskService for that
        // execution ID and user.
        long todo;
        for (Execution execution : executionList) {
            // One task-count query runs per execution. Executions where the user has no counted
            // tasks are left out, and an execution with several tasks still adds only 1.
            todo = bpTaskService.getTasksSize(execution.getId(), userId);
            if (todo > 0) {
                processListSize++;
            }
        }
        return processListSize;
    }

    /**
     * 2.根据用户ID获取正在活动的工作流实例
     */
    @Override
    @Transactional
    public List<Execution> getActiveExecutionByUserId(String userId) {
        List<Execution> activeExecutionByUserIdList = new ArrayList<Execution>();
        // The id is checked after the result list is created but before any query runs.
        if (userId == null || "".equals(userId.trim())) {
            throw new RuntimeException("用户ID为空!");
        }
        List<Execution> executionList = getExecutionList();
        long todo;
        for (Execution execution : executionList) {
            // The same per-execution task count as the size method, so its count always equals
            // this list's length for the same data.
            todo = bpTaskService.getTasksSize(execution.getId(), userId);
            if (todo > 0) {
                activeExecutionByUserIdList.add(execution);
            }
        }
        return activeExecutionByUserIdList;
    }

    /**
     * 3.根据用户ID获取正在活动的工作流实例分页
     */
    @Override
    @Transactional
    public List<Execution> getActiveExecutionByUserId(Integer page, Integer pageSize, String userId) {
        // Filters the full list for the user first, then cuts out one page in memory.
        List<Execution> activeExecutionByUserIdList = getActiveExecutionByUserId(userId);
        List<Execution> activeExecutionPage = getActiveExecutionPage(page, pageSize, activeExecutionByUserIdList);
        return activeExecutionPage;
    }

    /**
     * 根据工作流实例获取list
     *
     * @param proInstId 工作流实例ID
     * @return 该工作流实例下的执行实例列表
     */
    @Override
    @Transactional
    public List<Execution> getExecutionListByProInstId(String proInstId) {
        // Returns every execution of one instance, including the root execution whose ID equals
        // the instance ID.
        List<Execution> executionList = runtimeService.createExecutionQuery().processInstanceId(proInstId).orderByProcessInstanceId().desc().list();
        return executionList;
    }

    /*******************************************************************
     * 历史工作流实例中未完成的工作流
     *******************************************************************/

    /**
     * 1.历史工作流未完成的size
     */
    @Override
    @Transactional
    public Long getHisProInstUnfinishSize() {
        // Counts in the database through the unfinished history query.
        Long historicProcessInfoSize = getHisProInstQueryUnfinish().count();
        return historicProcessInfoSize;
    }

    /**
     * 2.历史工作流未完成的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstUnfinish() {
        // Loads all unfinished historic instances, newest start first within each definition.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryUnfinish().list();
        return historicProcessInstances;
    }

    /**
     * 3.历史工作流未完成的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstUnfinish(Integer page, Integer pageSize) {
        // Same 1-based offset rule: page 4, pageSize 5 gives offset 15.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryUnfinish().listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流未完成的size
     */
    @Override
    @Transactional
    public Long getHisProInstUnfinishSizeByUserId(String userId) {
        // The blank-user check runs inside the query builder, so a blank id throws.
        Long historicProcessInfoSize = getHisProInstQueryUnfinish(userId).count();
        return historicProcessInfoSize;
    }

    /**
     * 对应用户的历史工作流未完成的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstUnfinishByUserId(String userId) {
        // Unfinished instances the user is linked to, in the base history sort order.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryUnfinish(userId).list();
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流未完成的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstUnfinishByUserId(Integer page, Integer pageSize, String userId) {
        // Database-side paging on the user's unfinished instances.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryUnfinish(userId).listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /*******************************************************************
     * 历史工作流实例中已完成的工作流
     *******************************************************************/

    /**
     * 1.历史工作流完成的size
     */
    @Override
    @Transactional
    public Long getHisProInstFinishSize() {
        // Counts finished historic instances in the database.
        Long historicProcessInfoSize = getHisProInstQueryFinish().count();
        return historicProcessInfoSize;
    }

    /**
     * 2.历史工作流完成的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstFinish() {
        // Loads every finished historic instance at once.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryFinish().list();
        return historicProcessInstances;
    }

    /**
     * 3.历史工作流完成的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstFinish(Integer page, Integer pageSize) {
        // Database-side paging of finished instances.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryFinish().listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流完成的size
     */
    @Override
    @Transactional
    public Long getHisProInstFinishSizeByUserId(String userId) {
        // Counts finished instances the user is linked to; a blank id throws.
        Long historicProcessInfoSize = getHisProInstQueryFinish(userId).count();
        return historicProcessInfoSize;
    }

    /**
     * 对应用户的历史工作流完成的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstFinishByUserId(String userId) {
        // Finished instances for the user, in the base sort order.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryFinish(userId).list();
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流完成的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstFinishByUserId(Integer page, Integer pageSize, String userId) {
        // Paged finished instances for the user.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryFinish(userId).listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /*******************************************************************
     * 历史工作流实例中启动的工作流
     *******************************************************************/

    /**
     * 1.历史工作流启动的size
     */
    @Override
    @Transactional
    public Long getHisProInstStartSize() {
        // Since getHisProInstQueryStart adds no filter, this equals getHisProInstSize.
        Long historicProcessInfoSize = getHisProInstQueryStart().count();
        return historicProcessInfoSize;
    }

    /**
     * 2.历史工作流启动的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstStart() {
        // Returns the same list as getHisProInst.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryStart().list();
        return historicProcessInstances;
    }

    /**
     * 3.历史工作流启动的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstStart(Integer page, Integer pageSize) {
        // Paged over the unfiltered history query.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryStart().listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流启动的size
     */
    @Override
    @Transactional
    public Long getHisProInstStartSizeByUserId(String userId) {
        // startedBy restricts the count to instances this user started, unlike involvedUser.
        Long historicProcessInfoSize = getHisProInstQueryStart(userId).count();
        return historicProcessInfoSize;
    }

    /**
     * 对应用户的历史工作流启动的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstStartByUserId(String userId) {
        // Lists the instances the user started, found through the start user recorded at start
        // time.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryStart(userId).list();
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流启动的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstStartByUserId(Integer page, Integer pageSize, String userId) {
        // Database-side paging of the instances the user started.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQueryStart(userId).listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /*******************************************************************
     * 历史工作流实例
     *******************************************************************/

    /**
     * 1.历史工作流的size
     */
    @Override
    @Transactional
    public Long getHisProInstSize() {
        // Counts every historic instance, running or finished.
        Long historicProcessInfoSize = getHisProInstQuery().count();
        return historicProcessInfoSize;
    }

    @Override
    @Transactional
    public Long getHisProInstSizeByProDefId(String proDefId) {
        // Holds the current time; it also serves as the upper bound of the window.
        Calendar calendar = Calendar.getInstance();
        // Midnight of today in the default time zone. For example, at 14:30 the window runs from
        // 00:00:00 to 14:30 of the same day, so only today's starts of this exact definition ID
        // are counted.
        GregorianCalendar gC = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                0, 0, 0);
        Long size = getHisProInstQuery().processDefinitionId(proDefId).startedAfter(gC.getTime()).startedBefore(calendar.getTime()).count();
        return size;
    }

    /**
     * 2.历史工作流的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInst() {
        // Loads the full history at once, with no filter.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQuery().list();
        return historicProcessInstances;
    }

    /**
     * 3.历史工作流的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInst(Integer page, Integer pageSize) {
        // Database-side paging of the full history.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQuery().listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流的size
     */
    @Override
    @Transactional
    public Long getHisProInstSizeByUserId(String userId) {
        // Historic instances the user is linked to, counted in the database.
        Long historicProcessInfoSize = getHisProInstQuery(userId).count();
        return historicProcessInfoSize;
    }

    /**
     * 对应用户的历史工作流的列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstByUserId(String userId) {
        // Lists the user's linked historic instances in the base sort order.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQuery(userId).list();
        return historicProcessInstances;
    }

    /**
     * 对应用户的历史工作流的分页列表
     */
    @Override
    @Transactional
    public List<HistoricProcessInstance> getHisProInstByUserId(Integer page, Integer pageSize, String userId) {
        // Paged list of the user's linked historic instances.
        List<HistoricProcessInstance> historicProcessInstances = getHisProInstQuery(userId).listPage((page - 1) * pageSize, pageSize);
        return historicProcessInstances;
    }

    /**
     * Walks up the chain of running parents and records each parent with the name of the call
     * activity that started the child. For a chain A→B→C, starting at C fills the map with {B:
     * name of B's activity calling C, A: name of A's activity calling B} and returns A. The start
     * ID must belong to a running instance.
     */
    @Override
    @Transactional
    public ProcessInstance findSuperProInst(String proInstId, Map<Object, Object> proInstMap) {
        ProcessInstance processInstance = (ProcessInstance) getProInstQuery().processInstanceId(proInstId).singleResult();
        // A parent is the running instance that lists this one as its sub-instance. No match ends
        // the recursion, and the current instance is the top.
        ProcessInstance superProcessInstance = (ProcessInstance) getProInstQuery().subProcessInstanceId(processInstance.getId()).singleResult();
        if (superProcessInstance != null) {
            String activityName = findSuperProInstActivityName(superProcessInstance, processInstance);
            proInstMap.put(superProcessInstance, activityName);
            // Recursion climbs one level per call, adding one map entry each time.
            return findSuperProInst(superProcessInstance.getId(), proInstMap);
        }
        return processInstance;
    }

    /**
     * 获取父工作流中调用当前子工作流的活动名称
     *
     * @param superProInst 父工作流实例
     * @param proInst      子工作流实例
     * @return 调用活动的名称
     */
    @Override
    @Transactional
    public String findSuperProInstActivityName(ProcessInstance superProInst, ProcessInstance proInst) {
        String activityName = null;
        // The subquery picks SUPER_EXEC_, the parent-side execution that called the child
        // instance's executions.
        String executionId = "select RES.SUPER_EXEC_ from ACT_RU_EXECUTION RES where RES.PROC_INST_ID_ = " + proInst.getProcessInstanceId();
        Execution execution = (Execution) runtimeService
                .createNativeExecutionQuery()
                .sql("select RES.* from ACT_RU_EXECUTION RES where RES.ID_ in (" + executionId + ")")
                .singleResult();
        // The historic activity row whose CALL_PROC_INST_ID_ is the child instance is the call
        // activity that started it. Its name is the result.
        String call_procInstId = "select RES.* from ACT_HI_ACTINST RES where CALL_PROC_INST_ID_ = " + proInst.getProcessInstanceId();
        HistoricActivityInstance historicActivityInstance = (HistoricActivityInstance) historyService
                .createNativeHistoricActivityInstanceQuery()
                .sql(call_procInstId)
                .singleResult();
        // Reads the name from the history row, so it is available even after that activity has
        // ended.
        activityName = historicActivityInstance.getActivityName();
        return activityName;
    }

    /**
     * The history version of findSuperProInst. It follows the parent ID stored on the historic
     * entity, so it also works once instances have ended, and it returns the topmost historic
     * instance.
     */
    @Override
    @Transactional
    public HistoricProcessInstance findFinishSuperProInst(String proInstId, Map<Object, Object> proInstMap) {
        HistoricProcessInstance historicProcessInstance = (HistoricProcessInstance) getHisProInstQuery().processInstanceId(proInstId).singleResult();
        String superProcessInstanceId = ((HistoricProcessInstanceEntity) historicProcessInstance).getSuperProcessInstanceId();
        // No parent ID, or a parent with no historic record, ends the walk at the current
        // instance.
        if (superProcessInstanceId != null) {
            HistoricProcessInstance superProcessInstance = (HistoricProcessInstance) getHisProInstQuery().processInstanceId(superProcessInstanceId).singleResult();
            if (superProcessInstance != null) {
                // The activity lookup is limited to the parent instance and matched on the child
                // as the called instance.
                String activityName = ((HistoricActivityInstance) historyService.createNativeHistoricActivityInstanceQuery()
                        .sql("SELECT * FROM ACT_HI_ACTINST WHERE PROC_INST_ID_=" + superProcessInstanceId + " AND CALL_PROC_INST_ID_=" + historicProcessInstance.getId()).singleResult()).getActivityName();
                proInstMap.put(superProcessInstance, activityName);
                return findFinishSuperProInst(superProcessInstance.getId(), proInstMap);
            }
        }
        return historicProcessInstance;
    }

    @Override
    @Transactional
    public List<String> getCurrentActivitiIdsExcludeGatewayUseAPI(String proInstId) {
        // Returns the IDs of activities where the engine currently has executions waiting, exactly
        // as the engine reports them.
        List<String> currentActivitiIds = runtimeService.getActiveActivityIds(proInstId);
        return currentActivitiIds;
    }

    @Override
    @Transactional
    public ProcessInstance getSubProInstByProInstId(String proInstId) {
        // singleResult assumes at most one running sub-instance and throws when the parent has
        // several. getSubProInstsByProInstId is the variant that allows many.
        ProcessInstance subProcessInstance = getProInstQuery().superProcessInstanceId(proInstId).singleResult();
        return subProcessInstance;
    }

    @Override
    @Transactional
    public List<ProcessInstance> getSubProInstsByProInstId(String proInstId) {
        // Allows several running children, for example from more than one call activity active at
        // once.
        List<ProcessInstance> subProcessInstances = getProInstQuery().superProcessInstanceId(proInstId).list();
        return subProcessInstances;
    }

    @Override
    @Transactional
    public ProcessInstance getSuperProInstByProInstId(String proInstId) {
        // Finds the running parent by asking which instance has this one as a sub-instance;
        // returns null at the top.
        ProcessInstance superProcessInstance = getProInstQuery().subProcessInstanceId(proInstId).singleResult();
        return superProcessInstance;
    }

    @Override
    @Transactional
    public ProcessInstance findSuperProInst(ProcessInstance proInst) {
        // Recurses to the root: for A→B→C, a call on C returns A. An instance with no running
        // parent returns itself.
        ProcessInstance superProcessInstance = getSuperProInstByProInstId(proInst.getProcessInstanceId());
        if (superProcessInstance != null) {
            return findSuperProInst(superProcessInstance);
        }
        return proInst;
    }

    /**
     * 获取工作流的持续时间
     *
     * @param businessKey 工作流业务的主Key
     */
    @Override
    @Transactional
    public Map<String, Long> getDuration(String businessKey) {
        // Every historic instance with the key, running or finished, in the base sort order.
        List<HistoricProcessInstance> hisProInstList = getHisProInstQuery().processInstanceBusinessKey(businessKey).list();
        HistoricProcessInstance hisProInst = null;
        for (HistoricProcessInstance hisProInst1 : hisProInstList) {
            // The first instance without a parent is chosen, so sub-processes that share the
            // business key are skipped.
            if (hisProInst1.getSuperProcessInstanceId() == null) {
                hisProInst = hisProInst1;
                break;
            }
        }
        Long day, hour, min, s;
        // With no root instance found, the duration stays 0 and all four parts come out 0.
        Long duration = 0L;
        if (hisProInst != null) {
            // getDurationInMillis is null while the instance is still running. In that case the
            // elapsed time from start to now is used.
            duration = hisProInst.getDurationInMillis();
            if (duration == null) {
                duration = new Date().getTime() - hisProInst.getStartTime().getTime();
            }
        }

        // Splits the milliseconds into remainders. For example, 90,061,000 ms gives day 1, hour
        // 25-24 = 1, min 1501-1440-60 = 1, s 90061-86400-3600-60 = 1. The math runs in long, so
        // large durations do not overflow int.
        day = duration / (24 * 60 * 60 * 1000);
        hour = duration / (60 * 60 * 1000) - day * 24;
        min = duration / (60 * 1000) - day * 24 * 60 - hour * 60;
        s = duration / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
        // ListOrderedMap keeps insertion order, so the map iterates as day, hour, min, s.
        Map<String, Long> durationMap = new ListOrderedMap();
        durationMap.put("day", day);
        durationMap.put("hour", hour);
        durationMap.put("min", min);
        durationMap.put("s", s);
        return durationMap;
    }

    @SuppressWarnings("unused")
    private List<Object> getCurProcessIDs_single(String proDefKey) {
        // Returns a two-element list: index 0 holds the deepest sub-instance ID of each instance,
        // and index 1 holds the instances themselves, in matching positions.
        List<Object> object = new ArrayList<Object>();
        List<String> processIDs = new ArrayList<String>();
        List<ProcessInstance> processInstances = getProInstsByProDefKey(proDefKey);
        for (Integer i = 0; i < processInstances.size(); i++) {
            // Follows only single sub-instance links from each instance of the key; the deepest ID
            // found is added at the same index as its instance.
            processIDs.add(getCurProcessIDsFun_single(processInstances.get(i).getProcessInstanceId()));
        }
        object.add(processIDs);
        object.add(processInstances);
        return object;
    }

    /**
     * 沿子工作流链向下查找
     *
     * @param proInstId 起始工作流实例ID
     * @return 最深一层子工作流实例的ID，没有子工作流时返回proInstId
     */
    private String getCurProcessIDsFun_single(String proInstId) {
        // Each level uses singleResult, so a level with several running children throws. The
        // recursion ends at the first instance with no running child.
        ProcessInstance subProcessInstance = getSubProInstByProInstId(proInstId);
        if (subProcessInstance != null) {
            return getCurProcessIDsFun_single(subProcessInstance.getProcessInstanceId());
        }
        return proInstId;
    }

    @SuppressWarnings("unused")
    private Map<Object, Object> getCurProcessIDs(String proDefKey) {
        // Maps each running instance of the key to the list of leaf instance IDs under it.
        Map<Object, Object> map = new HashMap<Object, Object>();
        List<ProcessInstance> processInstances = getProInstsByProDefKey(proDefKey);
        for (Integer i = 0; i < processInstances.size(); i++) {
            List<String> IDs = new ArrayList<String>();
            // A fresh list per instance keeps the leaves of different top instances apart.
            IDs = getCurProcessIDsFun(IDs, processInstances.get(i).getProcessInstanceId());
            map.put(processInstances.get(i), IDs);
        }
        return map;
    }

    /**
     * 递归收集没有子工作流的叶子工作流实例ID
     *
     * @param IDs       已收集的ID
     * @param proInstId 当前工作流实例ID
     * @return 收集后的ID列表
     */
    private List<String> getCurProcessIDsFun(List<String> IDs, String proInstId) {
        // Depth-first walk. An instance with children contributes the leaves of each child, and an
        // instance without children adds its own ID. For example, if A calls B and C and B calls
        // D, the result is the leaves under B (D) and under C (C), in the base query's order. The
        // same list object is filled and returned at every level.
        List<ProcessInstance> subProcessInstances = getSubProInstsByProInstId(proInstId);
        if (subProcessInstances.size() > 0) {
            for (Integer i = 0; i < subProcessInstances.size(); i++) {
                IDs = getCurProcessIDsFun(IDs, subProcessInstances.get(i).getProcessInstanceId());
            }
        } else {
            // A leaf is an instance with no running sub-instance. Its own ID is added once.
            IDs.add(proInstId);
        }
        return IDs;
    }
}
