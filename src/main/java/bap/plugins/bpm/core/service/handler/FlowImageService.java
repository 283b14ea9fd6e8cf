/*
 * Renders a process definition as a PNG by reading its stored BPMN XML from the repository and
 * parsing it with the shared XML factory and converter from BPSingleton into a BpmnModel. It then
 * passes that model, the engine's configured fonts and its class loader to the injected diagram
 * generator.
 */
package bap.plugins.bpm.core.service.handler;

import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.singleton.BPSingleton;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.image.ProcessDiagramGenerator;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * @action	流程图片服务：根据流程定义当前的XML资源生成PNG流程图
 */
@Service
public class FlowImageService {

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private ProcessDiagramGenerator processDiagramGenerator;

	@Autowired
	private SpringProcessEngineConfiguration springProcessEngineConfiguration;

	/**
	 * @action	生成流程定义的PNG图片（读取资源表中的XML，不使用引擎缓存，以便反映直接更新后的资源）
	 * @param proDefId 流程定义ID
	 * @return PNG图片流
	 */
	public InputStream getProcessImage(String proDefId) {
		// The query sits outside the try, so its errors propagate unwrapped; an unknown id gives
		// null, and the NullPointerException in the resource line below is caught and wrapped.
		ProcessDefinition proDef = repositoryService.createProcessDefinitionQuery().processDefinitionId(proDefId).singleResult();
		try (InputStream xml = repositoryService.getResourceAsStream(proDef.getDeploymentId(), proDef.getResourceName())) {
			XMLStreamReader xtr = BPSingleton.getXMLInputFactoryInstance().createXMLStreamReader(new InputStreamReader(xml, "UTF-8"));
			BpmnModel bpmnModel = BPSingleton.getBpmnXMLConverterInstance().convertToBpmnModel(xtr);
			// The XML stream closes when the try ends; the returned image stream is a separate one
			// for the caller to close.
			return processDiagramGenerator.generateDiagram(bpmnModel, "png",
					springProcessEngineConfiguration.getActivityFontName(),
					springProcessEngineConfiguration.getLabelFontName(),
					springProcessEngineConfiguration.getAnnotationFontName(),
					springProcessEngineConfiguration.getClassLoader());
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("生成流程图片失败。", e);
			// Every failure after the lookup is logged and rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
