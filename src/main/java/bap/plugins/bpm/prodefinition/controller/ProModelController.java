/*
 * Resolves JSP views under bpm/promodel/ for the process-model list, detail, update and add pages.
 * The list, update and add pages get the category list from ProModelService in the model map. The
 * list page also receives the request-mapping prefix and generated request-attribute HTML.
 */
package bap.plugins.bpm.prodefinition.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.prodefinition.service.ProModelService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("promodel")
public class ProModelController extends BaseController{

	@Autowired()
	private ProModelService proModelService;
	
	/**
	 * Prefix joined to each page name, e.g. "bpm/promodel/" + "list" gives the view
	 * "bpm/promodel/list".
	 */
	private String jspPath = "bpm/promodel/";
	private String requestMapping = "promodel";
	
	@GetMapping("list")
	public String list(Map<String, Object> map) {
		map.put("rm",requestMapping);
		// Request-attribute HTML from CTProcesser is put in the model only for the list page.
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("catagoryList",proModelService.getCatagorys());

		return jspPath + "list";
	}

	@GetMapping("detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable("id") String id) {
		return jspPath + "detail";
	}

	@GetMapping("update/{id}")
	public String update(Map<String, Object> map, @PathVariable("id") String id) {
		map.put("catagoryList",proModelService.getCatagorys());
		
		return jspPath + "update";
	}

	@GetMapping("add")
	public String add(Map<String, Object> map, @RequestParam(value="id",required = false)String id) {
		map.put("catagoryList",proModelService.getCatagorys());
		return jspPath + "add";
	}

}
