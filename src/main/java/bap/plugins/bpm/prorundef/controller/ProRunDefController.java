/*
 * Serves the page views for process model management. Each GET handler fills the model map and
 * returns a JSP view name under a fixed folder prefix. list, update and add put the process
 * category list into the map. list also adds the mapping prefix and generated request HTML. detail
 * adds nothing.
 */
package bap.plugins.bpm.prorundef.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.prorundef.service.ProRunDefService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 业务流程模型配置控制器
 * 
 *
 */
@Controller
@RequestMapping("prorundef")
public class ProRunDefController extends BaseController {

	@Autowired
	private ProRunDefService proDefRunService;

	/**
	 * The prefix is joined to a page name: "bpm/prorundef/" plus "list" gives
	 * "bpm/prorundef/list".
	 */
	private String jspPath = "bpm/prorundef/"; // 默认jsp前缀

	private String requestMapping = "prorundef"; // 默认requestMapping

	@GetMapping("list")
	public String list(Map<String, Object> map) {
		// The page receives the mapping under the key "rm".
		map.put("rm", requestMapping);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		// 业务流程模型分类
		map.put("catagoryList",proDefRunService.getCatagorys());
		return this.jspPath + "list";
	}

	@GetMapping("detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable("id") String id) {
		// The id path value is not read here.
		return this.jspPath + "detail";
	}

	@GetMapping("update/{id}")
	public String update(Map<String, Object> map, @PathVariable("id") String id) {
		// 业务流程模型分类
		map.put("catagoryList",proDefRunService.getCatagorys());
		return this.jspPath + "update";
	}

	@GetMapping("add")
	public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
		// 业务流程模型分类
		map.put("catagoryList",proDefRunService.getCatagorys());
		return this.jspPath + "add";
	}

}
