/*
 * Parses process-designer model JSON and walks its nested childShapes tree recursively. Each shape
 * whose stencil id is UserTask gets its properties.tasklisteners rewritten to hold its foreign
 * listeners followed by one entry per TASK_LISTENERS row. The tree is mutated in place and
 * serialized back, with one ObjectMapper passed down for parsing and node creation.
 */
package bap.plugins.bpm.core.service.handler;

import bap.plugins.bpm.core.service.listener.TaskAssignListener;
import bap.plugins.bpm.core.service.listener.TaskCompleteListener;
import bap.plugins.bpm.core.service.listener.TaskCreateListener;
import bap.plugins.bpm.core.singleton.BPSingleton;

import java.io.IOException;

import org.activiti.engine.delegate.TaskListener;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 
 * @action	流程模型处理服务：保存模型前为其加上本模块的配置
 */
@Service
public class BPMModelHandlerService {

	/**本模块的任务监听器：事件 -> 监听器类**/
	private static final String[][] TASK_LISTENERS = {
			{ TaskListener.EVENTNAME_CREATE, TaskCreateListener.class.getName() },
			{ TaskListener.EVENTNAME_ASSIGNMENT, TaskAssignListener.class.getName() },
			{ TaskListener.EVENTNAME_COMPLETE, TaskCompleteListener.class.getName() } };

	/**
	 * @action	为模型编辑器JSON中的每个用户任务挂上本模块的任务监听器（创建、指派、完成），保留其它监听器
	 * @param modelEditorSource 流程设计器提交的模型JSON
	 * @return 配置后的模型JSON
	 */
	public String modelEditorSourceAutoConf(String modelEditorSource) throws IOException {
		ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
		// The cast requires the root to be a JSON object; malformed text makes readTree throw the
		// declared IOException.
		ObjectNode modelNode = (ObjectNode) objectMapper.readTree(modelEditorSource);
		configShapes(modelNode, objectMapper);
		return modelNode.toString();
	}

	private void configShapes(JsonNode parentNode, ObjectMapper objectMapper) throws IOException {
		// A shape without childShapes ends the recursion.
		JsonNode childShapes = parentNode.get("childShapes");
		if (childShapes == null) {
			return;
		}
		for (JsonNode shape : childShapes) {
			JsonNode stencil = shape.get("stencil");
			// When id is absent, path() yields a missing node whose text is empty, so this test
			// never dereferences null.
			if (stencil != null && "UserTask".equals(stencil.path("id").asText())) {
				configUserTask((ObjectNode) shape, objectMapper);
			}
			// Every shape is recursed into, user tasks included, so tasks nested inside container
			// shapes are reached too.
			configShapes(shape, objectMapper);
		}
	}

	private void configUserTask(ObjectNode shape, ObjectMapper objectMapper) throws IOException {
		ObjectNode properties = shape.has("properties") ? (ObjectNode) shape.get("properties") : shape.putObject("properties");
		JsonNode listenersNode = properties.get("tasklisteners");
		// The property may arrive as a JSON string; an empty string counts as no listeners, and
		// any other text is parsed into a tree.
		if (listenersNode != null && listenersNode.isTextual()) {
			listenersNode = listenersNode.asText().isEmpty() ? null : objectMapper.readTree(listenersNode.asText());
		}
		ObjectNode newListenersNode = objectMapper.createObjectNode();
		ArrayNode taskListeners = newListenersNode.putArray("taskListeners");
		if (listenersNode != null && listenersNode.get("taskListeners") != null) {
			for (JsonNode listener : listenersNode.get("taskListeners")) {
				// Dropping entries whose className is one of ours stops reruns from duplicating
				// them: one custom listener plus our three ends as four entries, not seven.
				if (!isOwnListener(listener.path("className").asText())) {
					taskListeners.add(listener);
				}
			}
		}
		for (String[] eventAndClass : TASK_LISTENERS) {
			ObjectNode listener = taskListeners.addObject();
			listener.put("event", eventAndClass[0]);
			listener.put("implementation", eventAndClass[1]);
			// Both fields carry the class name, and isOwnListener matches on className alone.
			listener.put("className", eventAndClass[1]);
		}
		// Always stored back as an object node, even when it came in as a string.
		properties.set("tasklisteners", newListenersNode);
	}

	private boolean isOwnListener(String className) {
		for (String[] eventAndClass : TASK_LISTENERS) {
			if (eventAndClass[1].equals(className)) {
				return true;
			}
		}
		return false;
	}
}
