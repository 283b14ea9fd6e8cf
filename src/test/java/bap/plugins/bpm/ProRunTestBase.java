package bap.plugins.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.strongbox.prodefset.service.ProDefSetService;

/**
 * Run-time set-up shared by the run-time tests: the test process ({@link ProcessFixture}) deployed and bound, through the
 * process settings REST call, to a new online business form (编号 SN {@code bianhao}, 标题 TITLE {@code biaoti}, 天数
 * NUMBER {@code tianshu}) with a serial number, and with given staff on its two tasks; business records filled in that
 * form; start, current task and completion as the pages call them.
 */
public abstract class ProRunTestBase extends BusModelTestBase {

	public static final String ADMIN = "402881f7347e754501347e9d325c0003", ZHANGSAN = "staff-zhangsan", LISI = "staff-lisi",
			WANGWU = "staff-wangwu", ZHAOLIU = "staff-zhaoliu";

	/** A process ready to run: the deployment, its definition key and the business entity's table. */
	public record Run(Deployed deployed, String proDefId, String proDefKey, String table) {
	}

	/** The current task of a process instance as {@code /prorun/main/getTask} answers it. */
	public record Task(String proInstId, String executionId, String taskId, String businessKey) {
	}

	/** Deploys the test process, binds it to a new business form and gives 填写申请 to applyUser, 经理审批 to approveUser
	 * (both null: the task users the deployment set, the starter on both). */
	protected Run process(String applyUser, String approveUser) throws Exception {
		return process(ProcessFixture.deploy(mvc, session, context), applyUser, approveUser);
	}

	protected Run process(Deployed deployed, String applyUser, String approveUser) throws Exception {
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "编号", "bianhao", 0)).put(field("", "标题", "biaoti", 0))
				.put(field("", "天数", "tianshu", 1)));
		JSONArray f = fields(formDef[2]);
		JSONObject number = new JSONObject().put("digitalFormat", new JSONObject().put("decimalValue", "0"));
		saveFieldsConfig(formDef, config(f, 0, "编号", 9, 0, null), config(f, 1, "标题", 10, 0, null), config(f, 2, "天数", 6, 1, number));
		String busFormId = json(post("/rest/busform").param("name", unique("请假单")).param("key", unique("k")).param("colnum", "1")
				.param("catagory.id", root("/rest/busform")).param("formDef.id", formDef[0]).param("isValid", "true").session(session)).getString("id");
		String serialNumberId = json(post("/rest/serialnumber").param("name", "请假单号").param("code", unique("QJ"))
				.param("regulation", "QJ{Y}{M}{D}{NNN}").param("buildType", "1").param("noLength", "3").param("initValue", "1")
				.param("step", "1").session(session)).getString("id");
		String proDefId = deployed.proDefId();
		ProDefSetService sets = context.getBean(ProDefSetService.class);
		ProGateWaySet gateWay = sets.getProGateWaySetByGateWayKey(proDefId, ProcessFixture.GATEWAY);
		JSONArray flows = new JSONArray();
		for (String flow : new String[] {"flowA", "flowB"}) {
			flows.put(new JSONObject().put("id", sets.getProFlowCondSet(gateWay, flow).getId()).put("flowCond", "").put("agreeOrNos", ""));
		}
		JSONObject setting = new JSONObject().put("id", sets.getProDefSet(proDefId).getId()).put("formTypeOrdinal", 0).put("url", "")
				.put("busFormID", busFormId).put("serialNumberID", serialNumberId).put("userIds", "").put("roleIds", "")
				.put("departmentIds", "402881e836e72cd70136e72d96f50001").put("userNames", "").put("roleNames", "").put("departmentNames", "总部")
				.put("taskUsers", applyUser == null ? new JSONArray() : new JSONArray()
						.put(taskUser(sets.getProTaskSet(proDefId, ProcessFixture.APPLY).getId(), applyUser))
						.put(taskUser(sets.getProTaskSet(proDefId, ProcessFixture.APPROVE).getId(), approveUser)))
				.put("proGateWays", new JSONArray().put(new JSONObject().put("idMain", gateWay.getId()).put("gateWayTranMode.ordinal", "1")))
				.put("proFlowConds", flows);
		json(put("/rest/prodefset/saveProDefSet/" + sets.getProDefSet(proDefId).getId()).param("proDefSetString", setting.toString()).session(session));
		String key = proDefId.substring(0, proDefId.indexOf(':'));
		String table = json(put("/rest/busentity/createTable/" + formDef[2]).session(session)).getString("tableName");
		return new Run(deployed, proDefId, key, table);
	}

	private static JSONObject config(JSONArray entityFields, int i, String name, int ctrlType, int dataType, JSONObject configJSON) {
		JSONObject c = new JSONObject().put("busFieldID", entityFields.getJSONObject(i).getString("id")).put("name", name)
				.put("ctrlType", ctrlType).put("fieldDataType", dataType);
		return configJSON == null ? c : c.put("configJSON", configJSON);
	}

	private static JSONObject taskUser(String proTaskSetId, String userId) {
		return new JSONObject().put("id", proTaskSetId).put("taskUserType", TaskUserType.ASSIGNEE.ordinal()).put("proTaskSet.id", "")
				.put("userIds", userId).put("userNames", "").put("groupIds", "").put("groupNames", "").put("roleIds", "")
				.put("roleNames", "").put("waitHandlePrompt", "").put("isDeptCrossDomain", "false");
	}

	/** The model of the task page (bpmApply) that staff s opens: for a new instance of the run's process when taskId is null
	 * (startProRun), else for that task (main, then the page it leads to). */
	protected Map<String, Object> apply(Run run, MockHttpSession s, String taskId) throws Exception {
		String url = taskId == null ? mvc.perform(get("/prorun/main/startProRun/" + run.proDefId()).session(s)).andReturn().getResponse().getForwardedUrl()
				: "/" + mvc.perform(get("/prorun/main/main").param("task_id", taskId).param("bpUserIdentity", "ASSIGNEE").session(s))
						.andReturn().getModelAndView().getModel().get("requestPath");
		return mvc.perform(page(url).session(s)).andExpect(status().isOk()).andReturn().getModelAndView().getModel();
	}

	/** A GET of a page URL as the browser sends it (the query taken as it is, e.g. with "{id}" in a value). */
	protected static MockHttpServletRequestBuilder page(String url) {
		String[] parts = url.split("\\?", 2);
		MockHttpServletRequestBuilder request = get(parts[0]);
		for (String pair : parts.length > 1 ? parts[1].split("&") : new String[0]) {
			String[] kv = pair.split("=", 2);
			request.param(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return request;
	}

	/** Fills the online form of the first task as staff s (update_action); answers {id, code, desc}. */
	protected JSONObject record(Run run, MockHttpSession s, Map<String, Object> page, String title, int days) throws Exception {
		return new JSONObject(text(post("/prorun/busform/update_action").param("busId", "0").param("startBpmRun", "0")
				.param("pro_id", run.proDefId()).param("pro_defKey", run.proDefKey()).param("bianhao", (String) page.get("busEntityFieldValueCode"))
				.param("biaoti", title).param("tianshu", String.valueOf(days)).session(s)));
	}

	/** Staff s opens the start page, fills the form and starts the process for that record (startWorkFlow); answers the
	 * first task. */
	protected Task started(Run run, MockHttpSession s, String title, int days) throws Exception {
		return task(text(startRequest(run, s, title, days)));
	}

	/** The startWorkFlow request of the start page for a new record that staff s filled in. */
	protected MockHttpServletRequestBuilder startRequest(Run run, MockHttpSession s, String title, int days) throws Exception {
		Map<String, Object> page = apply(run, s, null);
		String businessKey = record(run, s, page, title, days).getString("id");
		return post("/prorun/main/startWorkFlow").param("businessKey", businessKey).param("bizEntityId", businessKey)
				.param("pro_id", run.proDefId()).param("pro_defKey", run.proDefKey())
				.param("currentTaskDefKey", (String) page.get("currentTaskDefKey"))
				.param("currentNeedCompleteTaskDefKey", (String) page.get("currentNeedCompleteTaskDefKey"))
				.param("curProRunState", (String) page.get("curProRunState")).param("busEntityTitle", title).param("bizEntityTitle", title)
				.param("busEntityFieldNameCode", (String) page.get("busEntityFieldNameCode"))
				.param("busEntityFieldValueCode", (String) page.get("busEntityFieldValueCode"))
				.param("currentThreadLocalUUID", unique("u")).param("jumpNextTask", "1").session(s);
	}

	/** The current task of an instance, or null when it has none. */
	protected Task task(String proInstId) throws Exception {
		String[] t = text(get("/prorun/main/getTask").param("proInstId", proInstId).session(session)).split(",", -1);
		return t.length < 4 ? null : new Task(t[0], t[1], t[2], t[3]);
	}

	/** Staff s opens a task's page and completes the task with an opinion, choosing the path after it (flowCond, may be
	 * empty), as the page posts it; answers yes / no. */
	protected String complete(Run run, MockHttpSession s, Task task, String opinion, String flowCond) throws Exception {
		return text(completion(run, s, task, opinion, flowCond));
	}

	/** The users of the next task as the next-task page sends them: a user type of {@code TaskUserType}, staff and role ids. */
	public record Next(String taskDefKey, String taskName, String userType, String userIds, String groupIds) {
	}

	/** As {@link #complete}, naming the users of the next task. */
	protected String complete(Run run, MockHttpSession s, Task task, String opinion, String flowCond, Next next) throws Exception {
		return text(completion(run, s, task, opinion, flowCond, null).param("userType", next.userType()).param("nextProDefId", run.proDefId())
				.param("nextNodeType", "userTask").param("nextTaskDefKey", next.taskDefKey()).param("nextTaskName", next.taskName())
				.param("userIds", next.userIds()).param("userNames", "-").param("groupIds", next.groupIds()).param("groupNames", "-"));
	}

	protected MockHttpServletRequestBuilder completion(Run run, MockHttpSession s, Task task, String opinion, String flowCond) throws Exception {
		return completion(run, s, task, opinion, flowCond, null);
	}

	/** The completion as the page posts it, in the given run state (null: the page's, e.g. RETURNAGAIN, TASKJUMP). */
	protected MockHttpServletRequestBuilder completion(Run run, MockHttpSession s, Task task, String opinion, String flowCond, String state)
			throws Exception {
		Map<String, Object> page = apply(run, s, task.taskId());
		return post("/prorun/main/completeTask").param("pro_id", run.proDefId()).param("pro_defKey", run.proDefKey())
				.param("proInst_id", task.proInstId()).param("execution_id", task.executionId()).param("task_id", task.taskId())
				.param("businessKey", task.businessKey()).param("bizEntityId", task.businessKey()).param("currentBusinessKey", task.businessKey())
				.param("bizEntityTitle", (String) page.get("busEntityTitle")).param("busEntityTitle", (String) page.get("busEntityTitle"))
				.param("busEntityFieldNameCode", (String) page.get("busEntityFieldNameCode"))
				.param("busEntityFieldValueCode", (String) page.get("busEntityFieldValueCode"))
				.param("currentTaskDefKey", (String) page.get("currentTaskDefKey"))
				.param("currentNeedCompleteTaskDefKey", (String) page.get("currentNeedCompleteTaskDefKey"))
				.param("curProRunState", state == null ? (String) page.get("curProRunState") : state).param("BPM_commentType_approve", opinion)
				.param("BPM_flowCondVar_", flowCond).param("currentThreadLocalUUID", unique("u")).session(s);
	}

	/** Deploys the test process with 经理审批 as a countersign (parallel multi-instance) task, as the modeler saves it. */
	protected Deployed deployCountersign() throws Exception {
		JSONObject model = ProcessFixture.createModel(mvc, session, unique("会签流程"));
		String actModelId = model.getString("actModelID");
		JSONObject properties = new JSONObject(context.getBean(BPModelService.class).getModelEditorSourceObjectNodeByModelId(actModelId)
				.get("properties").toString());
		JSONObject editor = new JSONObject(ProcessFixture.editorJson());
		editor.getJSONObject("properties").put("process_id", properties.getString("process_id")).put("name", properties.getString("name"));
		JSONArray shapes = editor.getJSONArray("childShapes");
		for (int i = 0; i < shapes.length(); i++) {
			if (ProcessFixture.APPROVE.equals(shapes.getJSONObject(i).getString("resourceId"))) {
				shapes.getJSONObject(i).getJSONObject("properties").put("multiinstance_type", "Parallel")
						.put("multiinstance_collection", "${taskUserAssignService.getMultipleUser(execution)}")
						.put("multiinstance_variable", "BPM_PRORUNVAR_ASSIGNEE_approve")
						.put("multiinstance_condition", "${signComplete.isComplete(execution)}");
			}
		}
		text(put("/modeler/model/" + actModelId + "/save").param("json_xml", editor.toString()).session(session));
		String proDefId = json(post("/rest/promodel/deploy/" + model.getString("id")).session(session)).getString("proDefID");
		return new Deployed(proDefId, model.getString("id"), actModelId, model.getString("name"));
	}

	protected String text(RequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}
}
