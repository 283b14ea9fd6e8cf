/*
 * Gathers, in one plain object that is not persisted, the Activiti engine objects and display
 * strings describing a process and its current task. These include runtime and historic process
 * instances, the definition, tasks, users and business field values. Every field starts null
 * except the two ordered maps, and each setter simply replaces the reference. Callers fill only
 * the parts they need, and readers must allow nulls for the rest. Getters return the stored
 * objects themselves, so changes made through a returned list or map are seen by every holder of
 * this ProcessInfo.
 */
package bap.plugins.bpm.prorun.domain;

import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * 流程详细信息
 */
public class ProcessInfo {

    private Execution execution;

    private ProcessInstance processInstance;
    /**
     * currentHistoricProcessInstance and historicProcessInstance are two independent fields of the
     * same type. Setting one never updates the other.
     */
    private HistoricProcessInstance currentHistoricProcessInstance;
    /**
     * Parent and top-level instances are held apart from processInstance. Nothing here derives one
     * from another, so each must be set by the caller.
     */
    private ProcessInstance superProcessInstance;
    private ProcessInstance topProcessInstance;
    /**
     * task and taskList are independent: setting task does not add it to taskList, which stays
     * null until setTaskList is called.
     */
    private Task task;
    private HistoricTaskInstance historicTaskInstance;
    private List<Task> taskList;
    private List<HistoricTaskInstance> hisTaskList;
    private HistoricProcessInstance historicProcessInstance;
    private ProcessDefinition processDefinition;
    private String taskname;
    /**
     * Object-keyed map that stays null until setProcessInstanceMap is called. Keys and values have
     * no type checking.
     */
    private Map<Object, Object> processInstanceMap;
    /**
     * The users are Activiti identity User objects, while endUserName is a separate String.
     * Setting endUser does not fill endUserName.
     */
    private User startUser;
    private User endUser;
    private String endUserName;
    private User taskAssignee;
    private String departmentName;

    /**
     * task_desc (Object) and taskDesc (String) are separate fields with separate accessors.
     * Writing one leaves the other unchanged.
     */
    private Object task_desc;


    private String taskDesc;


    private String busCode;


    private String completeTaskRequest;

    /**
     * The current user IDs are kept as one String, which this class never splits.
     */
    private String currentUserIds;

    // 流程当前任务信息
    private Map<String, String> currentTaskMap = new ListOrderedMap();

    /**
     * Like currentTaskMap, this starts as a commons-collections ListOrderedMap, which iterates
     * keys in insertion order. It is created as a raw type, so generic types are not enforced on
     * it.
     */
    private Map<String, Object> busFieldsValue = new ListOrderedMap();


    public Execution getExecution() {
        return execution;
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public HistoricProcessInstance getCurrentHistoricProcessInstance() {
        return currentHistoricProcessInstance;
    }

    public void setCurrentHistoricProcessInstance(HistoricProcessInstance currentHistoricProcessInstance) {
        this.currentHistoricProcessInstance = currentHistoricProcessInstance;
    }

    public ProcessInstance getSuperProcessInstance() {
        return superProcessInstance;
    }

    public void setSuperProcessInstance(ProcessInstance superProcessInstance) {
        this.superProcessInstance = superProcessInstance;
    }

    public void setTopProcessInstance(ProcessInstance topProcessInstance) {
        this.topProcessInstance = topProcessInstance;
    }

    public ProcessInstance getTopProcessInstance() {
        return topProcessInstance;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public HistoricTaskInstance getHistoricTaskInstance() {
        return historicTaskInstance;
    }

    public void setHistoricTaskInstance(HistoricTaskInstance historicTaskInstance) {
        this.historicTaskInstance = historicTaskInstance;
    }

    public List<Task> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<Task> taskList) {
        this.taskList = taskList;
    }

    public List<HistoricTaskInstance> getHisTaskList() {
        return hisTaskList;
    }

    public void setHisTaskList(List<HistoricTaskInstance> hisTaskList) {
        this.hisTaskList = hisTaskList;
    }

    public void setHistoricProcessInstance(HistoricProcessInstance historicProcessInstance) {
        this.historicProcessInstance = historicProcessInstance;
    }

    public HistoricProcessInstance getHistoricProcessInstance() {
        return historicProcessInstance;
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public Map<Object, Object> getProcessInstanceMap() {
        return processInstanceMap;
    }

    public void setProcessInstanceMap(Map<Object, Object> processInstanceMap) {
        this.processInstanceMap = processInstanceMap;
    }

    public User getStartUser() {
        return startUser;
    }

    public void setStartUser(User startUser) {
        this.startUser = startUser;
    }

    public User getEndUser() {
        return endUser;
    }

    public void setEndUser(User endUser) {
        this.endUser = endUser;
    }

    public String getEndUserName() {
        return endUserName;
    }

    public void setEndUserName(String endUserName) {
        this.endUserName = endUserName;
    }

    public User getTaskAssignee() {
        return taskAssignee;
    }

    public void setTaskAssignee(User taskAssignee) {
        this.taskAssignee = taskAssignee;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public Object getTask_desc() {
        return task_desc;
    }

    /**
     * The parameter is named taskDesc but writes the task_desc field, not the String taskDesc
     * field.
     */
    public void setTask_desc(Object taskDesc) {
        task_desc = taskDesc;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getBusCode() {
        return busCode;
    }

    public void setBusCode(String busCode) {
        this.busCode = busCode;
    }


    public String getCompleteTaskRequest() {
        return completeTaskRequest;
    }

    public void setCompleteTaskRequest(String completeTaskRequest) {
        this.completeTaskRequest = completeTaskRequest;
    }


    /**
     * Returns the live map, so callers add entries in place and the changes stay in this object.
     */
    public Map<String, String> getCurrentTaskMap() {
        return currentTaskMap;
    }


    /**
     * The map passed in is stored as is, so its iteration order is whatever that map provides.
     * Passing null makes getCurrentTaskMap return null instead of the default empty ordered map.
     */
    public void setCurrentTaskMap(Map<String, String> currentTaskMap) {
        this.currentTaskMap = currentTaskMap;
    }

    public void setCurrentUserIds(String currentUserIds) {
        this.currentUserIds = currentUserIds;
    }


    public String getCurrentUserIds() {
        return currentUserIds;
    }


    public Map<String, Object> getBusFieldsValue() {
        return busFieldsValue;
    }


    /**
     * Same replacement rule as setCurrentTaskMap: the given map, or null, replaces the default
     * ordered map outright.
     */
    public void setBusFieldsValue(Map<String, Object> busFieldsValue) {
        this.busFieldsValue = busFieldsValue;
    }
}
