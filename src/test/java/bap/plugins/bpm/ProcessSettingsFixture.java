package bap.plugins.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

/**
 * The settings of a deployed test process ({@link ProcessFixture}), made as the settings page does: read what is saved,
 * change it, send it back through {@code PUT /rest/prodefset/saveProDefSet/{modelId}} (parameter {@code proDefSetString}).
 */
public final class ProcessSettingsFixture {

	/** Seeded staff ids and their names. */
	public static final String ADMIN = "402881f7347e754501347e9d325c0003", ZHANGSAN = "staff-zhangsan", LISI = "staff-lisi",
			WANGWU = "staff-wangwu", ZHAOLIU = "staff-zhaoliu";
	/**
	 * Map.of: a staff id not listed here gives a null name, which String.join in users() writes as
	 * "null".
	 */
	private static final Map<String, String> NAMES = Map.of(ADMIN, "管理员", ZHANGSAN, "张三", LISI, "李四", WANGWU, "王五", ZHAOLIU, "赵六");

	private ProcessSettingsFixture() {
	}

	/** Deploys the test process; task 1 ({@link ProcessFixture#APPLY}) goes to applyStaffId, task 2 to approveStaffId. */
	public static Deployed deployAssigned(MockMvc mvc, MockHttpSession session, ApplicationContext context, String applyStaffId,
			String approveStaffId) throws Exception {
		// Deploy first, since the settings belong to a deployed model. Then read them, change both
		// tasks and send everything back in one save.
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		JSONObject settings = settings(mvc, session, process);
		// task() answers the entry held inside settings, so users() changes what save() sends.
		users(task(settings, ProcessFixture.APPLY), TaskUserType.ASSIGNEE, applyStaffId);
		users(task(settings, ProcessFixture.APPROVE), TaskUserType.ASSIGNEE, approveStaffId);
		save(mvc, session, process, settings);
		return process;
	}

	/**
	 * What saveProDefSet takes, made from the saved settings: the definition's own ({@code id}, form, serial number, start
	 * access {@code userIds/roleIds/departmentIds} and names), {@code taskUsers} (one per task, with its {@code taskKey};
	 * {@code taskUserType} is the ordinal of {@link TaskUserType}), {@code proGateWays} ({@code idMain},
	 * {@code gateWayTranMode.ordinal}) and {@code proFlowConds} ({@code id}, {@code flowCond}, {@code agreeOrNos}).
	 */
	public static JSONObject settings(MockMvc mvc, MockHttpSession session, Deployed process) throws Exception {
		String id = process.proModelId();
		// Settings are read by the plug-in's model id, not by the Activiti definition id.
		JSONObject set = new JSONObject(ok(mvc, get("/rest/prodefset/" + id).session(session)));
		// An absent busForm or serialNumber is sent back as an empty string, as is an absent url
		// (optString).
		JSONObject settings = new JSONObject().put("id", set.getString("id")).put("formTypeOrdinal", set.getJSONObject("formType").getInt("ordinal"))
				.put("url", set.optString("url")).put("busFormID", set.has("busForm") ? set.getJSONObject("busForm").getString("id") : "")
				.put("serialNumberID", set.has("serialNumber") ? set.getJSONObject("serialNumber").getString("id") : "");
		// optString answers "" for absent keys, so every key is always present in what is sent
		// back.
		for (String key : new String[] { "userIds", "userNames", "roleIds", "roleNames", "departmentIds", "departmentNames" }) {
			settings.put(key, set.optString(key));
		}
		JSONArray taskUsers = new JSONArray();
		for (Object o : new JSONArray(ok(mvc, get("/rest/prodefset/getProTaskUserSets/" + id).session(session)))) {
			JSONObject task = (JSONObject) o;
			// Enums go back as ordinals. isDeptCrossDomain is read as a {value} object and sent as
			// the string "true" or "false".
			JSONObject user = new JSONObject().put("id", task.getString("id")).put("taskKey", task.getString("taskKey"))
					.put("taskUserType", task.getJSONObject("taskUserType").getInt("ordinal"))
					.put("proTaskSet.id", task.has("proTaskSet") ? task.getJSONObject("proTaskSet").getString("id") : "")
					.put("isDeptCrossDomain", String.valueOf(task.getJSONObject("isDeptCrossDomain").getBoolean("value")));
			for (String key : new String[] { "userIds", "userNames", "groupIds", "groupNames", "roleIds", "roleNames", "waitHandlePrompt" }) {
				user.put(key, task.optString(key));
			}
			taskUsers.put(user);
		}
		JSONArray gateWays = new JSONArray();
		for (Object o : new JSONArray(ok(mvc, get("/rest/prodefset/getProGateWaySet/" + id).session(session)))) {
			JSONObject gateWay = (JSONObject) o;
			// The gateway's id is sent back as idMain, and its mode ordinal as a string.
			gateWays.put(new JSONObject().put("idMain", gateWay.getString("id"))
					.put("gateWayTranMode.ordinal", String.valueOf(gateWay.getJSONObject("gateWayTranMode").getInt("ordinal"))));
		}
		JSONArray flowConds = new JSONArray();
		for (Object o : new JSONArray(ok(mvc, get("/rest/prodefset/getProFlowCondSet/" + id).session(session)))) {
			JSONObject flow = (JSONObject) o;
			// The saved agreeOrNo is sent back under the key agreeOrNos.
			flowConds.put(new JSONObject().put("id", flow.getString("id")).put("flowKey", flow.getString("flowKey"))
					.put("flowCond", flow.optString("flowCond")).put("agreeOrNos", flow.optString("agreeOrNo")));
		}
		// Each array keeps the order the server answered it in.
		return settings.put("taskUsers", taskUsers).put("proGateWays", gateWays).put("proFlowConds", flowConds);
	}

	/** The settings entry of one task (taskUsers) or flow (proFlowConds) of the settings, by its key. */
	public static JSONObject entry(JSONObject settings, String array, String keyName, String key) {
		// The first entry whose keyName equals key wins. No match throws IllegalArgumentException
		// carrying the key.
		for (Object o : settings.getJSONArray(array)) {
			if (key.equals(((JSONObject) o).getString(keyName))) {
				return (JSONObject) o;
			}
		}
		throw new IllegalArgumentException(key);
	}

	public static JSONObject task(JSONObject settings, String taskKey) {
		return entry(settings, "taskUsers", "taskKey", taskKey);
	}

	/** Makes the task go to the seeded staff (ASSIGNEE: one, CANDIDATE: any of them). */
	public static JSONObject users(JSONObject task, TaskUserType type, String... staffIds) {
		// names[i] is the name of staffIds[i], so both joined lists line up. With no ids, both
		// become "".
		String[] names = new String[staffIds.length];
		for (int i = 0; i < staffIds.length; i++) {
			names[i] = NAMES.get(staffIds[i]);
		}
		// These puts replace the task's earlier type and users. The same task object is answered,
		// for chaining.
		return task.put("taskUserType", type.ordinal()).put("userIds", String.join(",", staffIds)).put("userNames", String.join(",", names));
	}

	/** Saves the settings; answers the saved definition settings. */
	public static JSONObject save(MockMvc mvc, MockHttpSession session, Deployed process, JSONObject settings) throws Exception {
		// The whole settings object goes as one form parameter, keyed by the plug-in's model id.
		return new JSONObject(ok(mvc, put("/rest/prodefset/saveProDefSet/" + process.proModelId())
				.param("proDefSetString", settings.toString()).session(session)));
	}

	private static String ok(MockMvc mvc, RequestBuilder request) throws Exception {
		return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}
}
