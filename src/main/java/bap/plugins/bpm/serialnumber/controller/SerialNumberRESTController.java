/*
 * Exposes serial-number create, read, update and soft delete as JSON under "rest/serialnumber".
 * Each handler delegates to SerialNumberService and wraps the result with the RESTUtil helper for
 * its HTTP verb. Every handler catches any exception, logs it through LoggerBox with a message
 * naming the operation, and returns that helper's error response instead of propagating it. The
 * init binder runs before put and post bind their SerialNumber argument, so a posted buildType
 * ordinal reaches the entity as a BuildType.
 */
package bap.plugins.bpm.serialnumber.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.serialnumber.domain.SerialNumber;
import bap.plugins.bpm.serialnumber.domain.enums.BuildType;
import bap.plugins.bpm.serialnumber.propertyeditor.CustomBuildTypeEditor;
import bap.plugins.bpm.serialnumber.service.SerialNumberService;
import bap.util.rest.RESTUtil;

import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Bpm流水号REST接口控制器
 */
@Controller
@RequestMapping("rest/serialnumber")
public class SerialNumberRESTController extends BaseController {
	@Autowired
	private SerialNumberService serialNumberService;

	/**
	 * Without this editor, form text such as "1" for buildType would not be read as an ordinal;
	 * with it, "1" becomes INCREASE.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(BuildType.class, new CustomBuildTypeEditor());
	}

	/**
	 * The Page is bound from request parameters; the service merges its search and order
	 * conditions, fills total and data, and returns the whole page as JSON.
	 */
	@GetMapping
	public ResponseEntity<String> get(Page page) {
		try {
			return RESTUtil.GET.ok(serialNumberService.get2JSON(page));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	@GetMapping("{id}")
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return RESTUtil.GET.ok(serialNumberService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * The service loads the stored row by the bound entity's id and copies only the editable
	 * fields onto it.
	 */
	@PutMapping("{id}")
	public ResponseEntity<String> put(SerialNumber serialNumber) {
		try {
			return RESTUtil.PUT.ok(serialNumberService.put2JSON(serialNumber));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}

	@PostMapping
	public ResponseEntity<String> post(SerialNumber serialNumber) {
		try {
			return RESTUtil.POST.ok(serialNumberService.post2JSON(serialNumber));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}

	/**
	 * When no id parameter is sent, the array is null; the service loop then throws, and the catch
	 * returns an error response.
	 */
	@DeleteMapping
	public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
		try {
			// A false result maps to an error response without an exception.
			if (serialNumberService.delete(ck_ids)) {
				return RESTUtil.DELETE.ok();
			} else {
				return RESTUtil.DELETE.error();
			}
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}
}
