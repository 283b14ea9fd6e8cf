/*
 * Spring MVC controller under /rest/workflow/nodeUser that tells mobile clients which task comes
 * next and which users may handle it. The showNextTask, showNextTaskAssign and taskUserList
 * endpoints pass their parameters to WFProRunRESTNodeUserService and return its JSONObject as
 * text. The dynamic user-group endpoint calls ProRunNodeUserService with the web application's
 * context path and returns that service's string unchanged. Each handler answers 200 on success;
 * any exception is recorded through LoggerBox and answered with 500 and a JSON body of statusCode
 * and errorMessage.
 */
package bap.plugins.bpm.rest.mobile.handle;

import bap.core.config.util.web.CurrentInfo;
import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prorun.service.ProRunNodeUserService;
import bap.plugins.bpm.rest.mobile.service.WFProRunRESTNodeUserService;

import javax.servlet.http.HttpServletResponse;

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
@RequestMapping(value = "/rest/workflow/nodeUser")
public class WFProRunRESTNodeUserController extends BaseController {

	/**
	 * proRunNodeUserService is used only by the dynamic user-group lookup;
	 * wfProRunRESTNodeUserService serves the other three endpoints.
	 */
	@Autowired
	private ProRunNodeUserService proRunNodeUserService;
	@Autowired
	private WFProRunRESTNodeUserService wfProRunRESTNodeUserService;
		
	/**
	 * 获得下一任务信息
	 * 
	 * @param proDefId 流程定义id
	 * @param taskId 任务id
	 * @param businessKey 业务实体ID号
	 * @param userID 用户id
	 * @param buttonID 按钮id
	 */
	@RequestMapping(value = "showNextTask", method = RequestMethod.POST)
	public ResponseEntity<String> showNextTask(
			@RequestParam(value = "proDefId", required = false) String proDefId,
			@RequestParam(value = "taskId", required = false) String taskId,
			@RequestParam(value = "businessKey", required = false) String businessKey,
			@RequestParam(value = "userID", required = false) String userID,
			@RequestParam(value = "buttonID", required = false) String buttonID)
			throws JSONException {
		try {
			// The five optional form values go straight to the service, so nulls reach it whenever
			// a client leaves one out.
			JSONObject jsonObject = wfProRunRESTNodeUserService.showNextTask(proDefId, taskId, businessKey, userID, buttonID);
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获得指定ID的用户信息数据
	 * 
	 * @param userId 用户id
	 * @param staffNum 用户编号
	 * @param ids 当前审核人id
	 * @param names 当前审核人名称
	 * @param bpmTaskSetId 任务设置id
	 * @param dynamicUserIds 动态用户id
	 * @param dynamicGroupIds 动态用户组id
	 */
	@RequestMapping(value = "select_dynamicStaffFromUserGroup_main/{userId}/{staffNum}/{ids}/{names}/{bpmTaskSetId}/{dynamicUserIds}/{dynamicGroupIds}", method = RequestMethod.GET)
	public ResponseEntity<String> select_dynamicStaffFromUserGroup_main(
			@PathVariable("userId") String userId, @PathVariable("staffNum") String staffNum,
			@PathVariable("ids") String ids, @PathVariable("names") String names,
			@PathVariable("bpmTaskSetId") String bpmTaskSetId,
			@PathVariable("dynamicUserIds") String dynamicUserIds,
			@PathVariable("dynamicGroupIds") String dynamicGroupIds) {
		try {
			// bp holds the servlet context path taken from the current session, and it is passed
			// on as the first argument to the service.
			String bp = CurrentInfo.getSession().getServletContext().getContextPath(); 
			// Of the path values, only userId, bpmTaskSetId, dynamicUserIds and dynamicGroupIds
			// are forwarded, and the fourth argument is fixed to null.
			String json = proRunNodeUserService.showDynamicUserGroup(bp,userId, bpmTaskSetId, null, dynamicUserIds, dynamicGroupIds);
			// The service's string is returned verbatim with 200, with no parsing or wrapping
			// here.
			return new ResponseEntity<String>(json,HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获得指定ID的用户信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获得下一任务的审核人分配信息
	 * 
	 * @param nextProDefId 下一流程定义ID
	 * @param nextNodeType 下一节点类型
	 * @param proInst_id 流程实例ID
	 * @param execution_id 执行ID
	 * @param nextTaskDefKey 下一任务定义Key
	 * @param startUserID 启动用户ID
	 * @param userID 用户ID
	 */
	@RequestMapping(value = "showNextTaskAssign",method = RequestMethod.POST)
	public ResponseEntity<String> showNextTaskAssign(
			@RequestParam(value = "nextProDefId", required = false) String nextProDefId,
			@RequestParam(value = "nextNodeType", required = false) String nextNodeType,
			@RequestParam(value = "proInst_id", required = false) String proInst_id,
			@RequestParam(value = "execution_id", required = false) String execution_id,
			@RequestParam(value = "nextTaskDefKey", required = false) String nextTaskDefKey,
			@RequestParam(value = "startUserID", required = false) String startUserID,
			@RequestParam(value = "userID", required = false) String userID) {
		try {
			// The seven optional parameters are forwarded in their declared order; because none is
			// required, a missing one arrives as null.
			JSONObject jsonObject = wfProRunRESTNodeUserService.showNextTaskAssign(nextProDefId, nextNodeType, proInst_id,execution_id, nextTaskDefKey, startUserID, userID);
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.OK);
		} catch (Exception e) {
				LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错", e);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
				return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获得任务审核人列表
	 * 
	 * @param userID 用户id
	 * @param taskID 任务id
	 * @param taskDefID 任务定义id
	 */
	@RequestMapping(value = "taskUserList/{userID}/{taskID}/{taskDefID}", method = RequestMethod.GET)
	public ResponseEntity<String> taskUserList(@PathVariable("userID") String userID, @PathVariable("taskID") String taskID,
		@PathVariable(value = "taskDefID") String taskDefID, HttpServletResponse response) {
		// The header is set before the try block, so the error response carries it too.
		response.setHeader("Access-Control-Allow-Origin", "*");
		try {
			// The operation name is always SubmitProRun, so this list is the one for submitting
			// the process and never for another operation.
			JSONObject jsonObject = wfProRunRESTNodeUserService.getTaskUserList(userID, taskID, taskDefID, ProBaseOpera.SubmitProRun.name());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.OK);
		} catch (Exception e) {
			// Failures here are recorded under the same message as showNextTask, so the logged
			// stack trace is what tells the two endpoints apart.
			LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			return new ResponseEntity<String>(jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
}
