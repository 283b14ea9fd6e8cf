/*
 * Starts process instances and completes tasks for a mobile REST layer. Each public method fills a
 * fresh ProRunInfo from the process-definition settings, the instance's history variables and the
 * caller's arguments. It then hands that ProRunInfo to BPMService (startFlowById or completeTask)
 * and returns a JSONObject with the resulting ids and task keys. complete also writes opinion,
 * selection, current-user and current-date form fields into the business entity row when the
 * current task grants the assignee edit access. complete reads variables and, for the first task,
 * the thread-local UUID stored with the instance, so it works on instances created through
 * startWorkFlow.
 */
package bap.plugins.bpm.rest.mobile.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPMService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.AuthorityParams;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.ProInstService;
import bap.plugins.bpm.util.workflow.Base64;
import bap.util.StringUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Singleton Spring bean whose fields are only injected collaborators, so concurrent calls share no
 * per-request state.
 */
@Service
public class WFProRunRESTService  extends BaseService {

	@Autowired
	private BPMService bpmService;

	@Autowired
	private BPInstanceService bpInstanceService;

	@Autowired
	private BPTaskService bpTaskService;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Autowired
	private ProInstService bpmProInstService;

	@Autowired
	private BPIdentityService bpIdentityService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private ProDefSetAuthService proDefSetAuthService;

	/**
	 * Starts an instance of proDefID for userID and reports its first task. proDefID must resolve
	 * to a ProDefSet and to a definition that has a first task; flowVars, when non-null, must be
	 * JSON object text.
	 */
	@Transactional
	public JSONObject startWorkFlow(String proDefID, String userID, String busEntityTitle, String busEntityFieldValueCode, String businessKey, String flowVars) {
		ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
		// Only the first serial-number field is used, and only for its business field name; with
		// no such field the name code is the empty string.
		List<FormField> formFieldsBusCode = proDefSetService.getFormFields(proDefSet, CtrlType.SN);

		JSONObject jsonObject = new JSONObject();

		ProRunInfo bpmProRunInfo = new ProRunInfo();

		bpmProRunInfo.setPro_id(proDefID);
		bpmProRunInfo.setStartUserId(userID);
		bpmProRunInfo.setBusEntityFieldNameCode(formFieldsBusCode.isEmpty() ? "" : formFieldsBusCode.get(0).getBusField().getFieldName());
		bpmProRunInfo.setBusEntityFieldValueCode(busEntityFieldValueCode);
		bpmProRunInfo.setBusEntityTitle(busEntityTitle);
		bpmProRunInfo.setBusinessKey(businessKey);
		bpmProRunInfo.setCurrentThreadLocalUUID(StringUtils.remove(UUID.randomUUID().toString(), '-'));

		// The business entity id, title and current key all mirror the caller's businessKey and
		// busEntityTitle at start time.
		bpmProRunInfo.setJumpNextTask("1");
		bpmProRunInfo.setBizEntityId(bpmProRunInfo.getBusinessKey());
		bpmProRunInfo.setBizEntityTitle(bpmProRunInfo.getBusEntityTitle());
		bpmProRunInfo.setCurProRunState(ProRunState.START.name());
		bpmProRunInfo.setCurrentBusinessKey(bpmProRunInfo.getBusinessKey());
		// At start the current task and the task that must be completed are the same: the
		// definition's first task.
		String currentTaskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(bpmProRunInfo.getPro_id());
		String currentTaskName = bpTaskService.getTaskNameByProDefIdTaskDefKey(bpmProRunInfo.getPro_id(),currentTaskDefKey);
		String currentNeedCompleteTaskDefKey = currentTaskDefKey;
    	ProGateWaySet proGateWaySet =  proDefSetService.getProGateWaySetByTaskDefKey(proDefID, currentTaskDefKey);
		// Stays empty when no gateway setting exists for the first task, and is returned as the
		// empty string.
		String gateWayTranMode = "";
    	if(proGateWaySet != null) {
			gateWayTranMode = proGateWaySet.getGateWayTranMode().name();
		}
		bpmProRunInfo.setCurrentNeedCompleteTaskDefKey(currentNeedCompleteTaskDefKey);
		bpmProRunInfo.setCurrentTaskDefKey(currentTaskDefKey);
		bpmProRunInfo.setCurrentTaskName(currentTaskName);
		bpmProRunInfo.setGateWayTranMode(gateWayTranMode);
		bpmProRunInfo.setPro_defKey(bpDefinitionService.getProDefByProDefId(bpmProRunInfo.getPro_id()).getKey());
		// Set to "0" here, while complete sets it to "1" before completing a task.
		bpmProRunInfo.setStartBpmRun("0");
		// Hyphens are removed, leaving 32 hex characters; this is the value carried into
		// startFlowById.
		bpmProRunInfo.setCurrentThreadLocalUUID(StringUtils.remove(UUID.randomUUID().toString(), '-'));
		bpmProRunInfo.setCurrentUserId(userID);
		if(flowVars!=null){
			// Each top-level JSON entry becomes a process variable, and it replaces any variable
			// with the same name; malformed text throws a JSONException.
			bpmProRunInfo.getProcessVarMap().putAll(new JSONObject(flowVars).toMap());
		}
		ProcessInstance proInst = bpmService.startFlowById(bpmProRunInfo.getBusinessKey(), bpmProRunInfo);

    	
		// The new instance's current task; its id is returned as task_id.
		Task task = bpTaskService.getTaskByProInst(proInst);

		// The value code is read back from the instance history instead of echoing the argument,
		// so the caller gets what the engine stored; a missing variable or null text gives "".
		HistoricVariableInstanceEntity busEntityFieldValueCodeNew = bpInstanceService.getHisProInstVar(proInst.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
		String fieldValueCode = busEntityFieldValueCodeNew == null ? "" : (busEntityFieldValueCodeNew.getTextValue() == null? "" : busEntityFieldValueCodeNew.getTextValue());

		jsonObject.put("task_id", task.getId());
		jsonObject.put("businessKey", proInst.getBusinessKey());
		jsonObject.put("busEntityFieldValueCode", fieldValueCode);
		jsonObject.put("proInstId", proInst.getProcessInstanceId());
		// Read after startFlowById, so it reflects whatever the start call left in the run info.
		// "0" yields jump "0"; any other value, including null, yields jump "1".
		if ("0".equals(bpmProRunInfo.getSaveData())) {
			bpmProRunInfo.setSaveData("1");
			jsonObject.put("jump", "0");
		} else {
			jsonObject.put("jump", "1");
		}
		jsonObject.put("currentNeedCompleteTaskDefKey", currentNeedCompleteTaskDefKey);
		jsonObject.put("currentTaskDefKey", currentTaskDefKey);
		jsonObject.put("currentTaskName", currentTaskName);
		jsonObject.put("gateWayTranMode", gateWayTranMode);
		return jsonObject;
	}
	/**
	 * Completes taskID as userID and routes it to the target encoded in nextTaskDefID, assigning
	 * the users in userList. buttonID can switch the run state to a jump or a return-again, and
	 * opinion feeds the editable opinion-type form fields.
	 */
	@Transactional
	public JSONObject complete(String userID, String taskID, String buttonID, String nextTaskDefID, String userList, String flowVars, String opinion) throws SQLException {
		// 当前任务
		Task task = bpTaskService.getTask(taskID);

		// 当前流程
		ProcessInstance proInst = bpInstanceService.getProInstByProInstId(task.getProcessInstanceId());
		// Field values of the business row for the current task, keyed by field name; used below
		// to find the title.
		Map<String, Object> entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(task.getProcessDefinitionId(), task.getTaskDefinitionKey(),
				ProRunState.TASK.name(), proInst.getBusinessKey());


		ProDefSet proDefSet = proDefSetService.getProDefSet(task.getProcessDefinitionId());
		List<FormField> formFieldsBusCode = proDefSetService.getFormFields(proDefSet, CtrlType.TITLE);
		
		// Later checks override earlier ones. For example, a non-empty taskID on a task that leads
		// straight to an end event, sent with JumpSend, ends as TASKJUMP rather than END.
		String  curProRunState = ProRunState.START.name();
		if(StringUtil.isNotEmpty(taskID)) {
			curProRunState = ProRunState.TASK.name();
		}
		if(bpDefinitionService.isEndEventAfterNodeTask(task.getProcessDefinitionId(), task.getTaskDefinitionKey())) {
			curProRunState = ProRunState.END.name();
		}
		if(ProBaseOpera.JumpSend.name().equals(buttonID)) {
			curProRunState = ProRunState.TASKJUMP.name();
		}
		if(ProBaseOpera.ReturnAgainHandle.name().equals(buttonID)) {
			curProRunState = ProRunState.RETURNAGAIN.name();
		}
		JSONObject jsonObject = new JSONObject();
		
		ProRunInfo bpmProRunInfo = new ProRunInfo();
		
		bpmProRunInfo.setPro_id(task.getProcessDefinitionId());
		bpmProRunInfo.setProInst_id(task.getProcessInstanceId());
		bpmProRunInfo.setExecution_id(task.getExecutionId());
		bpmProRunInfo.setTask_id(taskID);
		
		bpmProRunInfo.setCurrentUserId(userID);
		int init = 0;
		bpmProRunInfo.setCurProRunState(curProRunState);
		
		// Name and value codes come from history variables; a missing variable or null text gives
		// "".
		HistoricVariableInstanceEntity textValue = bpInstanceService.getHisProInstVar(task.getProcessInstanceId(), ProRun.BUSENTITYFIELDNAMECODE.getDescription());
        bpmProRunInfo.setBusEntityFieldNameCode( textValue == null ? "" : (textValue.getTextValue() == null? "" : textValue.getTextValue()));
        textValue = bpInstanceService.getHisProInstVar(task.getProcessInstanceId(), ProRun.BUSENTITYFIELDVALUECODE.getDescription());
        bpmProRunInfo.setBusEntityFieldValueCode(textValue == null ? "" : (textValue.getTextValue() == null? "" : textValue.getTextValue()));
        String title = "";
        // The title comes from the entity row's first TITLE field. If it is empty, the history
        // variable BUSENTITYTITLE is tried, then PROINSTDESC; with neither present the title is
        // "".
        if(!formFieldsBusCode.isEmpty()) {
        	Object obj=entityFieldValues.get(formFieldsBusCode.get(0).getBusField().getFieldName());
            if(obj!=null) {
            	   title = String.valueOf(obj);
            }
        }
        
        if(StringUtil.isEmpty(title)) {
        	 textValue = bpInstanceService.getHisProInstVar(task.getProcessInstanceId(), ProRun.BUSENTITYTITLE.getDescription());
        	 if(textValue == null) {
        		 textValue = bpInstanceService.getHisProInstVar(task.getProcessInstanceId(), ProInfo.PROINSTDESC.getDescription());
        	 }
        	 title = textValue == null ? "" : textValue.getTextValue();
        }
        
        bpmProRunInfo.setBizEntityTitle(title);
        bpmProRunInfo.setBusEntityTitle(title);
        // The business key is taken from the running instance, not from the caller.
        bpmProRunInfo.setBusinessKey(bpInstanceService.getProInstByProInstId(task.getProcessInstanceId()).getBusinessKey());
        
		// 解码后依次为: 流程定义ID, 节点类型, 任务定义Key, 流转条件变量
		String[] fromBase64 = Base64.getFromBase64(nextTaskDefID).split(",");
		// The decoded text needs at least four comma-separated parts, or indexing throws. For
		// example, "pd,userTask,next, approved" gives the condition variable "approved" after
		// trimming.
		bpmProRunInfo.setBPM_flowCondVar_(fromBase64[3].trim());

		String currentThreadLocalUUID = null;
		// The first task reuses the UUID saved with the instance when it was started; any later
		// task gets a new one.
		if (task.getTaskDefinitionKey().equals(bpDefinitionService.getFirstTaskDefKeyByProDefId(task.getProcessDefinitionId()))) {
			currentThreadLocalUUID = bpmProInstService.getProInstByProInstId(task.getProcessInstanceId()).getCurrentThreadLocalUUID();
		} else {
			currentThreadLocalUUID = StringUtils.remove(UUID.randomUUID().toString(), '-');
		}
		bpmProRunInfo.setCurrentThreadLocalUUID(currentThreadLocalUUID);
		
		// The target's task setting; when none exists, the user type falls back to INIT and the
		// name to the end label.
		ProTaskSet bpmTaskSet = proDefSetService.getProTaskSet(fromBase64[0], fromBase64[2]);
		bpmProRunInfo.setUserType(new String[] { bpmTaskSet == null ? TaskUserType.INIT.name() : bpmTaskSet.getTaskUserType().name() });
		bpmProRunInfo.setNextTaskDefKey(new String[] { fromBase64[2] });
		bpmProRunInfo.setNextTaskName(new String[] { bpmTaskSet == null ? "结束" : bpmTaskSet.getTaskName() });
		bpmProRunInfo.setNextProDefId(new String[] { fromBase64[0] });
		bpmProRunInfo.setNextNodeType(new String[] { fromBase64[1] });
		bpmProRunInfo.setBPM_commentType_approve(opinion);
		
		// String.split keeps empty middle entries but drops trailing ones. So "a,,b" gives three
		// user ids but only two names, because names skip empty ids.
		bpmProRunInfo.setUserIds(userList.split(","));
	    String[] userNames = new String[0];
	    for (String userId : userList.split(",")) {
	      if (!StringUtil.isEmpty(userId)) {
	        // ArrayUtils.add returns a new array each time, so the result must be reassigned.
	        userNames = ArrayUtils.add(userNames, bpIdentityService.getUserByUserId(userId).getFirstName());
	      }
	    }
	    bpmProRunInfo.setUserNames(userNames);
		// Assignment is by user only; both group arrays are always empty.
		bpmProRunInfo.setGroupIds(new String[0]);
		bpmProRunInfo.setGroupNames(new String[0]);

		// Only START, which occurs when taskID is empty, skips completion; the returned object
		// then has no proInstId.
		if (ProRunState.TASK.name().equals(bpmProRunInfo.getCurProRunState()) || 
				ProRunState.END.name().equals(bpmProRunInfo.getCurProRunState())  ||
				ProRunState.TASKJUMP.name().equals(bpmProRunInfo.getCurProRunState()) ||
				ProRunState.RETURNAGAIN.name().equals(bpmProRunInfo.getCurProRunState())) {
			bpmProRunInfo.setBizEntityId(bpmProRunInfo.getBusinessKey());
			bpmProRunInfo.setBusEntityTitle(bpmProRunInfo.getBizEntityTitle());
			bpmProRunInfo.setCurrentBusinessKey(bpmProRunInfo.getBusinessKey());
			bpmProRunInfo.setJumpNextTask("1");
			// Both current keys name the task being completed; the target is carried separately in
			// the next-task arrays.
			bpmProRunInfo.setPro_defKey(bpDefinitionService.getProDefByProDefId(bpmProRunInfo.getPro_id()).getKey());
			bpmProRunInfo.setSaveData("1");
			bpmProRunInfo.setStartBpmRun("1");
			bpmProRunInfo.setCurrentTaskDefKey(task.getTaskDefinitionKey());
			bpmProRunInfo.setCurrentNeedCompleteTaskDefKey(task.getTaskDefinitionKey());
			bpmProRunInfo.setCurrentTaskName(task.getName());
			
			if (flowVars != null)
			{
				// Caller variables are merged last, so they overwrite same-named entries already
				// in the map.
				bpmProRunInfo.getProcessVarMap().putAll(new JSONObject(flowVars).toMap());
			}
			// Completion runs before the form writes below, inside the same transaction.
			bpmService.completeTask(bpmProRunInfo, userID);
			jsonObject.put("proInstId", bpmProRunInfo.getProInst_id());
		}
			//以下逻辑处理是否对意见或选项部件赋值
			List<FormField> formFieldsOpinionRadiosCheck = proDefSetService.getFormFields(proDefSet, CtrlType.OPTION,
					CtrlType.RADIOSCHECK, CtrlType.CURUSER, CtrlType.CURDATE);

			// With a null opinion nothing is written, not even the current-user or current-date
			// fields.
			if (opinion != null) {
				for (FormField formField : formFieldsOpinionRadiosCheck) {
					
					// The same setting for the current task is fetched on every iteration; it
					// supplies the id for the access lookup.
					ProTaskSet proTaskSet = proDefSetService.getProTaskSet(task.getProcessDefinitionId(),
							task.getTaskDefinitionKey());
					// The access mark is computed for the assignee identity on this field; only
					// the edit mark allows a write.
					String widgetRightMark = proDefSetAuthService.getWidgetRightMark(task.getProcessDefinitionId(), UserIdentity.ASSIGNEE.getOrdinal(),
							"field", formField.getId(), task.getProcessDefinitionId(), "field",
							String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
					
					// Both opinion controls and radio/checkbox controls receive the raw opinion
					// text.
					if( AuthorityParams.BPM_accessType_edit.getDescription().equals(widgetRightMark) && CtrlType.OPTION.equals(formField.getCtrlType())) {
						BPSingleton.getBPMFormBusService().setEntityTableFieldValue(task.getProcessDefinitionId(),
							task.getTaskDefinitionKey(), curProRunState, bpmProRunInfo.getBusinessKey()
								, formField.getBusField().getFieldName(), opinion);
					}
					if( AuthorityParams.BPM_accessType_edit.getDescription().equals(widgetRightMark) && CtrlType.RADIOSCHECK.equals(formField.getCtrlType())) {
						BPSingleton.getBPMFormBusService().setEntityTableFieldValue(task.getProcessDefinitionId(),
							task.getTaskDefinitionKey(), curProRunState, bpmProRunInfo.getBusinessKey()
								, formField.getBusField().getFieldName(), opinion);
					}

					if( AuthorityParams.BPM_accessType_edit.getDescription().equals(widgetRightMark) && CtrlType.CURUSER.equals(formField.getCtrlType())) {
						// Stores userID's first name, not the id.
						BPSingleton.getBPMFormBusService().setEntityTableFieldValue(task.getProcessDefinitionId(),
							task.getTaskDefinitionKey(), curProRunState, bpmProRunInfo.getBusinessKey()
								, formField.getBusField().getFieldName(), bpIdentityService.getUserByUserId(userID).getFirstName());
					}

					if( AuthorityParams.BPM_accessType_edit.getDescription().equals(widgetRightMark) && CtrlType.CURDATE.equals(formField.getCtrlType())) {
						// Stores the server's local time as text in 24-hour form with seconds.
						BPSingleton.getBPMFormBusService().setEntityTableFieldValue(task.getProcessDefinitionId(),
							task.getTaskDefinitionKey(), curProRunState, bpmProRunInfo.getBusinessKey()
								, formField.getBusField().getFieldName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
					}
				}
			}

		// Holds proInstId only when completion ran; otherwise the object is empty.
		return jsonObject;
	}
}
