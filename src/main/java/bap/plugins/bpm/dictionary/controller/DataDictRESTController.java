/*
 * Exposes data dictionary records as a REST resource under rest/datadict. GET returns a page or a
 * single record, PUT updates, POST creates, DELETE removes a batch, and lazy_tree returns
 * categories for a tree. Each handler delegates to DataDicService and wraps the result with the
 * RESTUtil helper for its HTTP verb. A caught exception is logged through LoggerBox and turned
 * into that helper's error response.
 */
package bap.plugins.bpm.dictionary.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.dictionary.domain.DataDict;
import bap.plugins.bpm.dictionary.service.DataDicService;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/datadict")
public class DataDictRESTController extends BaseController {

	@Autowired
	private DataDicService datadicService;
	
	@GetMapping
	public ResponseEntity<String> get(Page page,@RequestParam(value="parentId",required = false)String catagoryId){
		try {
			return RESTUtil.GET.ok(datadicService.get2JSON(page, catagoryId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}
	
	@GetMapping(value = "{id}")
	public ResponseEntity<String> get(@PathVariable(value = "id")String id){
		try {
			return RESTUtil.GET.ok(datadicService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}
	
	@PutMapping(value = "{id}")
	public ResponseEntity<String> put(DataDict dataDict){
		try {
			return RESTUtil.PUT.ok(datadicService.put2JSON(dataDict));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}
	
	@PostMapping
	public ResponseEntity<String> post(DataDict dataDict){
		try {
			return RESTUtil.POST.ok(datadicService.post2JSON(dataDict));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}
	
	@DeleteMapping
	public ResponseEntity<String> delete(@RequestParam(value="id",required=false) String[] ck_ids ){
		try {
			// A false result yields the plain DELETE error response, with nothing logged.
			if(datadicService.delete(ck_ids)){
				return RESTUtil.DELETE.ok();
			} 
			return RESTUtil.DELETE.error();
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}
	
	@RequestMapping(value="/lazy_tree",method=RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
		try {
			// The node id is read from the raw request parameter, so a missing id reaches
			// getCatagorys as null.
			String id = request.getParameter("id");
			// The result's toString() becomes the response body, with status 200.
			return new ResponseEntity<String>(datadicService.getCatagorys(id).toString(),HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			// Unlike the other handlers, a failure here returns an empty body with status 500
			// instead of a RESTUtil error response.
			return new ResponseEntity<String>("",HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
