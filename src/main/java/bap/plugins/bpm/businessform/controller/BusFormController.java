/*
 * Serves the HTML pages for business forms under the "busform" path. Each GET handler fills the
 * Spring model map and returns a view name built from jspPath. The list, update and add handlers
 * load the category list and the form definition list from the two injected services so that those
 * pages can offer them for selection. The list handler also passes the request mapping and the
 * generated request-attribute HTML, and preView puts the stored form HTML for an id into the
 * model.
 */
package bap.plugins.bpm.businessform.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.businessform.service.BusFormService;
import bap.plugins.bpm.formdefinition.service.FormDefinitionService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("busform")
public class BusFormController extends BaseController{

	@Autowired
	private BusFormService busFormService;
	
	@Autowired
	private FormDefinitionService formDefinitionService;
	
	/**
	 * View names are this prefix plus the page name; for example, "bpm/busform/" + "list" gives
	 * "bpm/busform/list".
	 */
	private String jspPath = "bpm/busform/";
	private String requestMapping = "busform";
	
	@GetMapping("list")
	public String list(Map<String, Object> map){
		// Under the key "rm" the list page gets the same base path that the class-level
		// @RequestMapping uses.
		map.put("rm", requestMapping);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("catagoryList", busFormService.getCatagorys());
		map.put("formDefList", formDefinitionService.getFormDefinitions());
		return jspPath+"list";
	}
	
	@GetMapping("detail/{id}")
	public String detail(Map<String, Object> map, @PathVariable("id") String id){
		return jspPath+"detail";
	}
	
	@GetMapping("update/{id}")
	public String update(Map<String, Object> map, @PathVariable("id") String id){
		map.put("catagoryList", busFormService.getCatagorys());
		map.put("formDefList", formDefinitionService.getFormDefinitions());
		return jspPath+"update";
	}
	
	@GetMapping("add")
	public String add(Map<String, Object> map, @RequestParam(value="id", required=false) String id){
		map.put("catagoryList", busFormService.getCatagorys());
		map.put("formDefList", formDefinitionService.getFormDefinitions());
		return jspPath+"add";
	}
	
	@GetMapping("design")
	public String design(Map<String, Object> map){
		return jspPath+"design";
	}
	
	@GetMapping("preView")
	public String preView(Map<String, Object> map, @RequestParam(value="id", required=false) String id){
		// The id is optional, so it may be null here; the service result is read for its
		// "busFormHtml" entry, and that string alone goes to the model.
		map.put("busFormHtml", busFormService.getBusFormHtml(id).getString("busFormHtml"));
		return jspPath+"preView";
	}
	
}
