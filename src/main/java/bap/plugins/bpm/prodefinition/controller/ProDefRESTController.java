/*
 * Serves process-definition data over REST under rest/prodef. Two endpoints return single-record
 * JSON and picture JSON from ProDefService. A third streams raw image or XML resource bytes chosen
 * by resourceType from BPDefinitionService. The JSON endpoints log any exception and answer with
 * the RESTUtil error entity instead of letting it propagate.
 */
package bap.plugins.bpm.prodefinition.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.prodefinition.service.ProDefService;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.util.rest.RESTUtil;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.RepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/prodef")
public class ProDefRESTController extends BaseController{

	@Autowired
	private ProDefService proDefService;
	@Autowired
	private BPModelService bpModelService;
	
	@SuppressWarnings("rawtypes")
	@Autowired
	private BPDefinitionService bpDefinitionService;
	
	@Autowired
	private RepositoryService repositoryService;
	
	/**
	 * rest/prodef/{id}
	 * 获得指定id的数据
	 */
	@GetMapping("{id}")
	public ResponseEntity<String> get(@PathVariable("id")String id){
		// Any exception from the service is logged and converted to an error entity, so the client
		// receives an error response rather than a servlet failure.
		try {
			return RESTUtil.GET.ok(proDefService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}


	/**
	 * rest/prodef/getProPicture/{id}
	 * 获得指定id的流程图片
	 */
	@GetMapping("getProPicture/{id}")
	public ResponseEntity<String> getProPicture(@PathVariable("id")String id){
		try {
			return RESTUtil.GET.ok(proDefService.getProPicture2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * 按流程定义ID输出图片或XML资源
	 */
	@RequestMapping(value = "/resource/read")
	public void loadByProcessDefinition(HttpServletRequest request,
            @RequestParam(value = "proDefID", required = false)String proDefID,
            @RequestParam(value = "resourceType", required = false)String resourceType,
            HttpServletResponse response) throws Exception{
		
		// The wildcard CORS header lets pages from any origin read the streamed image or XML.
		response.setHeader("Access-Control-Allow-Origin", "*");
		// Stays null when resourceType is absent or is neither "image" nor "xml", and that null is
		// still handed to the writer below.
		InputStream inputStream = null;
		// Putting the literal first avoids a NullPointerException, since the optional resourceType
		// parameter may be null.
		if ("image".equals(resourceType)) {
			inputStream = bpDefinitionService.getProDefImageResourceByProDefId(proDefID);
		} else if ("xml".equals(resourceType)) {
			inputStream = bpDefinitionService.getProDefXMLResourceByProDefId(proDefID);
		}
		// Copies the stream's bytes to the response body; failures here propagate, because this
		// method declares throws Exception and has no catch.
		BpmUtil.responseWriteInputStreamByte(response, inputStream);
	}
	
}
