/*
 * Exposes category data as REST endpoints under rest/catagory. Each handler delegates to
 * CatagoryService and wraps the result with RESTUtil. Every handler catches any exception, logs it
 * through LoggerBox and turns it into the matching error response, so failures reach the client as
 * responses instead of propagating. Request parameters bind onto Catagory and Page objects, and
 * the registered property editor converts CatagoryType values.
 */
package bap.plugins.bpm.catagory.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.catagory.propertyeditor.CustomCatagoryTypeEditor;
import bap.plugins.bpm.catagory.service.CatagoryService;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/catagory")
public class CatagoryRESTController extends BaseController {
	

	@Autowired
	private CatagoryService catagoryService;
	

	/**
	 * Registers CustomCatagoryTypeEditor on this controller's binder, so CatagoryType request
	 * values bound into a Catagory in put and post go through that editor.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(CatagoryType.class, new CustomCatagoryTypeEditor());
	}

	//REST GET (获取所有的分页数据)
	@GetMapping
	public ResponseEntity<String> get(Page page, @RequestParam(value = "parentId", required = false) String parentId) {
		try{
			// Page is bound from the request parameters; parentId is optional and is passed on as
			// null when absent.
			return RESTUtil.GET.ok(this.catagoryService.get2JSON(page, parentId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	//REST GET (通过唯一标识ID获取其实体对象)
	@GetMapping(value = "{id}")
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return RESTUtil.GET.ok(this.catagoryService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	//REST PUT (更新实例数据)
	@PutMapping(value = "{id}")
	public ResponseEntity<String> put(Catagory catagory) {
		try {
			// The Catagory is built from request parameters, not from a JSON body, since the
			// parameter has no @RequestBody.
			return RESTUtil.PUT.ok(this.catagoryService.put2JSON(catagory));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}

	//REST POST (增加实例数据)
	@PostMapping()
	public ResponseEntity<String> post(Catagory catagory) {
		try {
			return RESTUtil.POST.ok(this.catagoryService.post2JSON(catagory));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}

	//REST DELETE (删除实例数据)
	@DeleteMapping()
	public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
		try {

			// ck_ids is null when no id parameter is sent. The service's boolean result alone
			// chooses an OK or an error response, while an exception yields an error that carries
			// the exception.
			if (this.catagoryService.delete(ck_ids)) {
				return RESTUtil.DELETE.ok();
			} else {
				return RESTUtil.DELETE.error();
			}

		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}

	//REST 懒加载树
	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session,
	                                       @RequestParam(value = "catagoryOrdinal", required = false) String catagoryOrdinal) {
		try {
			// The node id comes straight from the request parameter and is null when absent.
			String id = request.getParameter("id");

			// Unlike the other handlers, this one bypasses RESTUtil: the service result's
			// toString() becomes the body with status 200, and any failure gives an empty body
			// with status 500.
			return new ResponseEntity(this.catagoryService.getCatagorys(id, catagoryOrdinal).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			return new ResponseEntity("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
