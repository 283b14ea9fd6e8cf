/*
 * Serves the JSP pages for serial-number management under the "serialnumber" path. Each handler
 * fills the model map and returns a view name made of jspPath plus the page name. The list, update
 * and add pages receive every BuildType constant so their forms can offer the choices. The list
 * page also gets the mapping prefix and generated request-attribute HTML.
 */
package bap.plugins.bpm.serialnumber.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.serialnumber.domain.enums.BuildType;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Bpm流水号页面控制器
 */
@Controller
@RequestMapping("serialnumber")
public class SerialNumberController extends BaseController {

	/**
	 * View names are this prefix plus the page name, e.g. "bpm/serialNumber/list".
	 */
	private String jspPath = "bpm/serialNumber/";

	private String requestMapping = "serialnumber";

	@GetMapping("list")
	public String list(Map<String, Object> map) {
		// The list view reads this prefix as "rm".
		map.put("rm", requestMapping);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("buildTypes", BuildType.values());
		return jspPath + "list";
	}

	@GetMapping("detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable("id") String id) {
		return jspPath + "detail";
	}

	@GetMapping("update/{id}")
	public String update(Map<String, Object> map, @PathVariable("id") String id) {
		map.put("buildTypes", BuildType.values());
		return jspPath + "update";
	}

	@GetMapping("add")
	public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
		map.put("buildTypes", BuildType.values());
		return jspPath + "add";
	}
}
