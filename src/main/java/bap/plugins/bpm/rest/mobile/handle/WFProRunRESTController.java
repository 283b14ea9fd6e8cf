/*
 * Spring MVC controller under /rest/workflow/main that lets mobile clients start a workflow, read
 * a process instance's current task, complete tasks and delete process history by business key.
 * Starting and the parameter-based completion are handed to WFProRunRESTService, while task
 * lookup, form-based completion and deletion call the BPM services directly. Every endpoint
 * catches any exception, records it through LoggerBox and answers 500 with a JSON body of
 * statusCode and errorMessage. Success returns JSON text with 200, except deletion, which returns
 * an empty body with 204.
 */
package bap.plugins.bpm.rest.mobile.handle;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPMService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.rest.mobile.service.WFProRunRESTService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/rest/workflow/main")
public class WFProRunRESTController extends BaseController {

	/**
	 * Injected services; bpmService and bpDefinitionService are used only by completeTask, and
	 * bpTaskService only by task.
	 */
	@Autowired
	private BPMService bpmService;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPDefinitionService bpDefinitionService;
	@Autowired
	private WFProRunRESTService wfProRunRESTService;

	
	/**
	 * 启动流程实例，并返回jsonObject格式的流转对象
	 * 
	 * @param proDefID 流程定义id
	 * @param userID 用户id
	 * @param busEntityTitle 业务实体名称
	 * @param busEntityFieldValueCode 编码
	 * @param businessKey 业务实体ID号
	 */
	@RequestMapping(value = "startWorkFlow", method = RequestMethod.POST)
	public ResponseEntity<String> startWorkFlow(
			@RequestParam(value = "proDefID", required = false) String proDefID,
			@RequestParam(value = "userID", required = false) String userID,
			@RequestParam(value = "busEntityTitle", required = false) String busEntityTitle,
			@RequestParam(value = "busEntityFieldValueCode", required = false) String busEntityFieldValueCode,
			@RequestParam(value = "businessKey", required = false) String businessKey)
			throws JSONException {
		try {
			// The map is never filled, so the service always receives the text of an empty
			// HashMap, "{}", as its variables argument.
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject jsonObject= wfProRunRESTService.startWorkFlow(proDefID, userID, busEntityTitle,	busEntityFieldValueCode, businessKey, map.toString());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加用户信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			// org.json drops a key whose value is null, so an exception without a message yields a
			// body holding only statusCode.
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获得指定任务的信息数据
	 * 
	 * @param proInstId 流程实例id
	 * @param jump 是否跳转任务
	 */
	@RequestMapping(value = "task/{proInstId}/{jump}", method = RequestMethod.GET)
	public ResponseEntity<String> task(@PathVariable("proInstId") String proInstId, @PathVariable("jump") String jump) {
		try {
			JSONObject jsonObject = new JSONObject();
			// Only jump "0" fills the object; any other value still answers 200, with an empty
			// JSON object "{}".
			if ("0".equals(jump)) { // 没有跳转，直接获得指定流程实例id的任务
				// If no instance or no task is found, the dereferences below throw, and the catch
				// turns that into a 500 response.
				ProcessInstance proInst = bpInstanceService.getProInstByProInstId(proInstId);
				Task task = bpTaskService.getTaskByProInst(proInst);
				// The business entity code is read from the instance's history variables, under
				// the name given by the ProRun.BUSENTITYFIELDVALUECODE description.
				HistoricVariableInstanceEntity busEntityFieldValueCodeNew = bpInstanceService.getHisProInstVar(proInst.getProcessInstanceId(),
								ProRun.BUSENTITYFIELDVALUECODE.getDescription());
				// Both a missing variable and a variable with a null text value become "", so the
				// key is always present in the response.
				String fieldValueCode = busEntityFieldValueCodeNew == null ? "":busEntityFieldValueCodeNew.getTextValue() == null ? "" : busEntityFieldValueCodeNew.getTextValue();
				jsonObject.put("task_id", task.getId());
				jsonObject.put("businessKey", proInst.getBusinessKey());
				jsonObject.put("busEntityFieldValueCode", fieldValueCode);
			}
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获得指定任务信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 完成任务
	 * 
	 * @param bpmProRunInfo 流程实例信息对象
	 * @return json对象
	 */
	@RequestMapping(value = "completeTask", method = RequestMethod.POST)
	public ResponseEntity<String> completeTask(ProRunInfo bpmProRunInfo) throws JSONException {
		// Spring binds bpmProRunInfo from request parameters by matching them to its properties,
		// because the parameter has no annotation.
		try {
			JSONObject jsonObject = new JSONObject();
			// Only the TASK, END, TASKJUMP and RETURNAGAIN states reach the engine; any other
			// state, including null, returns 200 with "{}" and changes nothing.
			if(ProRunState.TASK.name().equals(bpmProRunInfo.getCurProRunState()) || ProRunState.END.name().equals(bpmProRunInfo.getCurProRunState()) || 
					ProRunState.TASKJUMP.name().equals(bpmProRunInfo.getCurProRunState()) || ProRunState.RETURNAGAIN.name().equals(bpmProRunInfo.getCurProRunState())){
				// The business key is copied into both the entity-id and current-key fields, and
				// the title into the entity-title field, before the engine sees the object.
				bpmProRunInfo.setBizEntityId(bpmProRunInfo.getBusinessKey());
				bpmProRunInfo.setBizEntityTitle(bpmProRunInfo.getBusEntityTitle());
				bpmProRunInfo.setCurrentBusinessKey(bpmProRunInfo.getBusinessKey());
				bpmProRunInfo.setJumpNextTask("1");
				// Resolves the definition key from pro_id before completion; an unknown pro_id
				// makes this dereference throw, which becomes a 500.
				bpmProRunInfo.setPro_defKey(bpDefinitionService.getProDefByProDefId(bpmProRunInfo.getPro_id()).getKey());
				bpmProRunInfo.setSaveData("1");
				bpmProRunInfo.setStartBpmRun("1");
				bpmService.completeTask(bpmProRunInfo, bpmProRunInfo.getCurrentUserId());
				// proInst_id is read from the same object after completeTask, so it carries any
				// value the call left there.
				jsonObject.put("proInstId", bpmProRunInfo.getProInst_id());
			}
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("完成任务信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 完成任务
	 * 
	 * @param userID 用户id
	 * @param taskID 任务id
	 * @param buttonID 按钮id
	 * @param nextTaskDefID 下一任务定义id
	 * @param userList 下一任务审核人
	 * @param flowVars 流程变量
	 * @param opinion 审核意见
	 * @return json对象
	 */
	@RequestMapping(value = "complete",method = RequestMethod.POST)
	public ResponseEntity<String> complete(
			@RequestParam(value = "userID", required = false) String userID,
			@RequestParam(value = "taskID", required = false) String taskID,
			@RequestParam(value = "buttonID", required = false) String buttonID,
			@RequestParam(value = "nextTaskDefID",required = false) String nextTaskDefID,
			@RequestParam(value = "userList", required = false) String userList,
			@RequestParam(value = "flowVars", required = false) String flowVars,
			@RequestParam(value = "opinion", required = false) String opinion,
			HttpServletResponse response) throws JSONException {
		// The header is set before the try block, so it is present on error responses as well as
		// on success.
		response.setHeader("Access-Control-Allow-Origin", "*");
		try{
			// All seven request values are passed through unchanged, and any of them may be null
			// because none is required.
			JSONObject jsonObject=wfProRunRESTService.complete(userID, taskID, buttonID, nextTaskDefID, userList, flowVars, opinion);
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.OK);
		}catch(Exception e){
			LoggerBox.EXCEPTION_LOGGER.record("完成任务信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	
	/**
	 * 删除指定业务实体的流程实例
	 * 
	 * @param businessKey 业务实体ID号
	 * @param response 返回响应
	 * @return json对象
	 */
	@RequestMapping(value = "delProInst/{businessKey}", method = RequestMethod.DELETE)
	public ResponseEntity<String> delProInst(@PathVariable("businessKey") String businessKey, HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		try {
			// Deletes the historic process instance data recorded for this business key.
			bpInstanceService.deleteHisProInstByBusinessKey(businessKey);
			// Success returns 204 with an empty body, so clients must not expect JSON on this
			// path.
			return new ResponseEntity<String>("",HttpStatus.NO_CONTENT);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除流程出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
}
