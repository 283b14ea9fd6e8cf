/*
 * Starts workflow instances and completes their tasks by turning business-entity data into process
 * variables and handing them to the engine-side services. Each public entry point first obtains a
 * ProRunInfo through ProRunInfoService.addProRunInfo and works on the object that call returns. It
 * then runs beforeInvokeHandler to fill that object's process-variable map, calls the instance or
 * task service, updates the process-instance record and finishes with afterInvokeHandler. Business
 * code values are rewritten through ProDefParamsSetService.getNumberBusCode before they are stored
 * as variables. Task completion also snapshots the current activity's outgoing transitions and
 * restores them when a return-again variable is found after completion.
 */
package bap.plugins.bpm.strongbox.base.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.prodefset.service.ProDefParamsSetService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProInst;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.plugins.bpm.prorun.service.BPMBusinessService;
import bap.plugins.bpm.prorun.service.BPMFormService;
import bap.plugins.bpm.prorun.service.ProInstService;
import bap.plugins.bpm.prorun.service.ProRunInfoService;
import bap.plugins.bpm.prorun.service.ProTaskUserSetService;
import bap.plugins.bpm.prorun.service.task.ProTaskService;
import bap.plugins.bpm.util.workflow.BPMEntityUtil;
import bap.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.util.ReflectUtil;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean whose only instance state is the injected services; per-call data travels in
 * the ProRunInfo argument, and persistence uses the baseDao inherited from BaseService.
 */
@Service
public class BPMServiceImpl extends BaseService {

    @Autowired
    private ProRunInfoService bpmProRunInfoService;

    @Autowired
    private BPDefinitionService bpDefinitionService;

    @Autowired
    private BPInstanceService bpInstanceService;

    @Autowired
    private BPTaskService bpTaskService;

    @Autowired
    private BPMBaseService bpmBaseService;

    @Autowired
    private ProInstService bpmProInstService;

    @Autowired
    private ProTaskUserSetService bpmProInstTaskUserSetService;

    @Autowired
    private ProDefParamsSetService bpmProDefParamsSetService;

    @Autowired
    private BPIdentityService bpIdentityService;

    @Autowired
    private BPActivityService bpActivityService;

    @Autowired
    private ProTaskService bpmProTaskService;

    @Autowired
    private BPMBusinessService bpmBusinessService;

    @Autowired
    private BPMFormService bpmFormService;

    @Autowired
    private ProDefSetService proDefSetService;
    
    
    @Autowired
    private ProTaskUserSetService proTaskUserSetService;
    
    /**
     * Loads a class by its fully qualified name through Activiti's ReflectUtil and passes it to
     * BPMEntityUtil.getAllFieldsName, discarding the result.
     */
    public static void main(String[] args) {
        String entityClass = "com.dvp.nrgl.dm.domain.ShuoZhouSW";
        Class<?> loadClass = ReflectUtil.loadClass(entityClass);
        BPMEntityUtil.getAllFieldsName(loadClass);
    }

    /**
     * Flat-argument start: every routing field is packed into a ProRunInfo, the comma-separated
     * code values are renumbered, and the instance is started with jump mode "1", so the first
     * task is never skipped.
     */
    public ProcessInstance startFlowById(String entityId, String bizEntityTitle, String busEntityFieldNameCode,
            String busEntityFieldValueCode, String currentUserId, String currentTaskDefKey, String currentTaskName,
            String currentNeedCompleteTaskDefKey, String pro_id, String pro_defKey, String proInst_id,
            String execution_id, String task_id, String currentThreadLocalUUID, String businessKey, String gateWayTranMode,
            String curProRunState, String BPM_commentType_approve, String BPM_flowCondVar_, String isTran,
            Boolean selectUser, String startUserId, String[] userType, String[] nextProDefId, String[] nextNodeType,
            String[] nextTaskDefKey, String[] nextTaskName, String[] userIds, String[] userNames, String[] groupIds,
            String[] groupNames) {
        // The businessKey argument goes into the stored info, but the next lines overwrite the
        // business key with entityId, so entityId is what the started flow carries.
        ProRunInfo bpmProRunInfo = bpmProRunInfoService.addProRunInfo(currentUserId, currentTaskDefKey, currentTaskName,
                currentNeedCompleteTaskDefKey, pro_id, pro_defKey, proInst_id, execution_id, task_id,
                currentThreadLocalUUID, businessKey, gateWayTranMode, curProRunState, BPM_commentType_approve,
                BPM_flowCondVar_, isTran, selectUser, startUserId, userType, nextProDefId, nextNodeType, nextTaskDefKey,
                nextTaskName, userIds, userNames, groupIds, groupNames);
        bpmProRunInfo.setCurrentUserId(currentUserId);
        bpmProRunInfo.setBusinessKey(entityId);

        // Nulls become "" so split never fails; "".split(",") yields one empty element, so
        // getNumberBusCode is still called once, with "".
        busEntityFieldNameCode = busEntityFieldNameCode == null ? "" : busEntityFieldNameCode;
        busEntityFieldValueCode = busEntityFieldValueCode == null ? "" : busEntityFieldValueCode;
        String[] busCodeFieldValues = busEntityFieldValueCode.split(",");
        String busCodeFieldValuesNew = "";
        for (Integer i = 0; i < busCodeFieldValues.length; i++) {
            try {
                busCodeFieldValuesNew += bpmProDefParamsSetService.getNumberBusCode(bpmProRunInfo.getPro_id(), entityId,
                        busCodeFieldValues[i])
                        + ",";
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        // The array length is at least 1 here, so at least one "," was appended and the trailing
        // one is cut: values "a,b" whose numbered codes are "N1" and "N2" build "N1,N2," and end
        // as "N1,N2".
        busCodeFieldValuesNew = busCodeFieldValues.length > 0 ? busCodeFieldValuesNew.substring(0,
                busCodeFieldValuesNew.length() - 1) : "";
        bpmProRunInfo.setBusEntityFieldValueCode(busCodeFieldValuesNew);
        bpmProRunInfo.setBusEntityTitle(bizEntityTitle);
        bpmProRunInfo.setBusEntityFieldNameCode(busEntityFieldNameCode);
        HashMap<String, Object> processVarMap = new HashMap<String, Object>();
        // An empty map is passed; beforeInvokeHandler merges it after the form-field values, so
        // any keys put into it would override those.
        ProcessInstance processInstance = startFlowById(entityId, currentUserId, bpmProRunInfo, processVarMap, "1");
        return processInstance;
    }

    /**
     * Flat-argument completion: entityId is used as the stored business key, while the businessKey
     * argument is passed on as the key for reading the entity's table field values.
     */
    public void completeTask(String entityId, String currentUserId, String bizEntityTitle, String busEntityFieldNameCode,
            String busEntityFieldValueCode, String currentTaskDefKey, String currentTaskName,
            String currentNeedCompleteTaskDefKey, String pro_id, String pro_defKey, String proInst_id,
            String execution_id, String task_id, String currentThreadLocalUUID, String businessKey, String gateWayTranMode,
            String curProRunState, String BPM_commentType_approve, String BPM_flowCondVar_, String isTran,
            Boolean selectUser, String startUserId, String[] userType, String[] nextProDefId, String[] nextNodeType,
            String[] nextTaskDefKey, String[] nextTaskName, String[] userIds, String[] userNames, String[] groupIds,
            String[] groupNames) {
        ProRunInfo bpmProRunInfo = bpmProRunInfoService.addProRunInfo(currentUserId, currentTaskDefKey, currentTaskName,
                currentNeedCompleteTaskDefKey, pro_id, pro_defKey, proInst_id, execution_id, task_id,
                currentThreadLocalUUID, entityId, gateWayTranMode, curProRunState, BPM_commentType_approve,
                BPM_flowCondVar_, isTran, selectUser, startUserId, userType, nextProDefId, nextNodeType, nextTaskDefKey,
                nextTaskName, userIds, userNames, groupIds, groupNames);
        bpmProRunInfo.setCurrentUserId(currentUserId);
        bpmProRunInfo.setBusinessKey(entityId);
        bpmProRunInfo.setBusEntityFieldValueCode(busEntityFieldValueCode);
        bpmProRunInfo.setBusEntityTitle(bizEntityTitle);
        bpmProRunInfo.setBusEntityFieldNameCode(busEntityFieldNameCode);
        HashMap<String, Object> processVarMap = new HashMap<String, Object>();
        // These entries are merged into the info's variable map in beforeInvokeHandler after the
        // form-field values, so they win on equal keys.
        processVarMap.put(ProRun.BUSINESSKEY.getDescription(), entityId);
        processVarMap.put(ProRun.BUSENTITYTITLE.getDescription(), bizEntityTitle);
        processVarMap.put(ProRun.BUSENTITYFIELDNAMECODE.getDescription(), busEntityFieldNameCode);
        processVarMap.put(ProRun.BUSENTITYFIELDVALUECODE.getDescription(), busEntityFieldValueCode);
        processVarMap.put(ProInfo.PROINSTDESC.getDescription(), bizEntityTitle);
        this.completeTask(businessKey, entityId, pro_id, task_id, currentUserId, bpmProRunInfo, processVarMap);
    }

    /**
     * Builds the variable map sent to the engine, in an order that sets precedence: form-field
     * values first, then the task-user map, then the caller's processVarMap overriding both, and
     * the thread-local UUID last so no earlier entry can replace it.
     */
    private ProRunInfo beforeInvokeHandler(String currentBusinessKey, String entityId, String proDefId, String currentTaskDefKey,
            String curProRunState, ProRunInfo bpmProRunInfo, HashMap<String, Object> processVarMap) {
        Map<String, Object> entityFieldValues = new ListOrderedMap();
        try {
            // Reads the entity's table values for this definition, task and run state, keyed by
            // field name; a SQLException is rethrown unchecked.
            entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, currentTaskDefKey,
                    curProRunState, currentBusinessKey);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        List<FormField> formFields = this.proDefSetService.getFormFields(proDefSetService.getProDefSet(proDefId));
        for (FormField formField : formFields) {
            // Each form field of the definition becomes a variable named after its business field;
            // a field missing from the entity values is stored as null.
            bpmProRunInfo.getProcessVarMap().put(formField.getBusField().getFieldName(), entityFieldValues.get(formField.getBusField().getFieldName()));
        }
        Map<String, String> bpmProInstTaskUserSetMap = this.proTaskUserSetService.saveBpmProInstTaskUserSetMap(bpmProRunInfo);
        // The user-set map is added only when it has entries, so flows without per-task user
        // settings get no such variable.
        if (bpmProInstTaskUserSetMap.size() > 0) {
            bpmProRunInfo.getProcessVarMap().put(ProRun.BPMPROINSTTASKUSERSETMAP.getDescription(), bpmProInstTaskUserSetMap);
        }
        if (processVarMap != null) {
            bpmProRunInfo.getProcessVarMap().putAll(processVarMap);
        }
        bpmProRunInfo.getProcessVarMap().put(ProRun.CURRENTTHREADLOCALUUID.getDescription(), bpmProRunInfo.getCurrentThreadLocalUUID());
        return bpmProRunInfo;
    }

    private void afterInvokeHandler(ProRunInfo bpmProRunInfo) {
        // Runs after every start and completion with the task id, instance id and current user
        // taken from the info.
        this.bpmBusinessService.waitJobManager(bpmProRunInfo.getTask_id(), bpmProRunInfo.getProInst_id(),bpmProRunInfo.getCurrentUserId());

        if (ProRunState.END.name().equals(bpmProRunInfo.getCurProRunState())
                && !ListUtils.EMPTY_LIST.equals(this.bpDefinitionService.getTransByProDefIdActId(bpmProRunInfo.getPro_id(),
                bpmProRunInfo.getCurrentTaskDefKey()))) {
        }
    }

    /**
     * Starts from a prepared ProRunInfo; its business-entity value code must be non-null because
     * it is split without a null check, and the jump mode comes from the info itself.
     */
    public ProcessInstance startFlowById(String entityId, ProRunInfo bpmProRunInfo) {
        bpmProRunInfo = bpmProRunInfoService.addProRunInfo(bpmProRunInfo);
        bpmProRunInfo.setBusinessKey(entityId);

        String[] busCodeFieldValues = bpmProRunInfo.getBusEntityFieldValueCode().split(",");
        String busCodeFieldValuesNew = "";
        for (int i = 0; i < busCodeFieldValues.length; i++) {
            try {
                busCodeFieldValuesNew += bpmProDefParamsSetService.getNumberBusCode(bpmProRunInfo.getPro_id(), entityId,
                        busCodeFieldValues[i])
                        + ",";
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        busCodeFieldValuesNew = busCodeFieldValues.length > 0 ? busCodeFieldValuesNew.substring(0,
                busCodeFieldValuesNew.length() - 1) : "";
        bpmProRunInfo.setBusEntityFieldValueCode(busCodeFieldValuesNew);
        HashMap<String, Object> processVarMap = new HashMap<String, Object>();
        // Uses the current user stored in the info as the start user.
        ProcessInstance processInstance = startFlowById(entityId, bpmProRunInfo.getCurrentUserId(), bpmProRunInfo,
                processVarMap, bpmProRunInfo.getJumpNextTask());
        return processInstance;
    }

    /**
     * Common start path: fills the variable map, works out whether to skip the first task, starts
     * the instance and records it.
     */
    public ProcessInstance startFlowById(String entityId, String currentUserId, ProRunInfo bpmProRunInfo,
            HashMap<String, Object> processVarMap, String jumpNextTask) {
        // entityId serves both as the key for reading entity field values and as the entity id,
        // with run state START.
        bpmProRunInfo = beforeInvokeHandler(entityId, entityId, bpmProRunInfo.getPro_id(), bpmProRunInfo.getCurrentTaskDefKey(),
                ProRunState.START.name(), bpmProRunInfo, processVarMap);
        // The definition info map goes in first, so the fixed keys written below override any
        // entries of the same name.
        bpmProRunInfo.getProcessVarMap().putAll(bpmProRunInfo.getProInfoMap());
        bpmProRunInfo.getProcessVarMap().put(ProRun.PRORUNSTATE.getDescription(), bpmProRunInfo.getCurProRunState());
        bpmProRunInfo.getProcessVarMap().put(ProRun.STARTUSERID.getDescription(), currentUserId);
        bpmProRunInfo.getProcessVarMap().put(ProRun.BUSINESSKEY.getDescription(), entityId);
        bpmProRunInfo.getProcessVarMap().put(ProRun.BUSENTITYTITLE.getDescription(), bpmProRunInfo.getBusEntityTitle());
        List<Group> groups = bpIdentityService.getGroupsByUserId(currentUserId);
        // An empty string is stored when the user has no group list, so the variable is never
        // null.
        bpmProRunInfo.getProcessVarMap().put(ProRun.GROUPSOFSTARTUSER.getDescription(), groups == null ? "" : groups);
        bpmProRunInfo.getProcessVarMap().put(ProInfo.PROINSTDESC.getDescription(), bpmProRunInfo.getBusEntityTitle());
        if (bpmProRunInfo.getBusEntityFieldNameCode() != null && bpmProRunInfo.getBusEntityFieldValueCode() != null) {
            String[] busCodeFieldNames = bpmProRunInfo.getBusEntityFieldNameCode().split(",");
            String[] busCodeFieldValues = bpmProRunInfo.getBusEntityFieldValueCode().split(",");
            for (int i = 0; i < busCodeFieldValues.length; i++) {
                // Each code field gets its own variable named by the code prefix plus the field
                // name: names "no,type" with values "A1,B2" give prefix+"no"="A1" and
                // prefix+"type"="B2".
                bpmProRunInfo.getProcessVarMap().put(ProRun.BUSENTITYCODE.getDescription() + busCodeFieldNames[i], busCodeFieldValues[i]);
            }
            bpmProRunInfo.getProcessVarMap().put(ProRun.BUSENTITYFIELDNAMECODE.getDescription(),
                    bpmProRunInfo.getBusEntityFieldNameCode());
            bpmProRunInfo.getProcessVarMap().put(ProRun.BUSENTITYFIELDVALUECODE.getDescription(),
                    bpmProRunInfo.getBusEntityFieldValueCode());
        }

        // Jump modes: "1" or any unknown value gives false, "2" gives true, and "3" gives true
        // when the current task is the definition's first task or differs from the task that still
        // needs completing.
        boolean jumpNextTaskBoolean = false;
        if ("1".equals(jumpNextTask)) {
            jumpNextTaskBoolean = false;
        }
        if ("2".equals(jumpNextTask)) {
            jumpNextTaskBoolean = true;
        }
        if ("3".equals(jumpNextTask)) {
            // For mode "3", current key "t1" equal to the first task key "t1" skips; current "t2"
            // with need-complete key "t3" also skips; current "t3" with need-complete "t3" does
            // not.
            if (bpmProRunInfo.getCurrentTaskDefKey().equals(
                    bpDefinitionService.getFirstTaskDefKeyByProDefId(bpmProRunInfo.getPro_id()))) {
                jumpNextTaskBoolean = true;
            } else {
                if (!bpmProRunInfo.getCurrentTaskDefKey().equals(bpmProRunInfo.getCurrentNeedCompleteTaskDefKey())) {
                    jumpNextTaskBoolean = true;
                } else {
                    jumpNextTaskBoolean = false;
                }
            }
        }

        ProcessInstance processInstance = bpInstanceService.startByProDefId(currentUserId, bpmProRunInfo.getPro_id(),
                entityId, bpmProRunInfo.getProcessVarMap(), jumpNextTaskBoolean);

        // The instance id is set on the info before addProInst so the new record can be built from
        // it, and again on the returned record before it is saved or updated.
        bpmProRunInfo.setProInst_id(processInstance.getProcessInstanceId());
        ProInst bpmProInst = bpmProInstService.addProInst(bpmProRunInfo);
        if (bpmProInst != null) {
            bpmProInst.setProInstId(processInstance.getProcessInstanceId());
            baseDao.saveOrUpdate(bpmProInst);
        }
        afterInvokeHandler(bpmProRunInfo);

        return processInstance;
    }

    /**
     * Builds the business variables from the info's bizEntityId and bizEntityTitle rather than
     * from separate arguments.
     */
    public void completeTask(ProRunInfo bpmProRunInfo, String currentUserId) {
        HashMap<String, Object> processVarMap = new HashMap<String, Object>();
        processVarMap.put(ProRun.BUSINESSKEY.getDescription(), bpmProRunInfo.getBizEntityId());
        processVarMap.put(ProRun.BUSENTITYTITLE.getDescription(), bpmProRunInfo.getBizEntityTitle());
        processVarMap.put(ProRun.BUSENTITYFIELDNAMECODE.getDescription(), bpmProRunInfo.getBusEntityFieldNameCode());
        processVarMap.put(ProRun.BUSENTITYFIELDVALUECODE.getDescription(),
                bpmProRunInfo.getBusEntityFieldValueCode());
        processVarMap.put(ProInfo.PROINSTDESC.getDescription(), bpmProRunInfo.getBizEntityTitle());
        completeTask(bpmProRunInfo, processVarMap, currentUserId);
    }

    private void completeTask(ProRunInfo bpmProRunInfo, HashMap<String, Object> processVarMap, String currentUserId) {
        // The current user is set before addProRunInfo, and every later step reads keys from the
        // object that call returns.
        bpmProRunInfo.setCurrentUserId(currentUserId);
        bpmProRunInfo = bpmProRunInfoService.addProRunInfo(bpmProRunInfo);
        completeTask(bpmProRunInfo.getCurrentBusinessKey(), bpmProRunInfo.getBizEntityId(), bpmProRunInfo.getPro_id(),
                bpmProRunInfo.getTask_id(), currentUserId, bpmProRunInfo, processVarMap);
    }

    /**
     * Core completion: fills variables, adds the approval comment, renumbers business codes,
     * completes the task normally or toward a chosen target, updates the instance record, and
     * restores transitions when a return-again variable is present.
     */
    public void completeTask(String currentBusinessKey, String entityId, String proDefId, String taskId, String currentUserId,
            ProRunInfo bpmProRunInfo, HashMap<String, Object> processVarMap) {
        bpmProRunInfo = beforeInvokeHandler(currentBusinessKey, entityId, proDefId, bpmProRunInfo.getCurrentTaskDefKey(),
                ProRunState.TASK.name(), bpmProRunInfo, processVarMap);

        ActivityImpl curActivityImpl = bpActivityService.getActivityImpl(proDefId, bpmProRunInfo.getCurrentTaskDefKey());
        List<PvmTransition> backTransList = new ArrayList<PvmTransition>();
        // Copied into a new list so that clearing the activity's own transition list later does
        // not also empty this snapshot.
        backTransList.addAll(curActivityImpl.getOutgoingTransitions());

        // The approval comment is written before completion, and the same approval map is merged
        // into the variables the engine receives.
        bpTaskService.addComment(bpmProRunInfo.getTask_id(), bpmProRunInfo.getProInst_id(), bpmProRunInfo.getTaskApproveMap());
        bpmProRunInfo.getProcessVarMap().putAll(bpmProRunInfo.getTaskApproveMap());
        List<Group> groups = bpIdentityService.getGroupsByUserId(currentUserId);
        bpmProRunInfo.getProcessVarMap().put(ProRun.GROUPSOFSTARTUSER.getDescription(), groups == null ? "" : groups);

        String busCodeFieldValuesNew = "";
        // An empty or null code value leaves busCodeFieldValuesNew as "", which is still written
        // back below.
        if (StringUtil.isNotEmpty(bpmProRunInfo.getBusEntityFieldValueCode())) {
            String[] busCodeFieldValues = bpmProRunInfo.getBusEntityFieldValueCode().split(",");
            if (busCodeFieldValues.length > 0) {
                for (int i = 0; i < busCodeFieldValues.length; i++) {
                    try {
                        busCodeFieldValuesNew += bpmProDefParamsSetService.getNumberBusCode(bpmProRunInfo.getPro_id(), entityId,
                                busCodeFieldValues[i])
                                + ",";
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
                busCodeFieldValuesNew = busCodeFieldValues.length > 0 ? busCodeFieldValuesNew.substring(0,
                        busCodeFieldValuesNew.length() - 1) : "";
            } else {
                try {
                    busCodeFieldValuesNew = bpmProDefParamsSetService.getNumberBusCode(bpmProRunInfo.getPro_id(), entityId,
                            bpmProDefParamsSetService.getInitBusCode(proDefId, bpIdentityService.getUserByUserId(currentUserId).getFirstName()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        bpmProRunInfo.setBusEntityFieldValueCode(busCodeFieldValuesNew);
        bpmProRunInfo.getProcessVarMap().put(ProRun.BUSENTITYFIELDVALUECODE.getDescription(),
                bpmProRunInfo.getBusEntityFieldValueCode());
        String[] users = ArrayUtils.EMPTY_STRING_ARRAY;
        ProTask bpmProTask = null;
        if (StringUtil.isEmpty(entityId)) {
            // RETURNAGAIN and TASKJUMP complete toward the first entry of nextTaskDefKey, which
            // must be present; any other state uses normal completion.
            if (ProRunState.RETURNAGAIN.name().equals(bpmProRunInfo.getCurProRunState())) {
                bpTaskService.completeWithDest(taskId, bpmProRunInfo.getProcessVarMap(),
                        bpmProRunInfo.getNextTaskDefKey()[0]);
            } else if (ProRunState.TASKJUMP.name().equals(bpmProRunInfo.getCurProRunState())) {
                bpTaskService.completeWithDest(taskId, bpmProRunInfo.getProcessVarMap(),
                        bpmProRunInfo.getNextTaskDefKey()[0]);
            } else {
                bpTaskService.completeTask(bpmProRunInfo.getTask_id(), bpmProRunInfo.getProcessVarMap());
            }
        } else {
            if (ProRunState.RETURNAGAIN.name().equals(bpmProRunInfo.getCurProRunState())) {
                bpTaskService.completeWithDest(taskId, bpmProRunInfo.getProcessVarMap(),
                        bpmProRunInfo.getNextTaskDefKey()[0]);
            } else if (ProRunState.TASKJUMP.name().equals(bpmProRunInfo.getCurProRunState())) {
                bpTaskService.completeWithDest(taskId, bpmProRunInfo.getProcessVarMap(),
                        bpmProRunInfo.getNextTaskDefKey()[0]);
            } else {
                bpTaskService.completeTask(bpmProRunInfo.getTask_id(), bpmProRunInfo.getProcessVarMap());
            }
        }
        // Runs after completion so the instance record reflects the state the task left.
        bpmProInstService.updateProInst(entityId, bpmProRunInfo);

        // A return-again target variable on the instance after completion triggers the cleanup
        // below, which removes it so later completions skip this branch.
        HistoricVariableInstanceEntity returnAgainDestTaskDefKey = bpInstanceService.getHisProInstVar(
                bpmProRunInfo.getProInst_id(), ProRun.RETURNAGAINDESTTASKDEFKEY.getDescription());
        if (returnAgainDestTaskDefKey != null) {
            ActivityImpl activityImpl = bpActivityService
                    .getActivityImpl(proDefId, bpmProRunInfo.getCurrentTaskDefKey());
            // The current activity's outgoing transitions are replaced with the snapshot taken
            // before completion.
            activityImpl.getOutgoingTransitions().clear();
            activityImpl.getOutgoingTransitions().addAll(backTransList);
            bpInstanceService.removeProInstVar(bpmProRunInfo.getProInst_id(),
                    ProRun.RETURNAGAINDESTTASKDEFKEY.getDescription());

            List<HistoricTaskInstance> historicTaskInstanceList = bpTaskService.getHisTaskInstsByProInstId(bpmProRunInfo
                    .getProInst_id());
            HistoricTaskInstance historicTaskInstance = null;
            // Takes the first historic task, in the order the service returns them, whose
            // definition key differs from the current one; if none matches, null is passed on.
            for (HistoricTaskInstance hisInstance : historicTaskInstanceList) {
                if (!bpmProRunInfo.getCurrentTaskDefKey().equals(hisInstance.getTaskDefinitionKey())) {
                    historicTaskInstance = hisInstance;
                    break;
                }
            }
            bpTaskService.rejecttoPreTaskSetAssignee(historicTaskInstance);

            // The run state is reset to TASK before afterInvokeHandler, so its END check does not
            // see the return-again state.
            bpmProRunInfo.setCurProRunState(ProRunState.TASK.name());
        }
        afterInvokeHandler(bpmProRunInfo);
    }
}
