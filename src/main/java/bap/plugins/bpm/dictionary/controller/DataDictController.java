/*
 * Serves the data dictionary's JSP pages: list, detail, update and add. Each handler fills the
 * Spring model map and returns a view name under bpm/datadict/. The list, update and add pages
 * also receive the category list from DataDicService.
 */
package bap.plugins.bpm.dictionary.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.dictionary.service.DataDicService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("datadict")
public class DataDictController extends BaseController{
	
	@Autowired
	private DataDicService dataDicService;
	
	/**
	 * View names are this prefix plus the page name, so list returns bpm/datadict/list.
	 */
	private String jspPath = "bpm/datadict/";
	private String requestMapping = "datadict";
	
	@GetMapping(value = "list")
	public String list(Map<String,Object> map){
		// Gives the view the controller's base mapping under the key rm.
		map.put("rm", requestMapping);
		// Request-attribute HTML produced by CTProcesser is handed to the page as a prebuilt
		// string.
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("catagoryList", dataDicService.getCatagorys());
		return jspPath+"list";
	}
	
	@GetMapping(value="detail/{id}")
	public String detail(Map<String,Object> map,@PathVariable(value = "id")String id){
		return jspPath+"detail";
	}
	
	@GetMapping(value="update/{id}")
	public String update(Map<String,Object> map,@PathVariable(value = "id")String id){
		map.put("catagoryList", dataDicService.getCatagorys());
		return jspPath+"update";
	}
	
	@GetMapping(value="add")
	public String add(Map<String,Object> map,@RequestParam(value = "id",required = false)String id){
		map.put("catagoryList", dataDicService.getCatagorys());
		return jspPath+"add";
	}
	
	

}
