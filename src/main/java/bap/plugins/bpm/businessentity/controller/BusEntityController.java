/*
 * Serves the business entity pages: each GET handler fills the Spring model map and returns a view
 * name made from jspPath plus the page name. For example, list returns "bpm/busentity/list". The
 * list, add and update pages get the category list from BusEntityService. Add and update also get
 * every FieldDataType constant. The detail handler puts nothing into the model.
 */
package bap.plugins.bpm.businessentity.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessentity.service.BusEntityService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 业务实体前端mvc控制类
 */
@Controller
@RequestMapping("busentity")
public class BusEntityController extends BaseController
{
	@Autowired
	private BusEntityService busEntityService;
	/**
	 * View names are this prefix plus the page name, so the add handler resolves to
	 * "bpm/busentity/add".
	 */
	private String jspPath = "bpm/busentity/";
	/**
	 * Passed to the list page as "rm" and equal to the class-level request mapping path.
	 */
	private String requestMapping = "busentity";

	
	/**
	 * 转向业务实体列表
	 * @param map
	 * @return 列表视图名
	 */
	@GetMapping("list")
	public String list(Map<String, Object> map) {
		map.put("rm", requestMapping);
		// Gives the list page the markup from CTProcesser.generateRequestHtml() under the key
		// requestAttributeHtml.
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("catagoryList", busEntityService.getCatagorys());
		return jspPath + "list";
	}

	
	/**
	 * 转向业务实体详情
	 * 
	 * @param map
	 * @return 详情视图名
	 */
	@GetMapping("detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable("id") String id) {
		return jspPath + "detail";
	}

	
	/**
	 * 转向业务实体修改
	 * 
	 * @param map
	 * @return 修改视图名
	 */
	@GetMapping("update/{id}")
	public String update(Map<String, Object> map, @PathVariable("id") String id) {
		map.put("catagoryList", busEntityService.getCatagorys());
		// Exposes all four FieldDataType constants (STRING, INT, DATE, LOB) so the page can offer
		// a type for each field.
		map.put("fieldDataTypes", FieldDataType.values());
		return jspPath + "update";
	}

	
	/**
	 * 转向业务实体增加
	 * 
	 * @param map
	 * @return 增加视图名
	 */
	@GetMapping("add")
	public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
		// Same two model entries as the update page, so both pages can build their category and
		// field type choices.
		map.put("catagoryList", busEntityService.getCatagorys());
		map.put("fieldDataTypes", FieldDataType.values());
		return jspPath + "add";
	}
}
