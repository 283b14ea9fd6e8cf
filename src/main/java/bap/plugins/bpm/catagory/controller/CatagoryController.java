/*
 * Serves the category admin pages. Each GET handler fills the Spring model map and returns a
 * logical view name made of jspPath plus the page name, so "list" resolves to "bpm/catagory/list".
 * The list, add and update handlers each load the parent-category list from CatagoryService and
 * every CatagoryType constant, so the page can offer them as choices.
 */
package bap.plugins.bpm.catagory.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.catagory.service.CatagoryService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "catagory")
public class CatagoryController extends BaseController {
	
	
	@Autowired
	private CatagoryService catagoryService;
	
	/**
	 * Shared prefix for every returned view name; changing it moves all four template lookups.
	 */
	private String jspPath = "bpm/catagory/";
	private String requestMapping = "catagory";


	// 列表
	@GetMapping(value = "list")
	public String list(Map<String, Object> map) {
		// rm carries the mapping prefix to the page and matches the class-level "catagory"
		// mapping.
		map.put("rm", requestMapping);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		
		map.put("parentList", catagoryService.getCatagorys());
		// 获得所有分类类型
		map.put("catagorys", CatagoryType.values());

		// 返回逻辑视图名
		return jspPath + "list";
	}

	// 详情
	@GetMapping(value = "detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable(value = "id") String id) {
		// Returns the detail view without putting anything into the model.
		return jspPath + "detail";
	}

	// 更新
	@GetMapping(value = "update/{id}")
	public String update(Map<String, Object> map, @PathVariable(value = "id") String id,
			@RequestParam(value = "parentId", required = false) String parentId) {

		// 父分类集合
		map.put("parentList", catagoryService.getCatagorys());
		
		// 获得所有分类类型
		map.put("catagorys", CatagoryType.values());

		return jspPath + "update";
	}

	// 跳转到添加页面
	@GetMapping(value = "add")
	public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "parentId", required = false) String parentId) {

		// 父分类集合
		map.put("parentList", catagoryService.getCatagorys());
		
		// 获得所有分类类型
		map.put("catagorys", CatagoryType.values());

		return jspPath + "add";
	}

}
