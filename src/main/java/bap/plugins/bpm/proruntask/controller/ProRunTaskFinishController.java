/*
 * Serves the list page at proruntask/finish/list. It puts the request mapping under "rm", the
 * request-attribute HTML and the category list from ProRunTaskFinishService into the model, then
 * returns a view name.
 */
package bap.plugins.bpm.proruntask.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.proruntask.service.ProRunTaskFinishService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 完成流程实例Controller
 */
@Controller
@RequestMapping("proruntask/finish")
public class ProRunTaskFinishController extends BaseController {

	// ProRunTaskFinishService
	@Autowired
	private ProRunTaskFinishService proRunTaskFinishService;

	// JSP路径
	private String jspPath = "bpm/proruntask/";

	// Request路径
	private String requestMapping = "proruntask/finish";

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
		map.put("catagoryList", proRunTaskFinishService.getCatagorys());
		// Resolves to the view bpm/proruntask/finish.
		return jspPath + "finish";
	}

}
