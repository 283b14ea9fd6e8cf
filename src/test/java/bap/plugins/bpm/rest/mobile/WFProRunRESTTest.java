/*
 * Drives whole runs through /rest/workflow/main and the busform endpoints and checks what the task
 * lists and task lookups report afterwards. The first test goes the long way a form page would:
 * save the form to get a businessKey, start with it, submit and complete the start task, complete
 * the approval with the page's full set of fields, then delete the finished instance. The other
 * tests check that the route chosen at the gateway decides the next step, a jump included, that
 * flow variables choose the branch of a conditioned gateway, and that failing calls answer with
 * their status and message while the waiting task stays as it was.
 */
package bap.plugins.bpm.rest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

/** Start, complete and delete (/rest/workflow/main): one run with 张三 and 李四. */
public class WFProRunRESTTest extends MobileTestBase {

	@Test
	public void startCompleteAndDeleteAsTwoStaff() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		// The form is saved with taskId and busId 0, before the run exists; the businessKey this
		// returns is what the start below and the delete at the end both take.
		String code = biz(run, ZHANGSAN, "0", "ASSIGNEE").getString("busCode");
		String businessKey = ok(put("/rest/workflow/busform/update").param("userId", ZHANGSAN).param("proDefId", run.proDefId())
				.param("taskId", "0").param("busId", "0").param("tableFieldValues", new JSONObject().put("bianhao", code).put("biaoti", "年假")
						.put("tianshu", "5").toString())).getString("businessKey");
		JSONObject started = ok(post("/rest/workflow/main/startWorkFlow").param("proDefID", run.proDefId()).param("userID", ZHANGSAN)
				.param("busEntityTitle", "年假").param("busEntityFieldValueCode", code).param("businessKey", businessKey));
		// SELECTTRAN is the gateway mode under which the later tests pick a route by name through
		// route().
		assertEquals(ProcessFixture.APPLY + "|填写申请|SELECTTRAN", started.getString("currentTaskDefKey") + "|" + started.getString("currentTaskName")
				+ "|" + started.getString("gateWayTranMode"));
		String proInstId = started.getString("proInstId");
		// The lookup by instance id must give back the same task and businessKey that the start
		// returned.
		JSONObject task = ok(get("/rest/workflow/main/task/" + proInstId + "/0"));
		assertEquals(started.getString("task_id") + "|" + businessKey, task.getString("task_id") + "|" + task.getString("businessKey"));
		// The code must be QJ, exactly eight digits, then 001: QJ12345678001 passes, QJ1234567801
		// fails; the assertion message is the code itself, so a failure shows what was generated.
		assertTrue(task.getString("busEntityFieldValueCode"), task.getString("busEntityFieldValueCode").matches("QJ\\d{8}001"));

		// Submitting the start task's form yields the routes to choose from; completing through
		// 经理审批 with LISI must keep the same instance.
		JSONObject next = ok(put("/rest/workflow/busform/submit").param("bizEntity", "{\"tianshu\":\"5\"}").param("userID", ZHANGSAN)
				.param("proDefID", run.proDefId()).param("taskID", task.getString("task_id")));
		assertEquals(proInstId, complete(ZHANGSAN, task.getString("task_id"), route(next, "经理审批"), LISI, "同意").getString("proInstId"));
		task = ok(get("/rest/workflow/main/task/" + proInstId + "/0"));
		// After that completion the instance's current task must be the one now waiting for LISI.
		assertEquals(task.getString("task_id"), rows("waitTask", LISI, run).getJSONObject(0).getString("taskID"));

		// 李四 completes with the page's form of the run information
		ok(post("/rest/workflow/main/completeTask").param("curProRunState", "END").param("pro_id", run.proDefId()).param("proInst_id", proInstId)
				.param("task_id", task.getString("task_id")).param("businessKey", businessKey).param("busEntityTitle", "年假")
				.param("busEntityFieldNameCode", "bianhao").param("busEntityFieldValueCode", task.getString("busEntityFieldValueCode"))
				.param("currentUserId", LISI).param("currentTaskDefKey", ProcessFixture.APPROVE).param("currentNeedCompleteTaskDefKey", ProcessFixture.APPROVE)
				.param("BPM_commentType_approve", "准").param("userType", "INIT").param("nextTaskDefKey", "endevent1").param("nextNodeType", "endEvent")
				.param("nextProDefId", run.proDefId()).param("nextTaskName", "结束").param("userIds", "").param("userNames", "")
				.param("groupIds", "").param("groupNames", ""));
		// The completion above names endevent1 as the next step with empty user and group fields,
		// so no further task is assigned and the row appears in LISI's finished list with the
		// instance id and the generated code.
		JSONObject done = rows("finishedTask", LISI, run).getJSONObject(0);
		assertEquals(proInstId + "|" + task.getString("busEntityFieldValueCode"), done.getString("proInstID") + "|" + done.getString("busCode"));

		// Deleting by businessKey must answer 204 No Content, after which the finished row is
		// gone.
		mvc.perform(delete("/rest/workflow/main/delProInst/" + businessKey)).andExpect(status().isNoContent());
		assertEquals(0, rows("finishedTask", LISI, run).length());
	}

	@Test
	public void theRouteChosenAtTheGatewayIsTaken() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONObject ended = start(run, ZHANGSAN, "一天", 1);
		// The 结束 route needs no assignee, so an empty user is passed; the run must then show state
		// finish with nothing waiting for LISI.
		complete(ZHANGSAN, taskId(ended), route(ended, "结束"), "", "同意");
		assertEquals("finish", rows("proInfoStart", ZHANGSAN, run).getJSONObject(0).getString("state"));
		assertEquals(0, rows("waitTask", LISI, run).length());

		JSONObject jumped = start(run, ZHANGSAN, "五天", 5); // a jump sends the task straight on, past the gateway
		// JumpSend goes both on the submit, whose answer lists the routes, and on the complete
		// that follows.
		JSONObject jump = ok(put("/rest/workflow/busform/submit").param("userID", ZHANGSAN).param("proDefID", run.proDefId())
				.param("taskID", taskId(jumped)).param("buttonID", "JumpSend").param("bizEntity", "{\"tianshu\":\"5\"}"));
		ok(post("/rest/workflow/main/complete").param("userID", ZHANGSAN).param("taskID", taskId(jumped)).param("buttonID", "JumpSend")
				.param("nextTaskDefID", route(jump, "经理审批")).param("userList", LISI).param("opinion", "跳签"));
		assertEquals("经理审批", rows("waitTask", LISI, run).getJSONObject(0).getString("curTaskName"));
	}

	@Test
	public void flowVariablesDecideAConditionedGateway() throws Exception {
		Run run = process(settings -> {
			// The gateway mode is stored as the GateWayTranMode ordinal written as a string;
			// FLOWCOND lets each flow's condition choose the branch.
			settings.getJSONArray("proGateWays").getJSONObject(0).put("gateWayTranMode.ordinal", String.valueOf(GateWayTranMode.FLOWCOND.ordinal()));
			// flowA and flowB get opposite conditions on days, so any integer days makes exactly
			// one of them true.
			ProcessSettingsFixture.entry(settings, "proFlowConds", "flowKey", "flowA").put("flowCond", "days > 3");
			ProcessSettingsFixture.entry(settings, "proFlowConds", "flowKey", "flowB").put("flowCond", "days <= 3");
			return settings;
		}, TaskUserType.ASSIGNEE, ZHANGSAN, LISI);
		for (String title : new String[] {"五天", "改为两天"}) { // started with days 5: only 经理审批 is offered
			// taskID 0 makes each submit start a new instance, one per title, and bianhao is sent
			// as the QJ{NNN} pattern rather than a finished code.
			JSONObject started = ok(put("/rest/workflow/busform/submit").param("userID", ZHANGSAN).param("proDefID", run.proDefId()).param("taskID", "0")
					.param("bizEntity", new JSONObject().put("bianhao", "QJ{NNN}").put("biaoti", title).toString()).param("flowVars", "{\"days\":5}"));
			// With days 5, days > 3 is true and days <= 3 is false, so one entry.
			assertEquals(1, started.getJSONArray("nextTaskDefList").length());
			// The first run completes with no new variables and keeps days 5; the second sets days
			// to 2 at completion.
			ok(post("/rest/workflow/main/complete").param("userID", ZHANGSAN).param("taskID", taskId(started)).param("userList", LISI)
					.param("nextTaskDefID", route(started, "经理审批")).param("flowVars", "五天".equals(title) ? "{}" : "{\"days\":2}"));
		}
		assertEquals("五天", rows("waitTask", LISI, run).getJSONObject(0).getString("busTitle")); // the completion's days 2 ends the other
		// The second run's row must head ZHANGSAN's finished list.
		assertEquals("改为两天", rows("finishedTask", ZHANGSAN, run).getJSONObject(0).getString("busTitle"));
	}

	@Test
	public void failuresAnswerTheirMessage() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONObject started = start(run, ZHANGSAN, "病假", 5);
		// The running instance's businessKey, read from ZHANGSAN's waiting list.
		String businessKey = rows("waitTask", ZHANGSAN, run).getJSONObject(0).getString("businessKey");
		// error joins status and message in one string; deleting a running instance is refused
		// with the engine's message ending in the instance id.
		assertEquals("500 Process instance is still running, cannot delete historic process instance: "
				+ rows("waitTask", ZHANGSAN, run).getJSONObject(0).getString("proInstID"), error(delete("/rest/workflow/main/delProInst/" + businessKey)));
		// A task id that does not exist must fail with status 500; only that prefix is checked.
		assertTrue(error(post("/rest/workflow/main/complete").param("userID", ZHANGSAN).param("taskID", "none")
				.param("nextTaskDefID", route(started, "经理审批")).param("userList", LISI)).startsWith("500 "));
		// Neither failure may change the run: the task waiting for ZHANGSAN is still the one the
		// start created.
		assertEquals(taskId(started), rows("waitTask", ZHANGSAN, run).getJSONObject(0).getString("taskID"));
	}
}
