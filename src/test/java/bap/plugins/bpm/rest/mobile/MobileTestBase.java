package bap.plugins.bpm.rest.mobile;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.plugins.bpm.BusModelTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

/**
 * The mobile REST calls on the test process ({@link ProcessFixture}) bound to a new online business form (编号 SN
 * {@code bianhao}, 标题 TITLE {@code biaoti}, 天数 NUMBER {@code tianshu}, 意见 OPTION {@code yijian}) with a serial
 * number QJ{Y}{M}{D}{NNN}, startable by the staff of 销售部 (张三, 李四), its button rights opened once (no field rights set); 填写申请 goes to one staff,
 * 经理审批 to another. The calls carry no session: the mobile client names its user in the request.
 */
public abstract class MobileTestBase extends BusModelTestBase {

	/**
	 * These are the same user ids the settings fixture uses, so the tests name staff the saved
	 * settings also name.
	 */
	public static final String ZHANGSAN = ProcessSettingsFixture.ZHANGSAN, LISI = ProcessSettingsFixture.LISI,
			WANGWU = ProcessSettingsFixture.WANGWU, ZHAOLIU = ProcessSettingsFixture.ZHAOLIU;

	/** A process ready to run: the deployment and its definition id. */
	public record Run(Deployed deployed, String proDefId) {
	}

	/**
	 * Used with unchanged settings, where 经理审批 goes to approveUser as assignee.
	 */
	protected Run process(String applyUser, String approveUser) throws Exception {
		return process(settings -> settings, TaskUserType.ASSIGNEE, applyUser, approveUser);
	}

	/** As {@link #process(String, String)}, 经理审批 going to approveUsers in the given way, the settings changed before they are saved. */
	protected Run process(UnaryOperator<JSONObject> change, TaskUserType approveType, String applyUser, String... approveUsers) throws Exception {
		// formDef[0] is the form definition id and formDef[2] the entity id. 天数 has data type 1,
		// and the other fields have 0.
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "编号", "bianhao", 0)).put(field("", "标题", "biaoti", 0))
				.put(field("", "天数", "tianshu", 1)).put(field("", "意见", "yijian", 0)));
		JSONArray f = fields(formDef[2]);
		// With decimalValue "0", 天数 reads back as whole numbers, such as "5" and "4" in the tests.
		JSONObject number = new JSONObject().put("digitalFormat", new JSONObject().put("decimalValue", "0"));
		// The indices 0 to 3 follow the field order given to formDefOnNewEntity above.
		saveFieldsConfig(formDef, config(f, 0, "编号", 9, 0), config(f, 1, "标题", 10, 0), config(f, 2, "天数", 6, 1).put("configJSON", number),
				config(f, 3, "意见", 13, 0));
		String busFormId = json(post("/rest/busform").param("name", unique("请假单")).param("key", unique("k")).param("colnum", "1")
				.param("catagory.id", root("/rest/busform")).param("formDef.id", formDef[0]).param("isValid", "true").session(session)).getString("id");
		// A unique code gives each test a new counter. With initValue 1 and noLength 3, the first
		// code ends in 001, as in QJ followed by 8 date digits and then 001.
		String serialNumberId = json(post("/rest/serialnumber").param("name", "请假单号").param("code", unique("QJ"))
				.param("regulation", "QJ{Y}{M}{D}{NNN}").param("buildType", "1").param("noLength", "3").param("initValue", "1")
				.param("step", "1").session(session)).getString("id");
		Deployed deployed = ProcessFixture.deploy(mvc, session, context);
		// Binds the form and the serial number, and opens starting to the staff of dept-sales.
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, deployed).put("formTypeOrdinal", 0).put("busFormID", busFormId)
				.put("serialNumberID", serialNumberId).put("departmentIds", "dept-sales").put("departmentNames", "销售部");
		ProcessSettingsFixture.users(ProcessSettingsFixture.task(settings, ProcessFixture.APPLY), TaskUserType.ASSIGNEE, applyUser);
		ProcessSettingsFixture.users(ProcessSettingsFixture.task(settings, ProcessFixture.APPROVE), approveType, approveUsers);
		// The change is applied last, so it can override any setting made above.
		ProcessSettingsFixture.save(mvc, session, deployed, change.apply(settings));
		body(get("/rest/prodefset/getAuthButton/" + deployed.proModelId() + "/all/all/all/all").session(session)); // the button rights tab opened
		// The entity's table must exist before any submit saves a record.
		json(put("/rest/busentity/createTable/" + formDef[2]).session(session));
		return new Run(deployed, deployed.proDefId());
	}

	private static JSONObject config(JSONArray entityFields, int i, String name, int ctrlType, int dataType) {
		return new JSONObject().put("busFieldID", entityFields.getJSONObject(i).getString("id")).put("name", name)
				.put("ctrlType", ctrlType).put("fieldDataType", dataType);
	}

	/** The form a user opens (biz): of a new instance when taskId is "0". */
	protected JSONObject biz(Run run, String userId, String taskId, String userIdentity) throws Exception {
		return ok(get("/rest/workflow/busform/biz/" + run.proDefId() + "/" + userId + "/" + taskId + "/" + userIdentity));
	}

	/** The user fills the first form (the code as biz offers it) and submits it: the process starts. Answers submit's answer. */
	protected JSONObject start(Run run, String userId, String title, int days) throws Exception {
		// biz offers the rule text itself as the code, and submit draws the real code from it.
		String code = biz(run, userId, "0", "ASSIGNEE").getString("busCode");
		return ok(put("/rest/workflow/busform/submit").param("userID", userId).param("proDefID", run.proDefId()).param("taskID", "0")
				.param("bizEntity", new JSONObject().put("bianhao", code).put("biaoti", title).put("tianshu", days).toString()));
	}

	/** The taskDefID of the route of that name in a nextTaskDefList. */
	protected static String route(JSONObject submitted, String name) {
		// Returns the first route with that name. A missing route fails and shows the whole
		// answer.
		for (Object o : submitted.getJSONArray("nextTaskDefList")) {
			if (name.equals(((JSONObject) o).getString("name"))) {
				return ((JSONObject) o).getString("taskDefID");
			}
		}
		throw new IllegalArgumentException(name + " not in " + submitted);
	}

	protected static String taskId(JSONObject submitted) {
		return submitted.getJSONObject("task").getString("taskID");
	}

	/**
	 * userList names the next task's users and is empty when the route ends the process.
	 */
	protected JSONObject complete(String userId, String taskId, String nextTaskDefId, String userList, String opinion) throws Exception {
		return ok(post("/rest/workflow/main/complete").param("userID", userId).param("taskID", taskId).param("nextTaskDefID", nextTaskDefId)
				.param("userList", userList).param("opinion", opinion));
	}

	/** A list call as the client sends it: first page of 20. */
	protected static MockHttpServletRequestBuilder list(String name, String userId) {
		return post("/rest/workflow/list/" + name).param("userID", userId).param("page", "1").param("pageSize", "20");
	}

	/** The rows of a list for one process definition (the list's /proDef form). */
	protected JSONArray rows(String name, String userId, Run run) throws Exception {
		return ok(list(name + "/proDef", userId).param("proDefID", run.proDefId())).getJSONArray("data");
	}

	protected JSONObject ok(RequestBuilder request) throws Exception {
		// Fails on any status but 200. The body is read as UTF-8 because it holds Chinese text.
		return new JSONObject(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/** A failed call: its status and the errorMessage of its body. */
	protected String error(RequestBuilder request) throws Exception {
		// No status is expected here, so a failing call can be read rather than failing the test.
		MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
		return response.getStatus() + " " + new JSONObject(response.getContentAsString(StandardCharsets.UTF_8)).getString("errorMessage");
	}
}
