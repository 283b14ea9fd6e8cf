/*
 * Serves paged workflow lists as JSON over POST to cross-origin clients: process templates,
 * instances a user started, a user's waiting, handled and finished tasks, all running instances,
 * one instance's task trail, and the data to draw its diagram. Each list endpoint parses page and
 * pageSize and builds a JSON array of search conditions. It either spreads one free-text value
 * across many columns (searchType "0") or renames field aliases in an array sent by the client to
 * column names (searchType "1"), and may append a category or process-definition condition. The
 * serialized array goes to a service for the total count and again for the page rows. Exceptions
 * inside each try become a logged 500 reply.
 */
package bap.plugins.bpm.rest.mobile.list;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prorundef.service.ProRunDefService;
import bap.plugins.bpm.proruntask.service.ProRunInstService;
import bap.plugins.bpm.proruntask.service.ProRunTaskCompleteService;
import bap.plugins.bpm.proruntask.service.ProRunTaskFinishService;
import bap.plugins.bpm.proruntask.service.ProRunTaskWaitService;
import bap.util.StringUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.DiagramLayout;
import org.activiti.engine.repository.ProcessDefinition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every handler sits under /rest/workflow/list/ plus its own path, for example POST
 * /rest/workflow/list/waitTask. Each accepts only POST and returns its JSON body as a String
 * inside a ResponseEntity. Every request parameter is declared optional, so an absent value
 * arrives as null and each method decides what that means.
 */
@Controller
@RequestMapping(value = "/rest/workflow/list/")
public class WFProRunRESTListController extends BaseController {

  /**
   * Used only by proTrack, where the number of historic task instances of one process instance
   * becomes totalCount.
   */
  @Autowired
  private BPTaskService bpTaskService;

  /**
   * Used only by show_diagram, to load the historic process instance and, while it is running, its
   * current activity IDs.
   */
  @Autowired
  private BPInstanceService bpInstanceService;

  /**
   * Used only by show_diagram, to resolve the instance's process definition and then that
   * definition's diagram layout.
   */
  @Autowired
  private BPDefinitionService bpDefinitionService;

  /**
   * Used only by show_diagram, to list the historic activity instances whose IDs become hisActIds.
   */
  @Autowired
  private BPActivityService bpActivityService;

  /**
   * Backs the three completedTask endpoints, which call it twice per request: once for the count,
   * once for the page rows.
   */
  @Autowired
  private ProRunTaskCompleteService proRunTaskCompleteService;

  /**
   * Backs the three finishedTask endpoints with a separate count call and row call.
   */
  @Autowired
  private ProRunTaskFinishService proRunTaskFinishService;

  /**
   * Backs the three waitTask endpoints with a separate count call and row call.
   */
  @Autowired
  private ProRunTaskWaitService proRunTaskWaitService;

  /**
   * Backs proDefs only, giving the template count and the page of templates for the same
   * serialized conditions.
   */
  @Autowired
  private ProRunDefService proDefRunService;

  /**
   * Shared by the proInfoStart endpoints, the proinst endpoints and proTrack. The proinst calls
   * get count and rows together in one map, while the proInfoStart calls ask for them separately.
   */
  @Autowired
  private ProRunInstService proRunInstService;
    
    /*
     * 我的启动 模糊搜索查询条件格式化操作
     */
    private JSONArray getSearchCondition(String searchCondition) {
        // Builds the free-text conditions for the started-instance lists. A null or empty input
        // returns an empty array, which the caller still serializes as "[]" and sends on.
        // Otherwise seven entries carry the same value with operator "like" and link "or". They
        // cover business code, title, process name, process ID, current handler, current task name
        // and business key, followed by optional state entries.
        JSONArray jsonArray = new JSONArray();
        // StringUtil.isNotEmpty also guards the contains() calls further down, which would throw
        // NullPointerException on a null input.
        if (StringUtil.isNotEmpty(searchCondition)) {
            //业务编码
            JSONObject jsonObject_busCode = new JSONObject();
            // The search value is the raw user text; no wildcard characters are added here, so any
            // pattern building for "like" is left to the service.
            jsonObject_busCode.put("searchVal", searchCondition);
            // Every condition object built in this class, including the category and
            // process-definition ones, has isCaseSensitive set to true.
            jsonObject_busCode.put("isCaseSensitive", true);
            jsonObject_busCode.put("searchBy", "like");
            jsonObject_busCode.put("searchLink", "or");
            // These column names must agree with what the advanced-mode alias replacement produces
            // in the proInfoStart endpoints; busCode is renamed to this same
            // ACT_HI_VARINST_BIANHAO.TEXT_.
            jsonObject_busCode.put("searchPro", "ACT_HI_VARINST_BIANHAO.TEXT_");
            // Entries are appended in a fixed order, and the service receives them in exactly this
            // array order.
            jsonArray.put(jsonObject_busCode);
            //业务标题
            JSONObject jsonObject_busTitle = new JSONObject();
            jsonObject_busTitle.put("searchVal", searchCondition);
            jsonObject_busTitle.put("isCaseSensitive", true);
            jsonObject_busTitle.put("searchBy", "like");
            jsonObject_busTitle.put("searchLink", "or");
            jsonObject_busTitle.put("searchPro", "ACT_HI_VARINST.TEXT_");
            jsonArray.put(jsonObject_busTitle);
            //流程名称
            JSONObject jsonObject_proDefName = new JSONObject();
            jsonObject_proDefName.put("searchVal", searchCondition);
            jsonObject_proDefName.put("isCaseSensitive", true);
            jsonObject_proDefName.put("searchBy", "like");
            jsonObject_proDefName.put("searchLink", "or");
            jsonObject_proDefName.put("searchPro", "ACT_RE_PROCDEF.NAME_");
            jsonArray.put(jsonObject_proDefName);
            //流程编号
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", searchCondition);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "or");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);
            //当前处理人
            JSONObject jsonObject_curHandleUser = new JSONObject();
            jsonObject_curHandleUser.put("searchVal", searchCondition);
            jsonObject_curHandleUser.put("isCaseSensitive", true);
            jsonObject_curHandleUser.put("searchBy", "like");
            jsonObject_curHandleUser.put("searchLink", "or");
            // TASK_USER.FIRST_ is also what curHandleUser is renamed to in advanced mode, so both
            // modes search the same handler column.
            jsonObject_curHandleUser.put("searchPro", "TASK_USER.FIRST_");
            jsonArray.put(jsonObject_curHandleUser);
            //当前环节名称
            JSONObject jsonObject_curTaskName = new JSONObject();
            jsonObject_curTaskName.put("searchVal", searchCondition);
            jsonObject_curTaskName.put("isCaseSensitive", true);
            jsonObject_curTaskName.put("searchBy", "like");
            jsonObject_curTaskName.put("searchLink", "or");
            jsonObject_curTaskName.put("searchPro", "ACT_RU_TASK.NAME_");
            jsonArray.put(jsonObject_curTaskName);
            //业务主键
            JSONObject jsonObject_businessKey = new JSONObject();
            jsonObject_businessKey.put("searchVal", searchCondition);
            jsonObject_businessKey.put("isCaseSensitive", true);
            jsonObject_businessKey.put("searchBy", "like");
            jsonObject_businessKey.put("searchLink", "or");
            // The business-key entry is the last text entry; any state entries below are appended
            // after it.
            jsonObject_businessKey.put("searchPro", "ACT_HI_PROCINST.BUSINESS_KEY_");
            jsonArray.put(jsonObject_businessKey);
            //是否结束间查询
            if ("已结".equals(searchCondition) || searchCondition.contains("已结") || "finish".equals(searchCondition) || "1".equals(searchCondition)) {
                JSONObject jsonObject_finish = new JSONObject();
                jsonObject_finish.put("searchVal", "1");
                jsonObject_finish.put("isCaseSensitive", true);
                // The state entry uses "=" rather than "like", and its value is always the fixed
                // "1" or "0", never the user's text.
                jsonObject_finish.put("searchBy", "=");
                jsonObject_finish.put("searchLink", "or");
                jsonObject_finish.put("searchPro", "state");
                jsonArray.put(jsonObject_finish);
            }
            // This check is independent of the one above, not an else-if. An input such as "已结未结"
            // therefore adds both a state "1" and a state "0" entry, nine elements in all. "0",
            // "nofinish" or any text containing "未结" adds the state "0" entry.
            if ("未结".equals(searchCondition) || searchCondition.contains("未结") || "nofinish".equals(searchCondition) || "0".equals(searchCondition)) {
                JSONObject jsonObject_finish = new JSONObject();
                jsonObject_finish.put("searchVal", "0");
                jsonObject_finish.put("isCaseSensitive", true);
                jsonObject_finish.put("searchBy", "=");
                jsonObject_finish.put("searchLink", "or");
                jsonObject_finish.put("searchPro", "state");
                jsonArray.put(jsonObject_finish);
            }
        }
        // A new array is built on every call, so callers may append to or replace it without
        // affecting other requests.
        return jsonArray;
    }

    /*
     * 我的待办条件过滤
     */
    private JSONArray getSearchCondition1(String searchCondition) {
        // Builds the free-text conditions for the waitTask and completedTask families. The entries
        // have the same like, or and case-sensitive shape as the started list, but cover nine
        // columns, adding creator and creator department. There are no state entries, so typing
        // "已结" here only searches the text columns.
        JSONArray jsonArray = new JSONArray();
        // Null or empty input returns an empty array and the endpoints send "[]".
        if (StringUtil.isNotEmpty(searchCondition)) {
            //业务编码
            JSONObject jsonObject_busCode = new JSONObject();
            jsonObject_busCode.put("searchVal", searchCondition);
            jsonObject_busCode.put("isCaseSensitive", true);
            jsonObject_busCode.put("searchBy", "like");
            jsonObject_busCode.put("searchLink", "or");
            // Same code column as the started list; a maintainer changing one builder's columns
            // usually has to change the matching alias replacement as well.
            jsonObject_busCode.put("searchPro", "ACT_HI_VARINST_BIANHAO.TEXT_");
            jsonArray.put(jsonObject_busCode);
            //业务标题
            JSONObject jsonObject_busTitle = new JSONObject();
            jsonObject_busTitle.put("searchVal", searchCondition);
            jsonObject_busTitle.put("isCaseSensitive", true);
            jsonObject_busTitle.put("searchBy", "like");
            jsonObject_busTitle.put("searchLink", "or");
            jsonObject_busTitle.put("searchPro", "ACT_HI_VARINST.TEXT_");
            jsonArray.put(jsonObject_busTitle);
            //流程名称
            JSONObject jsonObject_proDefName = new JSONObject();
            jsonObject_proDefName.put("searchVal", searchCondition);
            jsonObject_proDefName.put("isCaseSensitive", true);
            jsonObject_proDefName.put("searchBy", "like");
            jsonObject_proDefName.put("searchLink", "or");
            jsonObject_proDefName.put("searchPro", "ACT_RE_PROCDEF.NAME_");
            jsonArray.put(jsonObject_proDefName);
            //流程编号
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", searchCondition);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "or");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);
            //当前处理人
            JSONObject jsonObject_curHandleUser = new JSONObject();
            jsonObject_curHandleUser.put("searchVal", searchCondition);
            jsonObject_curHandleUser.put("isCaseSensitive", true);
            jsonObject_curHandleUser.put("searchBy", "like");
            jsonObject_curHandleUser.put("searchLink", "or");
            // Current handler and current task name are searched here even for completed tasks,
            // because completedTask also uses this builder.
            jsonObject_curHandleUser.put("searchPro", "TASK_USER.FIRST_");
            jsonArray.put(jsonObject_curHandleUser);
            //当前环节名称
            JSONObject jsonObject_curTaskName = new JSONObject();
            jsonObject_curTaskName.put("searchVal", searchCondition);
            jsonObject_curTaskName.put("isCaseSensitive", true);
            jsonObject_curTaskName.put("searchBy", "like");
            jsonObject_curTaskName.put("searchLink", "or");
            jsonObject_curTaskName.put("searchPro", "ACT_RU_TASK.NAME_");
            jsonArray.put(jsonObject_curTaskName);
            //创建人
            JSONObject jsonObject_createUser = new JSONObject();
            // The creator and department entries are what set this builder apart from
            // getSearchCondition. Their columns match what createUser and createDept are renamed
            // to in the waitTask and completedTask advanced modes.
            jsonObject_createUser.put("searchVal", searchCondition);
            jsonObject_createUser.put("isCaseSensitive", true);
            jsonObject_createUser.put("searchBy", "like");
            jsonObject_createUser.put("searchLink", "or");
            jsonObject_createUser.put("searchPro", "HIPROCINST_USER.FIRST_");
            jsonArray.put(jsonObject_createUser);
            //创建部门
            JSONObject jsonObject_createDept = new JSONObject();
            jsonObject_createDept.put("searchVal", searchCondition);
            jsonObject_createDept.put("isCaseSensitive", true);
            jsonObject_createDept.put("searchBy", "like");
            jsonObject_createDept.put("searchLink", "or");
            // SYS_DEPARTMENT.DEPARTMENTNAME is matched with "like", so a partial department name
            // typed by the user can match.
            jsonObject_createDept.put("searchPro", "SYS_DEPARTMENT.DEPARTMENTNAME");
            jsonArray.put(jsonObject_createDept);
            //业务主键
            JSONObject jsonObject_businessKey = new JSONObject();
            jsonObject_businessKey.put("searchVal", searchCondition);
            jsonObject_businessKey.put("isCaseSensitive", true);
            jsonObject_businessKey.put("searchBy", "like");
            jsonObject_businessKey.put("searchLink", "or");
            jsonObject_businessKey.put("searchPro", "ACT_HI_PROCINST.BUSINESS_KEY_");
            // Business key closes the list; this builder never appends any further entry.
            jsonArray.put(jsonObject_businessKey);
        }
        // Returns nine entries for any non-empty input, or none.
        return jsonArray;
    }

    /*
     * 流程列表条件过滤
     */
    private JSONArray getSearchConditionProDef(String searchCondition) {
        // Builds the free-text filter for the template list over two columns, P.NAME_ and P.ID_.
        // Unlike the other builders, the first entry carries searchLink "and" and the second "or";
        // both links are passed to proDefRunService unchanged.
        JSONArray jsonArray = new JSONArray();
        if (StringUtil.isNotEmpty(searchCondition)) {
            //流程名称
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("searchVal", searchCondition);
            jsonObject.put("isCaseSensitive", true);
            jsonObject.put("searchBy", "like");
            jsonObject.put("searchLink", "and");
            // P.NAME_ and P.ID_ match what proDefs puts in place of the proDefName and proDefID
            // aliases in advanced mode, so both modes name the same columns.
            jsonObject.put("searchPro", "P.NAME_");
            jsonArray.put(jsonObject);
            //流程编号
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", searchCondition);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "or");
            // Two entries are returned for any non-empty input, none for null or empty.
            jsonObject_proDefID.put("searchPro", "P.ID_");
            jsonArray.put(jsonObject_proDefID);
        }
        // The caller serializes this array as is; proDefs appends nothing to it.
        return jsonArray;
    }

    /**
     * 流程模板列表
     */
    @RequestMapping(value = "proDefs", method = RequestMethod.POST)
    public ResponseEntity<String> proDefs(@RequestParam(value = "userID", required = false) String userID,
                                                   @RequestParam(value = "pageSize", required = false) String pageSize,
                                                   @RequestParam(value = "page", required = false) String page,
                                                   @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                   @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                   @RequestParam(value = "searchType", required = false) String searchType,
                                                   HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // pageSize and page are parsed before the try. A missing (null) or non-numeric value
        // throws NumberFormatException out of the handler instead of producing the JSON 500 body
        // built in the catch.
        int item_per_page = Integer.parseInt(pageSize);
        // page1 is passed to the service unchanged and echoed in "page"; this method does not
        // decide whether pages count from 0 or 1.
        int page1 = Integer.parseInt(page);

        try {
            // The reply first gets page and pageSize. totalCount and data are added only after the
            // service calls succeed, and if either throws, the client sees only the error body.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            // With no searchCondition, or a searchType other than "0" or "1", the array stays
            // empty and "[]" is sent, so no search condition reaches the service.
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    jsonArray = getSearchConditionProDef(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Advanced mode expects searchCondition to already be a JSON array of
                    // condition objects that use the aliases proDefName and proDefID.
                    // String.replace swaps them in the raw text before parsing. Example:
                    // [{"searchPro":"proDefName","searchVal":"x"}] becomes
                    // [{"searchPro":"P.NAME_","searchVal":"x"}]. Text that is not a JSON array
                    // makes the constructor throw JSONException, which the catch answers with 500.
                    jsonArray = new JSONArray(searchCondition.replace("proDefName", "P.NAME_").replace("proDefID", "P.ID_"));
                }
            }

            // The count and the page come from two separate calls with the same serialized
            // conditions and userID. Rows written between the calls can make totalCount and data
            // disagree slightly.
            jsonObject.put("totalCount", proDefRunService.getProDefSizeBySearch(userID, jsonArray.toString()));
            // orderCondition is forwarded untouched, null included; only the service reads it.
            List<Map<String, Object>> proDefList = proDefRunService.getProDefBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            // new JSONArray over the list turns each row Map into a JSON object, so the row map
            // keys become the field names the client sees.
            jsonObject.put("data", new JSONArray(proDefList));
            // Success bodies always carry page, pageSize, totalCount and data with HTTP 200.
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            // Any exception inside the try, whether a JSON parse error or a service failure, is
            // logged with its stack trace through LoggerBox before the 500 reply is built.
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put removes a key whose value is null, so an exception without a message
            // gives a body with statusCode only. statusCode holds the HttpStatus constant itself.
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            // The error body is sent with HTTP 500, so clients can branch on the status line as
            // well as on statusCode.
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的启动
     */
    @RequestMapping(value = "proInfoStart", method = RequestMethod.POST)
    public ResponseEntity<String> proInfoStart(@RequestParam(value = "userID", required = false) String userID,
                                                   @RequestParam(value = "pageSize", required = false) String pageSize,
                                                   @RequestParam(value = "page", required = false) String page,
                                                   @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                   @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                   @RequestParam(value = "searchType", required = false) String searchType,
                                                   HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Same pre-try parsing as proDefs: page and pageSize must be present integer strings, or
        // the method throws before any JSON reply exists.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            // Starts empty; stays "[]" when searchCondition is empty or searchType is neither "0"
            // nor "1".
            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple mode uses getSearchCondition. Besides proinst, this family is the
                    // only one whose free text can also produce state entries.
                    jsonArray = getSearchCondition(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // The advanced aliases busCode, busTitle, proDefID, proDefName, curHandleUser,
                    // curTaskName, createTime and businessKey are rewritten to column names in the
                    // raw text before parsing. "state" is not renamed and is normalized by the
                    // loop below. createTime has no counterpart in simple mode, so start-time
                    // conditions can only come through this path.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                    // Scans for the first entry whose searchPro is "state". Every entry before it
                    // must have a searchPro key, because getString throws JSONException when the
                    // key is absent, and that ends the request with a 500.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            // searchBy is forced to "=" whatever the client sent, before the value
                            // is mapped.
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            // Example: a client value "已结束" contains "已结" and becomes "1", and
                            // "nofinish" becomes "0". A value matching neither, such as "all", is
                            // kept as sent but is still compared with "=".
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            // Only the first state entry is normalized; any later state entries
                            // are passed on exactly as the client wrote them.
                            break;
                        }
                    }
                }
            }

            // userID is forwarded as received; a null userID reaches the service as null.
            jsonObject.put("totalCount", proRunInstService.getProInfoStartSizeBySearch(userID, jsonArray.toString()));
            // Same serialized conditions as the count call, plus paging and ordering.
            List<Map<String, Object>> proInstStartList = proRunInstService.getProInfoStartBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(proInstStartList));
            // Reply shape is identical to proDefs, so one client parser can read every list.
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的启动(某个分类)
     */
    @RequestMapping(value = "proInfoStart/category", method = RequestMethod.POST)
    public ResponseEntity<String> proInfoStart_category(@RequestParam(value = "userID", required = false) String userID,
                                            @RequestParam(value = "pageSize", required = false) String pageSize,
                                            @RequestParam(value = "page", required = false) String page,
                                            @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                            @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                            @RequestParam(value = "categoryID", required = false) String categoryID,
                                            @RequestParam(value = "searchType", required = false) String searchType,
                                            HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Variant of proInfoStart that adds one condition on the process category; page and
        // pageSize are again parsed outside the try.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple mode matches proInfoStart exactly; only the appended category entry
                    // differs.
                    jsonArray = getSearchCondition(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same alias set as proInfoStart, so a client can send the same advanced array
                    // to either endpoint.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                    // Same state normalization as proInfoStart: the first state entry gets "=" and
                    // a mapped "1" or "0".
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            break;
                        }
                    }
                }
            }

            // The category condition is appended after the search conditions, with "like" on
            // ACT_RE_PROCDEF.CATEGORY_ and searchLink "and". It is added even when categoryID is
            // null; org.json's put removes a key given null, so the entry then has no searchVal at
            // all.
            JSONObject jsonObject_category = new JSONObject();
            jsonObject_category.put("searchVal", categoryID);
            jsonObject_category.put("isCaseSensitive", true);
            jsonObject_category.put("searchBy", "like");
            jsonObject_category.put("searchLink", "and");
            jsonObject_category.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
            // Appending is safe because jsonArray is either a fresh builder result or a freshly
            // parsed array owned by this request.
            jsonArray.put(jsonObject_category);

            // Count and rows both see the category entry, so totalCount is the count within the
            // category.
            jsonObject.put("totalCount", proRunInstService.getProInfoStartSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> proInstStartList = proRunInstService.getProInfoStartBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(proInstStartList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的启动(某个流程)
     */
    @RequestMapping(value = "proInfoStart/proDef", method = RequestMethod.POST)
    public ResponseEntity<String> proInfoStart_proDef(@RequestParam(value = "userID", required = false) String userID,
                                            @RequestParam(value = "pageSize", required = false) String pageSize,
                                            @RequestParam(value = "page", required = false) String page,
                                            @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                            @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                            @RequestParam(value = "proDefID", required = false) String proDefID,
                                            @RequestParam(value = "searchType", required = false) String searchType,
                                            HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Variant of proInfoStart restricted to one process definition through proDefID.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple-mode conditions are built first; the definition entry always comes
                    // last in the array.
                    jsonArray = getSearchCondition(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // A client may also send a proDefID alias condition in advanced mode; it is
                    // renamed to ACT_RE_PROCDEF.ID_ and kept alongside the appended definition
                    // entry below.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                    // The loop is identical to proInfoStart's and stops at the first state entry.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            break;
                        }
                    }
                }
            }

            // The definition condition uses "like" with the raw proDefID, not "=", and is linked
            // with "and". A null proDefID leaves the entry without a searchVal key.
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", proDefID);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "and");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);

            // The service sees both the user's conditions and the definition condition in one
            // array.
            jsonObject.put("totalCount", proRunInstService.getProInfoStartSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> proInstStartList = proRunInstService.getProInfoStartBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(proInstStartList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的待办
     */
    @RequestMapping(value = "waitTask", method = RequestMethod.POST)
    public ResponseEntity<String> waitTask(@RequestParam(value = "userID", required = false) String userID,
                                                    @RequestParam(value = "pageSize", required = false) String pageSize,
                                                    @RequestParam(value = "page", required = false) String page,
                                                    @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                    @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                    @RequestParam(value = "searchType", required = false) String searchType,
                                                    HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Lists the tasks waiting on userID; page and pageSize are parsed before the try, as in
        // every list endpoint.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple mode uses getSearchCondition1, so no state entries are generated for
                    // waiting tasks.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // The alias set here adds createUser and createDept to the started-list
                    // aliases. No state normalization loop runs, so a "state" entry from the
                    // client is forwarded exactly as written.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // totalCount comes from getWaitForSizeBySearch and rows from getWaitForBySearch; both
            // receive the same userID and serialized array.
            jsonObject.put("totalCount", proRunTaskWaitService.getWaitForSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> waitForList = proRunTaskWaitService.getWaitForBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            // Each waiting-task row map becomes one JSON object in data.
            jsonObject.put("data", new JSONArray(waitForList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的待办(某个分类)
     */
    @RequestMapping(value = "waitTask/category", method = RequestMethod.POST)
    public ResponseEntity<String> waitTask_category(@RequestParam(value = "userID", required = false) String userID,
                                                            @RequestParam(value = "pageSize", required = false) String pageSize,
                                                            @RequestParam(value = "page", required = false) String page,
                                                            @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                            @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                            @RequestParam(value = "categoryID", required = false) String categoryID,
                                                            @RequestParam(value = "searchType", required = false) String searchType,
                                                            HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // waitTask limited to one category; otherwise the same parsing, conditions and reply.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Free text again goes through getSearchCondition1, nine like entries before
                    // the category entry.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same alias replacement as waitTask; no state handling.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // The category entry is built exactly as in the started and completed variants: "like"
            // on ACT_RE_PROCDEF.CATEGORY_, linked with "and".
            JSONObject jsonObject_category = new JSONObject();
            jsonObject_category.put("searchVal", categoryID);
            jsonObject_category.put("isCaseSensitive", true);
            jsonObject_category.put("searchBy", "like");
            jsonObject_category.put("searchLink", "and");
            jsonObject_category.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
            jsonArray.put(jsonObject_category);

            // Both wait-service calls see the category entry.
            jsonObject.put("totalCount", proRunTaskWaitService.getWaitForSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> waitForList = proRunTaskWaitService.getWaitForBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(waitForList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的待办(某个流程)
     */
    @RequestMapping(value = "waitTask/proDef", method = RequestMethod.POST)
    public ResponseEntity<String> waitTask_proDef(@RequestParam(value = "userID", required = false) String userID,
                                                    @RequestParam(value = "pageSize", required = false) String pageSize,
                                                    @RequestParam(value = "page", required = false) String page,
                                                    @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                    @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                    @RequestParam(value = "proDefID", required = false) String proDefID,
                                                    @RequestParam(value = "searchType", required = false) String searchType,
                                                    HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // waitTask limited to one process definition through proDefID.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple-mode conditions come first, the definition entry last.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same aliases as waitTask; a client proDefID alias condition and the appended
                    // definition entry can both be present.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // "like" on ACT_RE_PROCDEF.ID_ with the raw proDefID, linked with "and".
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", proDefID);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "and");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);

            // Count and rows use the same array, including the definition entry.
            jsonObject.put("totalCount", proRunTaskWaitService.getWaitForSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> waitForList = proRunTaskWaitService.getWaitForBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(waitForList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的办理
     */
    @RequestMapping(value = "completedTask", method = RequestMethod.POST)
    public ResponseEntity<String> completedTask(@RequestParam(value = "userID", required = false) String userID,
                                                     @RequestParam(value = "pageSize", required = false) String pageSize,
                                                     @RequestParam(value = "page", required = false) String page,
                                                     @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                     @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                     @RequestParam(value = "searchType", required = false) String searchType,
                                                     HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Lists tasks userID has handled; the parsing rules are the same as the other list
        // endpoints.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Shares getSearchCondition1 with waitTask, so simple search covers the same
                    // nine columns for completed and waiting tasks.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // The alias set is identical to waitTask's, so both families accept the same
                    // advanced arrays; "state" is not normalized here.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // getCompleteSizeBySearch supplies totalCount and getCompleteBySearch the page; both
            // receive userID.
            jsonObject.put("totalCount", proRunTaskCompleteService.getCompleteSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskCompleteService.getCompleteBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            // Each completed-task row map becomes one JSON object in data.
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的办理(某个分类)
     */
    @RequestMapping(value = "completedTask/category", method = RequestMethod.POST)
    public ResponseEntity<String> completedTask_category(@RequestParam(value = "userID", required = false) String userID,
                                                                 @RequestParam(value = "pageSize", required = false) String pageSize,
                                                                 @RequestParam(value = "page", required = false) String page,
                                                                 @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                                 @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                                 @RequestParam(value = "categoryID", required = false) String categoryID,
                                                                 @RequestParam(value = "searchType", required = false) String searchType,
                                                                 HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // completedTask limited to one category.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Free text is expanded by getSearchCondition1 before the category entry is
                    // added.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same advanced alias replacement as completedTask.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // The appended category condition is identical to the other category variants.
            JSONObject jsonObject_category = new JSONObject();
            jsonObject_category.put("searchVal", categoryID);
            jsonObject_category.put("isCaseSensitive", true);
            jsonObject_category.put("searchBy", "like");
            jsonObject_category.put("searchLink", "and");
            jsonObject_category.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
            jsonArray.put(jsonObject_category);

            // Both complete-service calls include the category entry.
            jsonObject.put("totalCount", proRunTaskCompleteService.getCompleteSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskCompleteService.getCompleteBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的办理(某个流程)
     */
    @RequestMapping(value = "completedTask/proDef", method = RequestMethod.POST)
    public ResponseEntity<String> completedTask_proDef(@RequestParam(value = "userID", required = false) String userID,
                                                            @RequestParam(value = "pageSize", required = false) String pageSize,
                                                            @RequestParam(value = "page", required = false) String page,
                                                            @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                            @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                            @RequestParam(value = "proDefID", required = false) String proDefID,
                                                            @RequestParam(value = "searchType", required = false) String searchType,
                                                            HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // completedTask limited to one process definition.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple search is built first; the definition entry is added last.
                    jsonArray = getSearchCondition1(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same aliases as completedTask; no state normalization.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("curHandleUser", "TASK_USER.FIRST_").replace("curTaskName", "ACT_RU_TASK.NAME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // Definition condition: "like" on ACT_RE_PROCDEF.ID_ with the raw proDefID, linked
            // with "and".
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", proDefID);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "and");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);

            // Count and rows see the same conditions.
            jsonObject.put("totalCount", proRunTaskCompleteService.getCompleteSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskCompleteService.getCompleteBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /*
     * 我的已结 模糊搜索查询条件
     */
    private JSONArray getSearchConditionFinished(String searchCondition) {
        // Builds the free-text conditions for the finished lists: seven like and or entries over
        // code, title, process name, ending user, creator, creator department and business key. It
        // has no process-ID, current-handler or current-task entries and no state entries.
        JSONArray jsonArray = new JSONArray();
        // Null or empty input gives an empty array and "[]" is sent.
        if (StringUtil.isNotEmpty(searchCondition)) {
            //业务编码
            JSONObject jsonObject_busCode = new JSONObject();
            jsonObject_busCode.put("searchVal", searchCondition);
            jsonObject_busCode.put("isCaseSensitive", true);
            jsonObject_busCode.put("searchBy", "like");
            jsonObject_busCode.put("searchLink", "or");
            jsonObject_busCode.put("searchPro", "ACT_HI_VARINST_BIANHAO.TEXT_");
            jsonArray.put(jsonObject_busCode);
            //业务标题
            JSONObject jsonObject_busTitle = new JSONObject();
            jsonObject_busTitle.put("searchVal", searchCondition);
            jsonObject_busTitle.put("isCaseSensitive", true);
            jsonObject_busTitle.put("searchBy", "like");
            jsonObject_busTitle.put("searchLink", "or");
            jsonObject_busTitle.put("searchPro", "ACT_HI_VARINST.TEXT_");
            jsonArray.put(jsonObject_busTitle);
            //流程名称
            JSONObject jsonObject_proDefName = new JSONObject();
            jsonObject_proDefName.put("searchVal", searchCondition);
            jsonObject_proDefName.put("isCaseSensitive", true);
            jsonObject_proDefName.put("searchBy", "like");
            jsonObject_proDefName.put("searchLink", "or");
            // Process name is matched here, but process ID is not searchable by free text in this
            // list.
            jsonObject_proDefName.put("searchPro", "ACT_RE_PROCDEF.NAME_");
            jsonArray.put(jsonObject_proDefName);
            //结束人
            JSONObject jsonObject_endUser = new JSONObject();
            jsonObject_endUser.put("searchVal", searchCondition);
            jsonObject_endUser.put("isCaseSensitive", true);
            jsonObject_endUser.put("searchBy", "like");
            jsonObject_endUser.put("searchLink", "or");
            // HITASKUSER.FIRST_ is the same column finishedTask puts in place of the endUserName
            // alias, so both modes search the same ending user.
            jsonObject_endUser.put("searchPro", "HITASKUSER.FIRST_");
            jsonArray.put(jsonObject_endUser);
            //创建人
            JSONObject jsonObject_createUser = new JSONObject();
            jsonObject_createUser.put("searchVal", searchCondition);
            jsonObject_createUser.put("isCaseSensitive", true);
            jsonObject_createUser.put("searchBy", "like");
            jsonObject_createUser.put("searchLink", "or");
            // Creator and department entries match the createUser and createDept renamings in the
            // finished endpoints.
            jsonObject_createUser.put("searchPro", "HIPROCINST_USER.FIRST_");
            jsonArray.put(jsonObject_createUser);
            //创建部门
            JSONObject jsonObject_createDept = new JSONObject();
            jsonObject_createDept.put("searchVal", searchCondition);
            jsonObject_createDept.put("isCaseSensitive", true);
            jsonObject_createDept.put("searchBy", "like");
            jsonObject_createDept.put("searchLink", "or");
            jsonObject_createDept.put("searchPro", "SYS_DEPARTMENT.DEPARTMENTNAME");
            jsonArray.put(jsonObject_createDept);
            //业务主键
            JSONObject jsonObject_businessKey = new JSONObject();
            jsonObject_businessKey.put("searchVal", searchCondition);
            jsonObject_businessKey.put("isCaseSensitive", true);
            jsonObject_businessKey.put("searchBy", "like");
            jsonObject_businessKey.put("searchLink", "or");
            jsonObject_businessKey.put("searchPro", "ACT_HI_PROCINST.BUSINESS_KEY_");
            jsonArray.put(jsonObject_businessKey);
        }
        // Returns seven entries for any non-empty input.
        return jsonArray;
    }

    /**
     * 我的已结
     */
    @RequestMapping(value = "finishedTask", method = RequestMethod.POST)
    public ResponseEntity<String> finishedTask(@RequestParam(value = "userID", required = false) String userID,
                                                    @RequestParam(value = "pageSize", required = false) String pageSize,
                                                    @RequestParam(value = "page", required = false) String page,
                                                    @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                    @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                    @RequestParam(value = "searchType", required = false) String searchType,
                                                    HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Lists finished items for userID; pageSize and page are parsed outside the try as
        // elsewhere.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple mode uses getSearchConditionFinished.
                    jsonArray = getSearchConditionFinished(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // The finished-list aliases include endUserName and endTime
                    // (ACT_HI_PROCINST.END_TIME_) instead of curHandleUser and curTaskName. Those
                    // two names are not renamed here and reach the service as written. No state
                    // loop runs.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("endUserName", "HITASKUSER.FIRST_").replace("endTime", "ACT_HI_PROCINST.END_TIME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // getFinishSizeBySearch gives totalCount and getFinishBySearch the rows, both with
            // userID.
            jsonObject.put("totalCount", proRunTaskFinishService.getFinishSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskFinishService.getFinishBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            // The row list is wrapped the same way as in the other lists.
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的已结(某个分类)
     */
    @RequestMapping(value = "finishedTask/category", method = RequestMethod.POST)
    public ResponseEntity<String> finishedTask_category(@RequestParam(value = "userID", required = false) String userID,
                                                                @RequestParam(value = "pageSize", required = false) String pageSize,
                                                                @RequestParam(value = "page", required = false) String page,
                                                                @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                                @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                                @RequestParam(value = "categoryID", required = false) String categoryID,
                                                                @RequestParam(value = "searchType", required = false) String searchType,
                                                                HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // finishedTask limited to one category.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Free text goes through getSearchConditionFinished before the category entry
                    // is appended.
                    jsonArray = getSearchConditionFinished(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same alias replacement as finishedTask, including endUserName and endTime.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("endUserName", "HITASKUSER.FIRST_").replace("endTime", "ACT_HI_PROCINST.END_TIME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // Same category condition as the other families: "like" on ACT_RE_PROCDEF.CATEGORY_,
            // linked with "and".
            JSONObject jsonObject_category = new JSONObject();
            jsonObject_category.put("searchVal", categoryID);
            jsonObject_category.put("isCaseSensitive", true);
            jsonObject_category.put("searchBy", "like");
            jsonObject_category.put("searchLink", "and");
            jsonObject_category.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
            jsonArray.put(jsonObject_category);

            // Both finish-service calls include the category entry.
            jsonObject.put("totalCount", proRunTaskFinishService.getFinishSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskFinishService.getFinishBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 我的已结(某个流程)
     */
    @RequestMapping(value = "finishedTask/proDef", method = RequestMethod.POST)
    public ResponseEntity<String> finishedTask_proDef(@RequestParam(value = "userID", required = false) String userID,
                                                           @RequestParam(value = "pageSize", required = false) String pageSize,
                                                           @RequestParam(value = "page", required = false) String page,
                                                           @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                           @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                           @RequestParam(value = "proDefID", required = false) String proDefID,
                                                           @RequestParam(value = "searchType", required = false) String searchType,
                                                           HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // finishedTask limited to one process definition.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple-mode conditions come first; the definition entry is appended after
                    // them.
                    jsonArray = getSearchConditionFinished(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same aliases as finishedTask; a proDefID alias sent by the client is renamed
                    // to ACT_RE_PROCDEF.ID_.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "ACT_HI_VARINST_BIANHAO.TEXT_").replace("busTitle", "ACT_HI_VARINST.TEXT_").replace("proDefID", "ACT_RE_PROCDEF.ID_").replace("proDefName", "ACT_RE_PROCDEF.NAME_").replace("endUserName", "HITASKUSER.FIRST_").replace("endTime", "ACT_HI_PROCINST.END_TIME_").replace("createUser", "HIPROCINST_USER.FIRST_").replace("createDept", "SYS_DEPARTMENT.DEPARTMENTNAME").replace("createTime", "ACT_HI_PROCINST.START_TIME_").replace("businessKey", "ACT_HI_PROCINST.BUSINESS_KEY_"));
                }
            }

            // Definition condition: "like" with the raw proDefID, linked with "and"; a null
            // proDefID leaves no searchVal key.
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", proDefID);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "and");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);

            // Count and rows use the same final array.
            jsonObject.put("totalCount", proRunTaskFinishService.getFinishSizeBySearch(userID, jsonArray.toString()));
            List<Map<String, Object>> completedList = proRunTaskFinishService.getFinishBySearch(page1, item_per_page, userID, jsonArray.toString(), orderCondition);
            jsonObject.put("data", new JSONArray(completedList));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /*
     * 在途查询条件格式化操作
     */
    private JSONArray getSearchConditionProInst(String searchCondition) {
        // Builds the free-text conditions for the in-transit lists. Nine like and or entries cover
        // process ID and name, business code and title, previous handler and date, current
        // handler, current task name and business key. The column names here are lower-case act_*
        // and bpm_run_* names plus the short prefixes d, b and a. The same optional state entries
        // as getSearchCondition follow.
        JSONArray jsonArray = new JSONArray();
        // Null or empty input returns an empty array.
        if (StringUtil.isNotEmpty(searchCondition)) {
            //流程编号
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", searchCondition);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "or");
            // The names here must match what the proinst advanced mode substitutes, for example
            // proDefID becomes act_re_procdef.ID_.
            jsonObject_proDefID.put("searchPro", "act_re_procdef.ID_");
            jsonArray.put(jsonObject_proDefID);
            //流程名称
            JSONObject jsonObject_proDefName = new JSONObject();
            jsonObject_proDefName.put("searchVal", searchCondition);
            jsonObject_proDefName.put("isCaseSensitive", true);
            jsonObject_proDefName.put("searchBy", "like");
            jsonObject_proDefName.put("searchLink", "or");
            jsonObject_proDefName.put("searchPro", "act_re_procdef.NAME_");
            jsonArray.put(jsonObject_proDefName);
            //业务实体字段值->编码
            JSONObject jsonObject_busCode = new JSONObject();
            jsonObject_busCode.put("searchVal", searchCondition);
            jsonObject_busCode.put("isCaseSensitive", true);
            jsonObject_busCode.put("searchBy", "like");
            jsonObject_busCode.put("searchLink", "or");
            // The business code and title are read from bpm_run_proinst columns in this list, not
            // from ACT_HI_VARINST as in the user lists.
            jsonObject_busCode.put("searchPro", "bpm_run_proinst.busEntityFieldValueCode");
            jsonArray.put(jsonObject_busCode);
            //业务实体字段值->标题
            JSONObject jsonObject_busTitle = new JSONObject();
            jsonObject_busTitle.put("searchVal", searchCondition);
            jsonObject_busTitle.put("isCaseSensitive", true);
            jsonObject_busTitle.put("searchBy", "like");
            jsonObject_busTitle.put("searchLink", "or");
            jsonObject_busTitle.put("searchPro", "bpm_run_proinst.busEntityTitle");
            jsonArray.put(jsonObject_busTitle);
            //上一环节处理人
            JSONObject jsonObject_preHandleUser = new JSONObject();
            jsonObject_preHandleUser.put("searchVal", searchCondition);
            jsonObject_preHandleUser.put("isCaseSensitive", true);
            jsonObject_preHandleUser.put("searchBy", "like");
            jsonObject_preHandleUser.put("searchLink", "or");
            // d.FIRST_ is the column preHandleUser is renamed to in proinst advanced mode.
            jsonObject_preHandleUser.put("searchPro", "d.FIRST_");
            jsonArray.put(jsonObject_preHandleUser);
            //上一环节处理日期
            JSONObject jsonObject_preHandleDate = new JSONObject();
            jsonObject_preHandleDate.put("searchVal", searchCondition);
            jsonObject_preHandleDate.put("isCaseSensitive", true);
            jsonObject_preHandleDate.put("searchBy", "like");
            jsonObject_preHandleDate.put("searchLink", "or");
            // The same search text is used against this date column as against the text columns;
            // no date parsing is done here.
            jsonObject_preHandleDate.put("searchPro", "bpm_run_protask.BPM_commentType_checkDate");
            jsonArray.put(jsonObject_preHandleDate);
            //当前处理人
            JSONObject jsonObject_curHandleUser = new JSONObject();
            jsonObject_curHandleUser.put("searchVal", searchCondition);
            jsonObject_curHandleUser.put("isCaseSensitive", true);
            jsonObject_curHandleUser.put("searchBy", "like");
            jsonObject_curHandleUser.put("searchLink", "or");
            jsonObject_curHandleUser.put("searchPro", "act_id_user.FIRST_");
            jsonArray.put(jsonObject_curHandleUser);
            //当前待办任务名称
            JSONObject jsonObject_curTaskName = new JSONObject();
            jsonObject_curTaskName.put("searchVal", searchCondition);
            jsonObject_curTaskName.put("isCaseSensitive", true);
            jsonObject_curTaskName.put("searchBy", "like");
            jsonObject_curTaskName.put("searchLink", "or");
            // b.NAME_ matches the curTaskName renaming in proinst.
            jsonObject_curTaskName.put("searchPro", "b.NAME_");
            jsonArray.put(jsonObject_curTaskName);
            //业务主键
            JSONObject jsonObject_businesskey = new JSONObject();
            jsonObject_businesskey.put("searchVal", searchCondition);
            jsonObject_businesskey.put("isCaseSensitive", true);
            jsonObject_businesskey.put("searchBy", "like");
            jsonObject_businesskey.put("searchLink", "or");
            // a.BUSINESS_KEY_ matches the businessKey renaming in proinst.
            jsonObject_businesskey.put("searchPro", "a.BUSINESS_KEY_");
            jsonArray.put(jsonObject_businesskey);
            //是否结束间查询
            if ("已结".equals(searchCondition) || searchCondition.contains("已结") || "finish".equals(searchCondition) || "1".equals(searchCondition)) {
                JSONObject jsonObject_finish = new JSONObject();
                jsonObject_finish.put("searchVal", "1");
                jsonObject_finish.put("isCaseSensitive", true);
                jsonObject_finish.put("searchBy", "=");
                jsonObject_finish.put("searchLink", "or");
                jsonObject_finish.put("searchPro", "state");
                jsonArray.put(jsonObject_finish);
            }
            if ("未结".equals(searchCondition) || searchCondition.contains("未结") || "nofinish".equals(searchCondition) || "0".equals(searchCondition)) {
                JSONObject jsonObject_finish = new JSONObject();
                jsonObject_finish.put("searchVal", "0");
                jsonObject_finish.put("isCaseSensitive", true);
                jsonObject_finish.put("searchBy", "=");
                jsonObject_finish.put("searchLink", "or");
                jsonObject_finish.put("searchPro", "state");
                jsonArray.put(jsonObject_finish);
            }
        }
        // A fresh array per call, which the category and definition variants then append to.
        return jsonArray;
    }

    /**
     * 全部在途
     */
    @RequestMapping(value = "proinst", method = RequestMethod.POST)
    public ResponseEntity<String> proinst(@RequestParam(value = "pageSize", required = false) String pageSize,
                                               @RequestParam(value = "page", required = false) String page,
                                               @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                               @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                               @RequestParam(value = "searchType", required = false) String searchType,
                                               HttpServletResponse response) throws JSONException {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // There is no userID parameter, and the service call takes no user, so results are not
        // limited to a caller here.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple mode uses getSearchConditionProInst, which can also add state
                    // entries.
                    jsonArray = getSearchConditionProInst(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Aliases map to the lower-case and single-letter-prefixed names used by
                    // getSearchConditionProInst, so both modes name the same columns. The state
                    // entry is then normalized below.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "bpm_run_proinst.busEntityFieldValueCode").replace("busTitle","bpm_run_proinst.busEntityTitle").replace("proDefID", "act_re_procdef.ID_").replace("proDefName", "act_re_procdef.NAME_").replace("preHandleUser", "d.FIRST_").replace("preHandleDate","bpm_run_protask.BPM_commentType_checkDate").replace("curHandleUser","act_id_user.FIRST_").replace("curTaskName", "b.NAME_").replace("businessKey", "a.BUSINESS_KEY_"));
                    // Same first-state-entry normalization as proInfoStart: "=" plus a mapped "1"
                    // or "0".
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            break;
                        }
                    }
                }
            }

            // getProInstBySearch returns count and rows together in one map under "totalCount" and
            // "list", in a single call instead of two.
            Map<String, Object> jsonObjectReturn = proRunInstService.getProInstBySearch(page1, item_per_page, jsonArray.toString(), orderCondition);
            // totalCount goes through toString and Long.parseLong. Any value whose text is an
            // integer works, for example Integer 12 or "12". A missing key gives
            // NullPointerException and "12.0" gives NumberFormatException, and both are answered
            // with 500.
            jsonObject.put("totalCount", Long.parseLong(jsonObjectReturn.get("totalCount").toString()));
            // Unchecked cast: the map must hold a List of row maps under "list", otherwise a
            // ClassCastException ends the request with a 500.
            List<Map<String, Object>> list = (List<Map<String, Object>>)jsonObjectReturn.get("list");
            // The rows are wrapped into data in the same way as the other lists.
            jsonObject.put("data", new JSONArray(list));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 全部在途(某个分类)
     */
    @RequestMapping(value = "proinst/category", method = RequestMethod.POST)
    public ResponseEntity<String> proinst_category(@RequestParam(value = "pageSize", required = false) String pageSize,
                                                    @RequestParam(value = "page", required = false) String page,
                                                    @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                    @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                    @RequestParam(value = "categoryID", required = false) String categoryID,
                                                    @RequestParam(value = "searchType", required = false) String searchType,
                                                    HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // proinst limited to one category.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Free text is expanded by getSearchConditionProInst.
                    jsonArray = getSearchConditionProInst(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same alias replacement as proinst.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "bpm_run_proinst.busEntityFieldValueCode").replace("busTitle","bpm_run_proinst.busEntityTitle").replace("proDefID", "act_re_procdef.ID_").replace("proDefName", "act_re_procdef.NAME_").replace("preHandleUser", "d.FIRST_").replace("preHandleDate","bpm_run_protask.BPM_commentType_checkDate").replace("curHandleUser","act_id_user.FIRST_").replace("curTaskName", "b.NAME_").replace("businessKey", "a.BUSINESS_KEY_"));
                    // Same state normalization as proinst.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            break;
                        }
                    }
                }
            }

            // The category entry uses ACT_RE_PROCDEF.CATEGORY_ with "like" and "and", as in the
            // user lists.
            JSONObject jsonObject_category = new JSONObject();
            jsonObject_category.put("searchVal", categoryID);
            jsonObject_category.put("isCaseSensitive", true);
            jsonObject_category.put("searchBy", "like");
            jsonObject_category.put("searchLink", "and");
            jsonObject_category.put("searchPro", "ACT_RE_PROCDEF.CATEGORY_");
            jsonArray.put(jsonObject_category);

            // One call returns both the count and the rows, with the category entry included.
            Map<String, Object> jsonObjectReturn = proRunInstService.getProInstBySearch(page1, item_per_page, jsonArray.toString(), orderCondition);
            // Same parsing rules for totalCount as in proinst.
            jsonObject.put("totalCount", Long.parseLong(jsonObjectReturn.get("totalCount").toString()));
            List<Map<String, Object>> list = (List<Map<String, Object>>)jsonObjectReturn.get("list");
            jsonObject.put("data", new JSONArray(list));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 全部在途(某个流程)
     */
    @RequestMapping(value = "proinst/proDef", method = RequestMethod.POST)
    public ResponseEntity<String> proinst_proDef(@RequestParam(value = "pageSize", required = false) String pageSize,
                                                        @RequestParam(value = "page", required = false) String page,
                                                        @RequestParam(value = "searchCondition", required = false) String searchCondition,
                                                        @RequestParam(value = "orderCondition", required = false) String orderCondition,
                                                        @RequestParam(value = "proDefID", required = false) String proDefID,
                                                        @RequestParam(value = "searchType", required = false) String searchType,
                                                        HttpServletResponse response) {
        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // proinst limited to one process definition.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);

            JSONArray jsonArray = new JSONArray();
            if (StringUtil.isNotEmpty(searchCondition)) {
                //简单查询
                if ("0".equals(searchType)) {
                    // Simple-mode conditions are built first.
                    jsonArray = getSearchConditionProInst(searchCondition);
                }
                //高级查询
                if ("1".equals(searchType)) {
                    // Same aliases as proinst; a client proDefID alias becomes act_re_procdef.ID_.
                    jsonArray = new JSONArray(searchCondition.replace("busCode", "bpm_run_proinst.busEntityFieldValueCode").replace("busTitle","bpm_run_proinst.busEntityTitle").replace("proDefID", "act_re_procdef.ID_").replace("proDefName", "act_re_procdef.NAME_").replace("preHandleUser", "d.FIRST_").replace("preHandleDate","bpm_run_protask.BPM_commentType_checkDate").replace("curHandleUser","act_id_user.FIRST_").replace("curTaskName", "b.NAME_").replace("businessKey", "a.BUSINESS_KEY_"));
                    // Same state normalization as proinst.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ("state".equals(jsonArray.getJSONObject(i).getString("searchPro"))) {
                            String valString = jsonArray.getJSONObject(i).getString("searchVal");
                            jsonArray.getJSONObject(i).put("searchBy", "=");
                            if( "已结".equals(valString) || valString.contains("已结") || "finish".equals(valString) || "1".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "1");
                            }
                            if("未结".equals(valString) || valString.contains("未结") || "nofinish".equals(valString) || "0".equals(valString)){
                                jsonArray.getJSONObject(i).put("searchVal", "0");
                            }
                            break;
                        }
                    }
                }
            }

            // The appended definition entry names ACT_RE_PROCDEF.ID_, uses "like" with the raw
            // proDefID, and is linked with "and".
            JSONObject jsonObject_proDefID = new JSONObject();
            jsonObject_proDefID.put("searchVal", proDefID);
            jsonObject_proDefID.put("isCaseSensitive", true);
            jsonObject_proDefID.put("searchBy", "like");
            jsonObject_proDefID.put("searchLink", "and");
            jsonObject_proDefID.put("searchPro", "ACT_RE_PROCDEF.ID_");
            jsonArray.put(jsonObject_proDefID);

            // Count and rows come back in one map, read the same way as in proinst.
            Map<String, Object> jsonObjectReturn = proRunInstService.getProInstBySearch(page1, item_per_page, jsonArray.toString(), orderCondition);
            jsonObject.put("totalCount", Long.parseLong(jsonObjectReturn.get("totalCount").toString()));
            List<Map<String, Object>> list = (List<Map<String, Object>>)jsonObjectReturn.get("list");
            jsonObject.put("data", new JSONArray(list));
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 在途流程跟踪
     */
    @RequestMapping(value = "proTrack", method = RequestMethod.POST)
    public ResponseEntity<String> proTrack(@RequestParam(value = "pageSize", required = false) String pageSize,
                                                @RequestParam(value = "page", required = false) String page,
                                                @RequestParam(value = "proInstID", required = false) String proInstID,
                                                HttpServletResponse response){

        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Returns the step history of one process instance. page and pageSize are parsed before
        // the try, and proInstID is forwarded as received.
        int item_per_page = Integer.parseInt(pageSize);
        int page1 = Integer.parseInt(page);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page1);
            jsonObject.put("pageSize", item_per_page);
            // totalCount is the size of the full, unpaged historic task list that bpTaskService
            // returns for proInstID. data comes from a separate paged call on proRunInstService.
            // Example: an instance with 23 historic tasks and pageSize 10 reports totalCount 23
            // while data holds only the requested page.
            jsonObject.put("totalCount", bpTaskService.getHisTaskInstsByProInstId(proInstID).size());
            // The service's page result is wrapped into a JSONArray as data.
            jsonObject.put("data", new JSONArray(proRunInstService.proInstTrackList(page1, item_per_page, proInstID)));
            // Same reply keys as the list endpoints.
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 在途流程图跟踪
     */
    @RequestMapping(value = "show_diagram", method = RequestMethod.POST)
    public ResponseEntity<String> show_diagram(@RequestParam(value = "proInstID", required = false) String proInstID,
                                                @RequestParam(value = "templateJPG", required = false) String templateJPG,
                                                HttpServletResponse response){

        //允许跨域访问
        response.setHeader("Access-Control-Allow-Origin", "*");

        // Collects what a client needs to draw an instance's diagram: definition ID, current
        // activity IDs to highlight, IDs of activities already passed, and the layout nodes. This
        // endpoint has no paging.
        try {
            JSONObject jsonObject = new JSONObject();
            // The historic instance is looked up, which Activiti keeps for both running and ended
            // instances. If the lookup yields null, the next line throws NullPointerException and
            // the catch replies with a 500.
            HistoricProcessInstance historicProcessInstance = bpInstanceService.getHisProInstByProInstId(proInstID);
            // The definition ID is taken from the instance, so the diagram belongs to the exact
            // definition version the instance was started on.
            ProcessDefinition processDefinition = bpDefinitionService.getProDefByProDefId(historicProcessInstance.getProcessDefinitionId());
            // 节点和连线位置坐标
            DiagramLayout processDiagramLayout = bpDefinitionService.getDiagramLayoutByProDefId(processDefinition.getId());
            // 获取当前高亮节点id
            List<String> highlightedActivityIds = null;
            // A null end time means the instance is still running, and only then are current
            // activity IDs fetched. An ended instance gets an empty list, so hightLightActIds is
            // still sent as an empty JSON array rather than left out.
            if(historicProcessInstance.getEndTime()==null){
                //根据流程实例ID获取流程当前节点ID列表
                highlightedActivityIds = bpInstanceService.getCurrentActivitiIdsExcludeGatewayUseAPI(proInstID);
            }else{
                //已经结束
                highlightedActivityIds = Collections.emptyList();
            }
            // 获取已经流经节点
            List<HistoricActivityInstance> hisActList = bpActivityService.getHisActivityInstances(proInstID);
            // Each historic activity instance adds its activity ID in the order the service
            // returns them. An activity entered more than once, for example in a loop, appears
            // once per entry, so the array can hold duplicates.
            JSONArray hisActIdJSONArray = new JSONArray();
            // The Iterator loop reads every element once; the list is not modified.
            for(Iterator<HistoricActivityInstance> iter = hisActList.iterator();iter.hasNext();){
                HistoricActivityInstance historicActivityInstance = iter.next();
                hisActIdJSONArray.put(historicActivityInstance.getActivityId());
            }


            // The definition ID lets the client match this reply to the diagram image or layout it
            // shows.
            jsonObject.put("processDefinitionId", processDefinition.getId());
            // new JSONArray over the ID list; for an ended instance this is [].
            jsonObject.put("hightLightActIds", new JSONArray(highlightedActivityIds));
            jsonObject.put("hisActIds", hisActIdJSONArray);
            // The layout's node collection is handed to JSONObject.put, which converts it by
            // org.json's own rules.
            jsonObject.put("diagramNodes", processDiagramLayout.getNodes());
            // templateJPG is echoed back unchanged; nothing in this method reads or checks it.
            jsonObject.put("templateJPG", templateJPG);

            // Success returns all five keys with HTTP 200; any failure above ends in the same
            // logged 500 body as the list endpoints.
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错",e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
