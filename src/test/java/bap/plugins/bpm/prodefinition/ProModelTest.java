/*
 * Covers process models: their pages, create, read, update and delete through the REST API checked
 * against the Activiti RepositoryService, the refusal of duplicate names, and deployment. The
 * deployment tests use ProcessFixture.deploy and then inspect the outcome from three sides: the
 * model's JSON, the Activiti repository, and the plugin's settings read through ProDefSetService.
 * Deployed BPMN is fetched as XML from the prodef resource endpoint and parsed with the shared
 * BPSingleton converter. The listener and condition checks therefore look at the XML that endpoint
 * serves.
 */
package bap.plugins.bpm.prodefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.WebTestBase;
import bap.plugins.bpm.core.service.listener.TaskAssignListener;
import bap.plugins.bpm.core.service.listener.TaskCompleteListener;
import bap.plugins.bpm.core.service.listener.TaskCreateListener;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.strongbox.prodefset.service.ProDefSetService;

public class ProModelTest extends WebTestBase {

	/**
	 * This is the user id the deployed definition must be startable by. It is compared only as an
	 * opaque string.
	 */
	private static final String ADMIN_ID = "402881f7347e754501347e9d325c0003";

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Test
	public void pagesOpen() throws Exception {
		for (String page : new String[] { "list", "add", "detail/x", "update/x" }) {
			mvc.perform(get("/promodel/" + page).session(session)).andExpect(view().name("bpm/promodel/" + page.replace("/x", "")));
		}
	}

	@Test
	public void createListGetUpdateDeleteWithItsActivitiModel() throws Exception {
		JSONArray tree = new JSONArray(body(get("/rest/promodel/lazy_tree").session(session)));
		assertEquals("PRO_TYPE", tree.getJSONObject(0).getString("nodeType"));
		String name = unique("报销");
		// Creating a model also creates an Activiti model with the same name, whose editor source
		// contains a "canvas" key.
		JSONObject model = ProcessFixture.createModel(mvc, session, name);
		String id = model.getString("id"), actModelId = model.getString("actModelID");
		assertEquals(name, repositoryService.getModel(actModelId).getName());
		assertTrue(new String(repositoryService.getModelEditorSource(actModelId), "UTF-8").contains("\"canvas\""));

		// A like search on the generated name must match exactly one model under the first
		// category.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "like").put("searchVal", name)).toString();
		String catagoryId = tree.getJSONObject(0).getString("id");
		assertEquals(1, json(get("/rest/promodel").param("parentId", catagoryId).param("searchCondition", search).session(session)).getInt("total"));
		assertEquals(name, json(get("/rest/promodel/" + id).session(session)).getString("name"));

		// update copies the model's current category into the PUT, so only the name and
		// description change. The Activiti model's name must follow the change.
		json(update(id, actModelId, name + "改"));
		assertEquals(name + "改", json(get("/rest/promodel/" + id).session(session)).getString("name"));
		assertEquals(name + "改", repositoryService.getModel(actModelId).getName());

		json(delete("/rest/promodel").param("id", id).session(session));
		// The check after the delete drops parentId and searches by name alone.
		assertEquals(0, json(get("/rest/promodel").param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void anExistingModelNameIsRefused() throws Exception {
		String name = unique("请假");
		JSONObject first = ProcessFixture.createModel(mvc, session, name);
		JSONObject second = ProcessFixture.createModel(mvc, session, unique("出差"));
		String catagoryId = json(get("/rest/promodel/" + first.getString("id")).session(session)).getJSONObject("catagory").getString("id");

		// A new model with a name already in use is refused with HTTP 500 and a body containing
		// the refusal text. Renaming a different model to that name is refused in the same way.
		mvc.perform(post("/rest/promodel").param("name", name).param("catagory.id", catagoryId).session(session))
				.andExpect(status().isInternalServerError()).andExpect(content().string(containsRefusal()));
		mvc.perform(update(second.getString("id"), second.getString("actModelID"), name))
				.andExpect(status().isInternalServerError()).andExpect(content().string(containsRefusal()));
		// Saving the first model under its own name is accepted, and Activiti still holds exactly
		// one model with that name.
		json(update(first.getString("id"), first.getString("actModelID"), name));
		assertEquals(1, repositoryService.createModelQuery().modelName(name).count());
	}

	@Test
	public void deployMakesTheDefinitionAndItsInitialSettings() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		JSONObject model = json(get("/rest/promodel/" + process.proModelId()).session(session));
		// Deploying marks the model released and records the new definition id on it.
		assertTrue(model.getJSONObject("isReleased").getBoolean("value"));
		assertEquals(process.proDefId(), model.getString("proDefID"));
		ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionId(process.proDefId()).singleResult();
		assertEquals(model.getJSONObject("catagory").getString("id"), definition.getCategory());
		// Exactly one definition with this id is startable by that user.
		assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionId(process.proDefId()).startableByUser(ADMIN_ID).count());

		ProTaskSet apply = proDefSetService.getProTaskSet(process.proDefId(), ProcessFixture.APPLY);
		ProTaskSet approve = proDefSetService.getProTaskSet(process.proDefId(), ProcessFixture.APPROVE);
		// Deployment creates initial task settings: the apply task gets START, and the approve
		// task gets SAMEASSIGNEE and references the apply task's settings.
		assertEquals(TaskUserType.START, apply.getTaskUserType());
		assertEquals(TaskUserType.SAMEASSIGNEE, approve.getTaskUserType());
		assertEquals(apply.getId(), approve.getProTaskSet().getId());
	}

	@Test
	public void deployedUserTasksCarryThePluginTaskListeners() throws Exception {
		BpmnModel bpmn = deployedBpmn(ProcessFixture.deploy(mvc, session, context).proDefId());
		List<UserTask> tasks = bpmn.getMainProcess().findFlowElementsOfType(UserTask.class);
		assertEquals(2, tasks.size());
		// Both sides are TreeMaps keyed by event, so the comparison ignores listener order. Each
		// task's class listeners must map exactly these three events to the plugin's listener
		// classes.
		Map<String, String> expected = new TreeMap<>(Map.of("create", TaskCreateListener.class.getName(),
				"assignment", TaskAssignListener.class.getName(), "complete", TaskCompleteListener.class.getName()));
		for (UserTask task : tasks) {
			Map<String, String> listeners = new TreeMap<>();
			for (ActivitiListener listener : task.getTaskListeners()) {
				assertEquals("class", listener.getImplementationType());
				listeners.put(listener.getEvent(), listener.getImplementation());
			}
			// The task id serves as the failure message, naming the task whose listeners differ.
			assertEquals(task.getId(), expected, listeners);
		}
	}

	@Test
	public void gatewayFlowSettingsAreInitialisedAndWrittenIntoTheDefinition() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		ProGateWaySet gateWay = proDefSetService.getProGateWaySetByGateWayKey(process.proDefId(), ProcessFixture.GATEWAY);
		// The gateway's settings record the task that comes before it and start in SELECTTRAN
		// mode.
		assertEquals(ProcessFixture.APPLY, gateWay.getBeforeTaskKey());
		assertEquals(GateWayTranMode.SELECTTRAN, gateWay.getGateWayTranMode());
		BpmnModel bpmn = deployedBpmn(process.proDefId());
		for (String[] flowAndTarget : new String[][] { { "flowA", ProcessFixture.APPROVE }, { "flowB", "endevent1" } }) {
			ProFlowCondSet flow = proDefSetService.getProFlowCondSet(gateWay, flowAndTarget[0]);
			assertEquals(flowAndTarget[1], flow.getAfterNodeKey());
			// Each flow's initial condition compares the apply task's flow-condition variable with
			// the flow's target key. For example, flowB gives ${BPM_FLOWCONDVAR_ followed by
			// APPLY, then =='endevent1'}. The deployed XML must carry the same expression on that
			// sequence flow.
			assertEquals("${BPM_FLOWCONDVAR_" + ProcessFixture.APPLY + "=='" + flowAndTarget[1] + "'}", flow.getFlowCond());
			assertEquals(flow.getFlowCond(), ((SequenceFlow) bpmn.getMainProcess().getFlowElement(flowAndTarget[0])).getConditionExpression());
		}
	}

	@Test
	public void aModelWithoutAProcessIsNotDeployedNorMarkedReleased() throws Exception {
		JSONObject model = ProcessFixture.createModel(mvc, session, unique("空流程"));
		// A model with no process elements fails to deploy with HTTP 500. The model stays
		// unreleased, and no deployment named after the Activiti model's key exists.
		mvc.perform(post("/rest/promodel/deploy/" + model.getString("id")).session(session)).andExpect(status().isInternalServerError());
		assertFalse(json(get("/rest/promodel/" + model.getString("id")).session(session)).getJSONObject("isReleased").getBoolean("value"));
		assertEquals(0, repositoryService.createDeploymentQuery().deploymentName(repositoryService.getModel(model.getString("actModelID")).getKey()).count());
	}

	@Test
	public void deployingAgainMakesTheNextVersion() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		// Deploying the same model again yields a new definition id. That definition is version 2
		// on the prodef endpoint and has its own task settings.
		JSONObject again = json(post("/rest/promodel/deploy/" + process.proModelId()).session(session));
		assertNotEquals(process.proDefId(), again.getString("proDefID"));
		JSONObject definition = json(get("/rest/prodef/" + process.proModelId()).session(session));
		assertEquals(again.getString("proDefID"), definition.getString("actProDefID"));
		assertEquals(2, definition.getInt("version"));
		assertNotNull(proDefSetService.getProTaskSet(again.getString("proDefID"), ProcessFixture.APPLY));
	}

	/**
	 * Builds, but does not perform, a PUT carrying every field the update needs. The category is
	 * read from the model first so it stays unchanged. Callers either pass the request to json
	 * expecting success, or perform it and expect a refusal.
	 */
	private MockHttpServletRequestBuilder update(String id, String actModelId, String name) throws Exception {
		String catagoryId = json(get("/rest/promodel/" + id).session(session)).getJSONObject("catagory").getString("id");
		return put("/rest/promodel/" + id).param("id", id).param("actModelID", actModelId).param("name", name)
				.param("description", "改").param("catagory.id", catagoryId).param("isValid", "true").session(session);
	}

	private static Matcher<String> containsRefusal() {
		return CoreMatchers.containsString("模型名称已存在");
	}

	/**
	 * Reads the deployed definition XML from the REST endpoint, requiring status 200, and parses
	 * it as UTF-8 into a BpmnModel.
	 */
	private BpmnModel deployedBpmn(String proDefId) throws Exception {
		byte[] xml = mvc.perform(get("/rest/prodef/resource/read").param("proDefID", proDefId).param("resourceType", "xml").session(session))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		return BPSingleton.getBpmnXMLConverterInstance().convertToBpmnModel(
				BPSingleton.getXMLInputFactoryInstance().createXMLStreamReader(new ByteArrayInputStream(xml), "UTF-8"));
	}
}
