/*
 * Serves the list page at proruntask/wait/list. It puts the request mapping under "rm", the
 * request-attribute HTML and the category list from ProRunTaskWaitService into the model, then
 * returns a view name.
 */
package bap.plugins.bpm.proruntask.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.proruntask.service.ProRunTaskWaitService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 等待流程实例Controller
 */
@Controller
@RequestMapping("proruntask/wait")
public class ProRunTaskWaitController extends BaseController {

	// ProRunTaskWaitService
	@Autowired
	private ProRunTaskWaitService proRunTaskWaitService;

	// JSP路径
	private String jspPath = "bpm/proruntask/";

	// Request路径
	private String requestMapping = "proruntask/wait";

	/**
	 * list
	 * 
	 * @param map
	 * @return
	 */
	@GetMapping("list")
	public String list(Map<String, Object> map) {
		// 放入
		map.put("rm", requestMapping);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		map.put("catagoryList", proRunTaskWaitService.getCatagorys());
		// Resolves to the view bpm/proruntask/wait.
		return jspPath + "wait";
	}

}
