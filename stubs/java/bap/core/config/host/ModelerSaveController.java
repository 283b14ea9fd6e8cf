package bap.core.config.host;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

import bap.plugins.bpm.core.service.BPModelService;

/**
 * Platform stand-in for the process modeler's save: PUT /modeler/model/{modelId}/save with the model's editor JSON
 * (json_xml) and, optionally, its SVG picture (svg_xml), handed to the plug-in as the modeler would.
 */
@Controller
public class ModelerSaveController {

	@Autowired
	private BPModelService bpModelService;

	@PutMapping("modeler/model/{modelId}/save")
	public ResponseEntity<String> save(@PathVariable("modelId") String modelId, @RequestParam("json_xml") String json,
			@RequestParam(value = "svg_xml", required = false) String svg) {
		bpModelService.addModelEditorSourceAutoConf(modelId, json);
		if (svg != null && !svg.isEmpty()) {
			bpModelService.addModelEditorSourceExtra(modelId, svg);
		}
		return new ResponseEntity<>(new JSONObject().put("success", true).toString(), HttpStatus.OK);
	}
}
