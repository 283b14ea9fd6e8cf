package bap.plugins.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.databind.JsonNode;

import bap.plugins.bpm.core.service.BPModelService;

/**
 * The test process (start -> 填写申请 -> exclusive gateway -> flowA (condition) 经理审批 / flowB end; 经理审批 -> end),
 * made as a user would: a process model under the process category root, its editor JSON saved through the modeler,
 * then deployed. User task keys: {@link #APPLY}, {@link #APPROVE}; gateway {@link #GATEWAY}. The deployment gives the
 * gateway its initial settings (choose the path): flowA runs when {@code BPM_FLOWCONDVAR_BPM_TASKDEFKEY_apply} is
 * {@code 'BPM_TASKDEFKEY_approve'}, flowB when it is {@code 'endevent1'}.
 */
public final class ProcessFixture {

	/**
	 * Settings entries are found by these keys (see ProcessSettingsFixture.task), so they must
	 * stay equal to the user task keys of the process in EDITOR_JSON.
	 */
	public static final String APPLY = "BPM_TASKDEFKEY_apply";
	public static final String APPROVE = "BPM_TASKDEFKEY_approve";
	public static final String GATEWAY = "exclusivegateway1";
	public static final String EDITOR_JSON = "process/leave-process.json";
	/**
	 * Sent as svg_xml with every modeler save, alongside the editor JSON.
	 */
	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"640\" height=\"320\">"
			+ "<rect x=\"105\" y=\"135\" width=\"100\" height=\"80\" fill=\"none\" stroke=\"black\"/></svg>";

	/** The deployed process: Activiti definition id, the plug-in's process model id and its Activiti model id. */
	public record Deployed(String proDefId, String proModelId, String actModelId, String name) {
	}

	private ProcessFixture() {
	}

	/** Creates a model with a unique name, saves the test process into it and deploys it. */
	public static Deployed deploy(MockMvc mvc, MockHttpSession session, ApplicationContext context) throws Exception {
		// The nanoTime suffix keeps the model name distinct across tests and runs against the same
		// database.
		JSONObject model = createModel(mvc, session, "请假流程" + System.nanoTime());
		// The model is saved before it is deployed. Saving takes the Activiti model id, while
		// deploying takes the plug-in's model id.
		save(mvc, session, context, model.getString("actModelID"));
		JSONObject deployed = new JSONObject(ok(mvc, post("/rest/promodel/deploy/" + model.getString("id")).session(session)));
		return new Deployed(deployed.getString("proDefID"), model.getString("id"), model.getString("actModelID"), model.getString("name"));
	}

	/** Creates a process model under the process category root; answers the model's JSON. */
	public static JSONObject createModel(MockMvc mvc, MockHttpSession session, String name) throws Exception {
		// The first node of the lazy tree is taken as the process category root. If the tree
		// answers no node, getJSONObject(0) throws.
		String catagoryId = new JSONArray(ok(mvc, get("/rest/promodel/lazy_tree").session(session))).getJSONObject(0).getString("id");
		return new JSONObject(ok(mvc, post("/rest/promodel").param("name", name).param("description", "请假")
				.param("catagory.id", catagoryId).param("isValid", "true").session(session)));
	}

	/** Saves the test process through the modeler, keeping the process id and name the model's editor source has. */
	public static void save(MockMvc mvc, MockHttpSession session, ApplicationContext context, String actModelId) throws Exception {
		// The model's own process_id and name replace those in the resource file. This way every
		// saved process keeps the id and name made with its model, not one shared value from the
		// file.
		JsonNode properties = context.getBean(BPModelService.class).getModelEditorSourceObjectNodeByModelId(actModelId).get("properties");
		JSONObject editorJson = new JSONObject(editorJson());
		editorJson.getJSONObject("properties").put("process_id", properties.get("process_id").asText())
				.put("name", properties.get("name").asText());
		ok(mvc, put("/modeler/model/" + actModelId + "/save").param("json_xml", editorJson.toString()).param("svg_xml", SVG)
				.session(session));
	}

	public static String editorJson() throws Exception {
		// Read as UTF-8, since the process carries non-ASCII names.
		return StreamUtils.copyToString(new ClassPathResource(EDITOR_JSON).getInputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Fails the test unless the status is 200. The body is decoded as UTF-8 so the Chinese names
	 * come back intact.
	 */
	private static String ok(MockMvc mvc, RequestBuilder request) throws Exception {
		return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}
}
