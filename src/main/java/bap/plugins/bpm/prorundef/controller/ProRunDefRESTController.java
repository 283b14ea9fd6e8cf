/*
 * JSON endpoints for process definitions. GET returns a page of definitions for a category,
 * lazy_tree returns one level of the category tree, and getProDefs handles a POST search.
 * getProDefs answers with page, pageSize, totalCount and data fields. Each handler catches
 * exceptions inside its try block, logs them and replies with status 500.
 */
package bap.plugins.bpm.prorundef.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.prorundef.service.ProRunDefService;
import bap.util.StringUtil;
import bap.util.rest.RESTUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/prorundef")
public class ProRunDefRESTController extends BaseController {

	@Autowired
	private ProRunDefService proDefRunService;
	
	@GetMapping
	public ResponseEntity<String> get(Page page, @RequestParam(value = "parentId", required = false) String catagoryId) {
		try {
			// The service result is passed to RESTUtil, which builds the OK response. Any
			// exception goes to the catch and is returned through RESTUtil's error reply.
			return RESTUtil.GET.ok(proDefRunService.get2JSON(page, catagoryId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}

	}
	
	/**
	 * 流程分类延迟加载
	 * 
	 * @param request
	 * @param session
	 * @return
	 */
	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
		
		try {
			// The id is read from the raw request, so a missing parameter passes null to the
			// service.
			String id = request.getParameter("id");
			return new ResponseEntity<String>(this.proDefRunService.getCatagorys(id).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			// On failure the body is empty, and only the status tells the client about the error.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 获得流程定义数据
	 * 
	 * @param userID
	 * @param pageSize
	 * @param page
	 * @param searchCondition
	 * @param orderCondition
	 * @param searchType
	 * @param response
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings({"unchecked" })
	@RequestMapping(value = "getProDefs", method = RequestMethod.POST)
	public ResponseEntity<String> getProDefs(@RequestParam(value = "userID",required = false) String userID,
			@RequestParam(value = "pageSize",required = false) String pageSize,
			@RequestParam(value = "page",required = false) String page,
			@RequestParam(value = "searchCondition",required = false) String searchCondition,
			@RequestParam(value = "orderCondition",required = false) String orderCondition,
			@RequestParam(value = "searchType",required = false) String searchType,
			HttpServletResponse response) throws JSONException {
		response.setHeader("Access-Control-Allow-Origin", "*");
		// pageSize and page must be numeric strings. They are parsed before the try, so a bad
		// value does not get the JSON error reply below.
		int item_per_page = Integer.parseInt(pageSize);
		int pageNum = Integer.parseInt(page);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("page",pageNum);
			jsonObject.put("pageSize",item_per_page);
			JSONArray jsonArray= new JSONArray();
			// When searchCondition is empty, the array stays empty and the string "[]" is passed
			// to both queries.
			if(StringUtil.isNotEmpty(searchCondition)){
				//快速搜索
				if("0".equals(searchType)){
					jsonArray=proDefRunService.getSearchConditionProDef(searchCondition);
				}
				if("1".equals(searchType)){
					jsonArray = new JSONArray(searchCondition.replace("proDefName", "P.NAME_").replace("proDefID", "P.ID_"));
				}
			}
			// The count and the page both use the same userID and condition string, so totalCount
			// describes the same set as data.
			jsonObject.put("totalCount",proDefRunService.getProDefSizeBySearch(userID,jsonArray.toString()));
			List<Map<String, Object>> proDefList=proDefRunService.getProDefBySearch(pageNum,item_per_page,userID,jsonArray.toString(),orderCondition);
			// Each row map becomes one JSON object in the data array.
			jsonObject.put("data",new JSONArray(proDefList));
			return new ResponseEntity(jsonObject.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获得页面信息数据出错", e);
			JSONObject jsonObject = new JSONObject();
			// The error body holds the status and the exception message.
			jsonObject.put("statusCode",HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage",e.getMessage());
			return new ResponseEntity(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
}
