/*
 * Exposes BusForm data as REST endpoints under "rest/busform": paged and single reads, create,
 * update, delete, two lazy trees, reading and saving the designed form HTML, and release. Most
 * handlers pass straight to BusFormService and wrap its result with RESTUtil's ok/error helper for
 * the matching HTTP method. An exception is logged through LoggerBox and turned into the error
 * response, so it is not passed up to Spring. The two lazy-tree handlers build their
 * ResponseEntity directly instead. A standalone main renders a sample form template with
 * FreeMarker.
 */
package bap.plugins.bpm.businessform.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.ct.CTVersion;
import bap.ct.businessconfig.domain.FieldConfig;
import bap.ct.businessconfig.domain.enums.FormFieldType;
import bap.ct.scanentity.domain.FieldInfo;
import bap.plugins.bpm.businessform.domain.BusForm;
import bap.plugins.bpm.businessform.service.BusFormService;
import bap.util.freemarker.FreeMarkerUtil;
import bap.util.freemarker.FreeMarkerUtilFactory;
import bap.util.rest.RESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

/**
* 实体类BusForm的REST风格的Controller层
*/
@Controller
@RequestMapping("rest/busform")
public class BusFormRESTController extends BaseController{

	/**
	 * Shared by every handler; the handlers keep no state of their own between requests.
	 */
	@Autowired
	private BusFormService busFormService;
	
	/**
	 * 分页数据GET请求
	 * @param page
	 * @param catagoryId
	 */
	@GetMapping
	public ResponseEntity<String> get(Page page,@RequestParam(value="parentId",required=false) String catagoryId){
		try {
			// The client sends the filter as "parentId" and it reaches the service as the category
			// id, so a tree node the client selects narrows the page; when it is absent, null is
			// passed.
			return RESTUtil.GET.ok(busFormService.get2JSON(page, catagoryId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}
	
	/**
	 * 单个实体数据GET请求
	 * @param id
	 */
	@GetMapping("{id}")
	public ResponseEntity<String> get(@PathVariable("id") String id){
		try {
			return RESTUtil.GET.ok(busFormService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}
	
	/**
	 * PUT请求用于更新操作
	 * @param busForm
	 */
	@PutMapping("{id}")
	public ResponseEntity<String> put(BusForm busForm){
		try {
			// The {id} path segment is not a method parameter; Spring data binding fills busForm
			// from the request parameters and URI template variables, so the id arrives that way.
			// Its boolean flags bind as "released" and "main", after the setter names.
			return RESTUtil.PUT.ok(busFormService.put2JSON(busForm));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}
	
	/**
	 * POST请求用于添加操作
	 * @param busForm
	 */
	@PostMapping
	public ResponseEntity<String> post(BusForm busForm){
		try {
			return RESTUtil.POST.ok(busFormService.post2JSON(busForm));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}
	
	/**
	 * DELETE请求用于删除操作
	 * @param ck_ids
	 */
	@DeleteMapping
	public ResponseEntity<String> delete(@RequestParam(value="id",required=false) String[] ck_ids){
		try {
			// The service's boolean decides the reply: false gives the DELETE error response
			// without an exception. When no "id" parameter is sent, ck_ids is null and is passed
			// on as it is.
			if(busFormService.delete(ck_ids))
				return RESTUtil.DELETE.ok();
			return RESTUtil.DELETE.error();
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}
	
	@RequestMapping(value = "/lazy_tree",method=RequestMethod.GET) 
	public ResponseEntity<String> lazyTree(HttpServletRequest request,HttpSession session){
		try {
			// Read straight from the request, so it is null when the client gives no id, and that
			// null goes to the service.
			String id = request.getParameter("id");
			return new ResponseEntity<>(busFormService.getCatagorys(id).toString(),HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
		}
		// Reached only after an exception, because the try block returns on success; the client
		// then gets an empty body with status 500.
		return new ResponseEntity<>("",HttpStatus.INTERNAL_SERVER_ERROR);
	}
	
	@RequestMapping(value = "/getFormDef/lazy_tree",method=RequestMethod.GET) 
	public ResponseEntity<String> getFormDefLazyTree(HttpServletRequest request,HttpSession session,@RequestParam(value="id",required=false) String id){
		try {
			// Same pattern as lazyTree, but here the id is bound by @RequestParam and the children
			// come from the form definition tree.
			return new ResponseEntity<>(busFormService.getFormDefLazyTree(id).toString(),HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
		}
		return new ResponseEntity<>("",HttpStatus.INTERNAL_SERVER_ERROR);
	}
	
	@GetMapping("getBusFormHtml/{id}")
	public ResponseEntity<String> getBusFormHtml(@PathVariable("id") String id){
		try {
			// The service result is sent as its toString text inside RESTUtil's GET success
			// response.
			return RESTUtil.GET.ok(busFormService.getBusFormHtml(id).toString());
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}
	
	/**
	 * PUT请求用于更新操作
	 * @param id
	 * @param busFormHtml
	 */
	@PutMapping("saveBusFormHtml/{id}")
	public ResponseEntity<String> saveBusFormHtml(@PathVariable("id") String id,String busFormHtml){
		try {
			// busFormHtml has no annotation, so Spring binds it from the request parameter of the
			// same name; it is null if that parameter is missing.
			return RESTUtil.PUT.ok(busFormService.saveBusFormHtml(id,busFormHtml));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}
	
	/**
	 * Runs outside Spring: it renders "form.ftl" with three sample fields and prints the resulting
	 * HTML to standard output.
	 */
	public static void main(String[] args) {
		FreeMarkerUtilFactory instance = FreeMarkerUtilFactory.INSTANCE;
		// Templates are looked up relative to the CTVersion class under
		// "core/util/freemarker/templates".
		FreeMarkerUtil freeMarkerUtil = instance.getUtil4Class(CTVersion.class, "core/util/freemarker/templates");
		HashMap<String, Object> fieldMap = new HashMap<String,Object>();

		List<FieldConfig> field_showList = new ArrayList<FieldConfig>();
		FieldConfig fieldConfig1 = new FieldConfig();
		// Each sample field has a column value of 6, and the template receives that value through
		// the FieldConfig.
		fieldConfig1.setColValue(6);
		fieldConfig1.setDescription("姓名");
		fieldConfig1.setFormFieldType(FormFieldType.text);
		FieldInfo fieldInfo1 = new FieldInfo();
		fieldInfo1.setName("name");
		fieldConfig1.setFieldInfo(fieldInfo1);
		field_showList.add(fieldConfig1);
		
		FieldConfig fieldConfig2 = new FieldConfig();
		fieldConfig2.setColValue(6);
		fieldConfig2.setDescription("简介");
		fieldConfig2.setFormFieldType(FormFieldType.text);
		FieldInfo fieldInfo2 = new FieldInfo();
		fieldInfo2.setName("description");
		fieldConfig2.setFieldInfo(fieldInfo2);
		field_showList.add(fieldConfig2);
		
		FieldConfig fieldConfig3 = new FieldConfig();
		fieldConfig3.setColValue(6);
		fieldConfig3.setDescription("出生年月");
		fieldConfig3.setFormFieldType(FormFieldType.date);
		FieldInfo fieldInfo3 = new FieldInfo();
		fieldInfo3.setName("date");
		fieldConfig3.setFieldInfo(fieldInfo3);
		field_showList.add(fieldConfig3);
		// The template reads the field list under this exact key, so renaming it means changing
		// form.ftl as well.
		fieldMap.put("field_showList", field_showList);
		
		String process2Str = freeMarkerUtil.process2Str("form.ftl", fieldMap);
		System.out.println(process2Str);
	}
	
	@PutMapping("release/{id}")
	public ResponseEntity<String> release(@PathVariable("id") String id){
		try {
			// The result of the service's release for this id is sent back as a PUT success
			// response.
			return RESTUtil.PUT.ok(busFormService.release(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}
}
