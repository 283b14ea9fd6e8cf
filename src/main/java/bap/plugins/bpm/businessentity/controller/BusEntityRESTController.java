/*
 * Exposes business entity operations as REST endpoints under rest/busentity, and each handler
 * delegates to BusEntityService. The service result is wrapped with the RESTUtil helper for that
 * HTTP verb. Every handler catches any exception, records it through LoggerBox.EXCEPTION_LOGGER
 * and returns an error response, so failures never reach Spring as exceptions. initBinder makes
 * request binding in this controller convert FieldDataType values with CustomFieldDataTypeEditor.
 * The lazy tree endpoint builds its ResponseEntity directly instead of using RESTUtil.
 */
package bap.plugins.bpm.businessentity.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessentity.propertyeditor.CustomFieldDataTypeEditor;
import bap.plugins.bpm.businessentity.service.BusEntityService;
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
@RequestMapping("rest/busentity")
public class BusEntityRESTController extends BaseController {
	@Autowired
	private BusEntityService busEntityService;

	/**
	 * Runs before request data is bound in this controller, so any FieldDataType property bound
	 * from request parameters goes through CustomFieldDataTypeEditor instead of Spring's default
	 * enum conversion.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(FieldDataType.class, new CustomFieldDataTypeEditor());
	}

	
	/**
	 * 取得分页请求数据
	 * 
	 * @param page
	 *            分页参数
	 * @param catagoryId 业务实体所属分类ID(请求参数parentId)
	 * @return 响应消息封装
	 */
	@GetMapping
	public ResponseEntity<String> get(Page page, @RequestParam(value = "parentId", required = false) String catagoryId) {
		try {
			// Page is bound from request parameters. parentId is optional, so catagoryId is null
			// when the request omits it, and it is passed to the service as is.
			return RESTUtil.GET.ok(busEntityService.get2JSON(page, catagoryId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	
	/**
	 * 取得单个业务实体详细实体
	 * 
	 * @return 响应消息封装
	 */
	@GetMapping("{id}")
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return RESTUtil.GET.ok(busEntityService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	
	/**
	 * 取得业务实体字段集合的实体
	 * 
	 * @return 响应消息封装
	 */
	@GetMapping("getFields/{id}")
	public ResponseEntity<String> getFields(@PathVariable("id") String id) {
		try {
			// Returns the entity's field collection as JSON from the service, not the entity
			// itself as the {id} endpoint does.
			return RESTUtil.GET.ok(busEntityService.getFields2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * 修改更新
	 * 
	 * @param busEntity
	 *            实体对象
	 * @return 响应消息封装
	 */
	@PutMapping("{id}")
	public ResponseEntity<String> put(BusEntity busEntity, String fields) {
		try {
			// The {id} path segment is not a method argument here. The entity and the fields
			// string are bound by Spring from the request, and both go to put2JSON together.
			return RESTUtil.PUT.ok(busEntityService.put2JSON(busEntity, fields));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}

	
	/**
	 * 创建表
	 * 
	 * @param id 业务实体id
	 * @return 响应消息封装
	 */
	@PutMapping("createTable/{id}")
	public ResponseEntity<String> createTable(@PathVariable("id") String id) {
		try {
			// The service result for table creation is returned through the PUT helper like an
			// ordinary update.
			return RESTUtil.PUT.ok(busEntityService.createTable(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}

	
	/**
	 * 增加操作
	 * 
	 * @param busEntity
	 *            实体对象
	 * @return 响应消息封装
	 */
	@PostMapping
	public ResponseEntity<String> post(BusEntity busEntity, String fields) {
		try {
			// Like put, the entity and its fields string are handed to the service in one call,
			// here post2JSON.
			return RESTUtil.POST.ok(busEntityService.post2JSON(busEntity, fields));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}

	
	/**
	 * 删除操作
	 * 
	 * @param ck_ids
	 *            ids,可能为数组
	 * @return 响应消息封装
	 */
	@DeleteMapping
	public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
		try {
			// ck_ids is null when no id parameter is sent, and repeated id parameters arrive as an
			// array. A false result gives DELETE.error() without a cause, separate from the
			// exception path below, which passes the exception.
			if (busEntityService.delete(ck_ids))
				return RESTUtil.DELETE.ok();
			else
				return RESTUtil.DELETE.error();
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}

	
	/**
	 * 用于dynatree Lazy树模式
	 * 
	 * @return 响应消息封装
	 */
	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session,
			@RequestParam(value = "id", required = false) String id) {
		try {
			// The toString of the service result is sent as the body with status 200. The optional
			// id is passed as given, so it may be null.
			return new ResponseEntity(busEntityService.getCatagorys(id).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			// On failure the body is empty and the status is 500, with no RESTUtil error wrapping.
			return new ResponseEntity("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
