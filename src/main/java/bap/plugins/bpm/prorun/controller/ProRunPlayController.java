/*
 * Spring MVC controller under "pro_play" that prepares data for drawing a process instance's
 * diagram. It reads the historic instance, finds its definition and that definition's diagram
 * layout, and works out which activities are current and which have run. These go into the model
 * as JSON arrays and layout nodes, and the request returns the show_diagram JSP.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.controller.BaseController;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.prorun.service.BPMBaseService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.DiagramLayout;
import org.activiti.engine.repository.ProcessDefinition;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程运行流程图预览
 */
@Controller
@RequestMapping("pro_play")
public class ProRunPlayController extends BaseController {

	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPDefinitionService bpDefinitionService;
	@Autowired
	private BPActivityService bpActivityService;
	@SuppressWarnings("unused")
	@Autowired
	private BPMBaseService bpmBaseService;

	private String jspPath = "bpm/prorun/workflow/";

	/**
	 * Builds the diagram view for one process instance id.
	 */
	@RequestMapping("show_diagram")
	public String show_diagram(HttpSession session, HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "proInsId", required = false) String proInsId,
			Map<String, Object> map,
			@RequestParam(value = "templateJPG", required = false) String templateJPG,
			@RequestParam(value = "visitID", required = false) String visitID) {

		// Permits a browser page from any origin to read this response.
		response.setHeader("Access-Control-Allow-Origin", "*");

		HistoricProcessInstance historicProcessInstance = bpInstanceService
				.getHisProInstByProInstId(proInsId);
		// The definition id is taken from the historic instance, so ended instances can be drawn
		// too.
		ProcessDefinition processDefinition = bpDefinitionService
				.getProDefByProDefId(historicProcessInstance
						.getProcessDefinitionId());
		DiagramLayout processDiagramLayout = bpDefinitionService
				.getDiagramLayoutByProDefId(processDefinition.getId());// 获取流程图元素坐标，框信息

		List<String> highlightedActivityIds = null;
		// A null end time means the instance is still running, so only then are current activities
		// highlighted; gateways are left out of that list.
		if (historicProcessInstance.getEndTime() == null) {// 流程进行中
			highlightedActivityIds = bpInstanceService
					.getCurrentActivitiIdsExcludeGatewayUseAPI(proInsId);// 获取该流程当前所在的ActivityId
		} else {
			// Ended instances highlight nothing, giving an empty JSON array rather than null.
			highlightedActivityIds = Collections.emptyList();
		}
		List<HistoricActivityInstance> hisActList = bpActivityService
				.getHisActivityInstances(proInsId);

		// 已经执行了的流程节点 Id
		JSONArray hisActIdJSONArray = new JSONArray();
		// One entry per historic activity instance, so an activity that ran twice appears twice.
		for (HistoricActivityInstance historicActivityInstance : hisActList) {
			hisActIdJSONArray.put(historicActivityInstance.getActivityId());
		}

		map.put("processDefinitionId", processDefinition.getId());// 流程编号
		map.put("hightLightActIds", new JSONArray(highlightedActivityIds));// 高亮显示当前步骤Ids

		map.put("hisActIds", hisActIdJSONArray);// 执行过的节点集合
		// Layout nodes give the page the coordinates and boxes of each diagram element.
		map.put("diagramNodes", processDiagramLayout.getNodes());
		map.put("templateJPG", templateJPG);

		return jspPath + "show_diagram";
	}

}
