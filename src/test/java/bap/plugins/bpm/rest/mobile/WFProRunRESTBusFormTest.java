/*
 * Drives the mobile busform calls, which name the user by path or parameter, on runs of the leave
 * process that MobileTestBase sets up. formDataAlongARun follows one instance from the blank form
 * through start, edit, approval and end, checking the values, codes and permissions each step
 * returns. The other tests cover three cases: handing an approval back to the applicant with the
 * edited values kept, reading a completed task's form under the COMPLETEUSER identity, and
 * starting by proDefKey when proDefID is "0". The fields and vals helpers flatten JSON into
 * delimited strings, so several values are compared in one assertion.
 */
package bap.plugins.bpm.rest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.ProcessFixture;

/** Business form data (/rest/workflow/busform): what each staff sees and submits along one run. */
public class WFProRunRESTBusFormTest extends MobileTestBase {

	@Test
	public void formDataAlongARun() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONArray config = ok(get("/rest/workflow/busform/formConfig/" + run.proDefId() + "/" + ZHANGSAN)).getJSONArray("formConfig");
		// Each config entry gives name:dataType, in the order the form's fields were defined.
		assertEquals("bianhao:SN,biaoti:TITLE,tianshu:NUMBER,yijian:OPTION", fields(config, "name", "dataType"));

		JSONObject blank = biz(run, ZHANGSAN, "0", "ASSIGNEE");
		// Before any start, businessKey is "0" and the code, both as busCode and as the bianhao
		// value, is still the rule text, not a drawn number.
		assertEquals("0|QJ{Y}{M}{D}{NNN}|QJ{Y}{M}{D}{NNN}", blank.getString("businessKey") + "|" + blank.getString("busCode") + "|"
				+ blank.getJSONObject("bizEntity").getJSONObject("bianhao").getString("val"));
		assertTrue(blank.getJSONArray("buttonList").toString(), blank.getJSONArray("buttonList").toString().contains("\"ID\":\"SubmitProRun\""));

		JSONObject started = start(run, ZHANGSAN, "请假三天", 5); // the record saved, the process started, the code drawn
		assertEquals(ProcessFixture.APPLY, started.getJSONObject("task").getString("taskDefID"));
		assertEquals(2, started.getJSONArray("nextTaskDefList").length()); // the gateway's routes: 经理审批, 结束
		route(started, "结束");
		JSONObject form = biz(run, ZHANGSAN, taskId(started), "ASSIGNEE");
		String code = form.getString("busCode"), businessKey = form.getString("businessKey");
		// The drawn code is QJ, eight date digits, then 001, since the serial rule starts at 1
		// with three digits and each run makes its own rule.
		assertTrue(code, code.matches("QJ\\d{8}001"));
		assertEquals(code + "|请假三天|5", vals(form.getJSONObject("bizEntity"), "bianhao", "biaoti", "tianshu"));
		// The list form of the same task's biz data carries as many fields as the keyed form.
		assertEquals(form.getJSONObject("bizEntity").length(), ok(get("/rest/workflow/busform/biz/list/" + run.proDefId() + "/" + ZHANGSAN + "/"
				+ taskId(started) + "/ASSIGNEE")).getJSONArray("bizEntity").length());

		// update rewrites only tianshu on the record named by businessKey, and answers with that
		// key.
		JSONObject saved = ok(put("/rest/workflow/busform/update").param("tableFieldValues", "{\"tianshu\":\"4\"}").param("userId", ZHANGSAN)
				.param("proDefId", run.proDefId()).param("taskId", taskId(started)).param("busId", businessKey));
		assertEquals(businessKey, saved.getString("businessKey"));
		// The opinion 同意 given here is what later shows as the yijian value.
		String proInstId = complete(ZHANGSAN, taskId(started), route(started, "经理审批"), LISI, "同意").getString("proInstId");

		JSONObject mine = ok(get("/rest/workflow/busform/bizMyProInfo/" + proInstId + "/" + ZHANGSAN));
		assertEquals(code + "|请假三天|4|同意", vals(mine.getJSONObject("bizEntity"), "bianhao", "biaoti", "tianshu", "yijian"));
		assertEquals("1", mine.getJSONObject("bizEntity").getJSONObject("biaoti").getString("permission")); // read only
		assertTrue(mine.getString("tableName").startsWith("BPM_T_"));

		String approve = rows("waitTask", LISI, run).getJSONObject(0).getString("taskID");
		// LISI's submit changes tianshu to 3; from 经理审批 the only route offered is 结束.
		JSONObject submitted = ok(put("/rest/workflow/busform/submit").param("bizEntity", "{\"tianshu\":\"3\"}").param("userID", LISI)
				.param("proDefID", run.proDefId()).param("taskID", approve));
		assertEquals("结束", fields(submitted.getJSONArray("nextTaskDefList"), "name"));
		complete(LISI, approve, route(submitted, "结束"), "", "准");
		JSONObject finished = ok(get("/rest/workflow/busform/bizMyProInfo/" + proInstId + "/" + ZHANGSAN));
		assertEquals("3|准", vals(finished.getJSONObject("bizEntity"), "tianshu", "yijian"));
	}

	@Test
	public void submitBackReturnsTheTaskToWhoDidTheStepBefore() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONObject started = start(run, ZHANGSAN, "出差", 5);
		complete(ZHANGSAN, taskId(started), route(started, "经理审批"), LISI, "同意");
		String approve = rows("waitTask", LISI, run).getJSONObject(0).getString("taskID");

		// Hands the approval back with tianshu changed to 2 and an opinion. The task returns to
		// 填写申请 for ZHANGSAN, and LISI's list empties.
		ok(put("/rest/workflow/busform/submitBack").param("bizEntity", "{\"tianshu\":\"2\"}").param("userID", LISI).param("taskID", approve)
				.param("opinion", "请改天数"));
		JSONObject back = rows("waitTask", ZHANGSAN, run).getJSONObject(0);
		assertEquals("填写申请", back.getString("curTaskName"));
		assertEquals(0, rows("waitTask", LISI, run).length());
		assertEquals("2|请改天数", vals(biz(run, ZHANGSAN, back.getString("taskID"), "ASSIGNEE").getJSONObject("bizEntity"), "tianshu", "yijian"));
	}

	@Test
	public void aTaskDoneIsShownAtTheTaskItWentOnTo() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONObject started = start(run, ZHANGSAN, "出差", 5);
		complete(ZHANGSAN, taskId(started), route(started, "经理审批"), LISI, "同意");

		JSONObject done = biz(run, ZHANGSAN, taskId(started), "COMPLETEUSER"); // 张三's done task, the instance now at 经理审批
		assertEquals("出差|同意", vals(done.getJSONObject("bizEntity"), "biaoti", "yijian"));
		String approve = rows("waitTask", LISI, run).getJSONObject(0).getString("taskID");
		// The done task's form reads the same record as LISI's waiting row, shown by the equal
		// businessKey.
		assertEquals(rows("waitTask", LISI, run).getJSONObject(0).getString("businessKey"), done.getString("businessKey"));

		JSONObject submitted = ok(put("/rest/workflow/busform/submit").param("bizEntity", "{\"tianshu\":\"5\"}").param("userID", LISI)
				.param("proDefID", run.proDefId()).param("taskID", approve));
		complete(LISI, approve, route(submitted, "结束"), "", "准");
		// The done task's form stays readable after the instance ends.
		assertEquals("出差", vals(biz(run, ZHANGSAN, taskId(started), "COMPLETEUSER").getJSONObject("bizEntity"), "biaoti")); // the instance ended
	}

	@Test
	public void withoutADefinitionIdTheKeyNamesTheProcess() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		// The process key is the definition id up to its first ':'.
		String key = run.proDefId().substring(0, run.proDefId().indexOf(':'));
		// With proDefID "0", the process is found by proDefKey and its latest definition is the
		// run's own; bianhao is sent as the rule text, as biz offers it.
		JSONObject started = ok(put("/rest/workflow/busform/submit").param("userID", ZHANGSAN).param("proDefID", "0").param("proDefKey", key)
				.param("bizEntity", "{\"bianhao\":\"QJ{Y}{M}{D}{NNN}\",\"biaoti\":\"按键\",\"tianshu\":\"1\"}"));
		assertEquals(run.proDefId(), started.getString("proDefID"));
		assertEquals(taskId(started), rows("waitTask", ZHANGSAN, run).getJSONObject(0).getString("taskID"));
		// An unknown key fails with status 500 and an errorMessage.
		assertTrue(error(put("/rest/workflow/busform/submit").param("userID", ZHANGSAN).param("proDefKey", "none").param("bizEntity", "{}"))
				.startsWith("500 "));
	}

	/**
	 * Joins the given keys of each element with ':' and the elements with ','; for example, keys
	 * name and dataType over two entries give "bianhao:SN,biaoti:TITLE".
	 */
	private static String fields(JSONArray array, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (Object o : array) {
			StringBuilder one = new StringBuilder();
			for (String key : keys) {
				one.append(one.length() > 0 ? ":" : "").append(((JSONObject) o).get(key));
			}
			sb.append(sb.length() > 0 ? "," : "").append(one);
		}
		return sb.toString();
	}

	/**
	 * Joins each named field's val with '|'; a missing name makes getJSONObject throw a
	 * JSONException.
	 */
	private static String vals(JSONObject bizEntity, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append(sb.length() > 0 ? "|" : "").append(bizEntity.getJSONObject(name).getString("val"));
		}
		return sb.toString();
	}
}
