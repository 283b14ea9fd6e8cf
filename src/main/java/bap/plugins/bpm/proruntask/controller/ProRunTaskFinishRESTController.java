/*
 * JSON endpoints under rest/proruntask/finish. A GET on the root returns one page from
 * ProRunTaskFinishService.get2JSON, narrowed by the optional nodeID and nodeType. A GET on
 * /lazy_tree returns one level of the category tree for the id parameter. Both handlers catch
 * every exception, record it and answer with an error response.
 */
package bap.plugins.bpm.proruntask.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.proruntask.service.ProRunTaskFinishService;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 完成流程实例Controller
 */
@Controller
@RequestMapping("rest/proruntask/finish")
public class ProRunTaskFinishRESTController extends BaseController {

	// ProRunTaskFinishService
	@Autowired
	private ProRunTaskFinishService proRunTaskFinishService;

	/**
	 * get
	 * 
	 * @param page
	 * @return
	 */
	@GetMapping
	public ResponseEntity<String> get(Page page, @RequestParam(value = "nodeID", required = false) String nodeID,
			@RequestParam(value = "nodeType", required = false) String nodeType) {
		try {
			// Page is bound from request parameters; nodeID and nodeType are null when not sent
			// and go to the service as they are.
			return RESTUtil.GET.ok(proRunTaskFinishService.get2JSON(page, nodeID, nodeType));
		} catch (Exception e) {
			// The failure is recorded before RESTUtil builds the error response from the same
			// exception.
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * get lazyTree
	 */
	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
		try {
			// A missing id parameter gives null, which is forwarded to the service without a
			// check.
			String id = request.getParameter("id");
			// The node array is serialized with toString and sent with status 200.
			return new ResponseEntity<String>(proRunTaskFinishService.getCatagorys(id).toString(), HttpStatus.OK);
		} catch (Exception exception) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", exception);
			// Any failure yields an empty body with status 500.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

}
