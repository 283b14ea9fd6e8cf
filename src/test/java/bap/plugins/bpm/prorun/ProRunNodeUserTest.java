/*
 * Checks the /prorun/nodeUser pages where a task's handler picks the next task and its staff, and
 * that completing with those picks routes the run. Before a run starts, tests change the deployed
 * settings through ProcessSettingsFixture: approve becomes a countersign task with two candidates,
 * or the gateway gets a mode and its two flows get conditions or answers. choice opens the task
 * page, asserts which kind of choice page it links to and returns that page's model. nextTasks and
 * users read the offered tasks and their staff from such a model.
 */
package bap.plugins.bpm.prorun;

import static bap.plugins.bpm.ProcessSettingsFixture.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.engine.HistoryService;
import org.activiti.engine.TaskService;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prorun.domain.BpmNextTaskUserGroupForm;

/** The task page's choice of the next task and its staff (prorun/nodeUser), and completing with what was chosen. */
public class ProRunNodeUserTest extends ProRunTestBase {

	/**
	 * Makes approve a countersign task with wangwu and zhaoliu as candidates, completes apply with
	 * the staff the choice page offers, and checks the signers and the return page of one signer.
	 */
	@Test
	public void theNextTaskPageGivesTheCountersignTaskToBothStaffChosen() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, run.deployed());
		ProcessSettingsFixture.users(ProcessSettingsFixture.task(settings, ProcessFixture.APPROVE), TaskUserType.CANDIDATE, WANGWU, ZHAOLIU)
				.put("isMultiInst", true);
		ProcessSettingsFixture.save(mvc, session, run.deployed(), settings);
		MockHttpSession zhangsan = signIn("zhangsan");
		Task apply = started(run, zhangsan, "会签", 4);
		Map<String, Object> page = apply(run, zhangsan, apply.taskId());
		// These three links are checked only for an OK answer.
		for (String address : new String[] {"selectNextTaskRequestURL", "showTaskJumpURL", "showTaskJumpHandleURL"}) {
			mvc.perform(page("/" + page.get(address)).session(zhangsan)).andExpect(status().isOk());
		}

		Map<String, Object> choice = mvc.perform(page("/" + page.get("selectNextTaskURL")).session(zhangsan))
				.andExpect(view().name("bpm/prorun/workflow/showNextTask")).andReturn().getModelAndView().getModel();
		// Both tasks reachable through the gateway are offered, approve and the end.
		assertEquals("[" + ProcessFixture.APPROVE + ", endevent1]", nextTasks(choice, "nextTaskDefKey"));
		BpmNextTaskUserGroupForm users = users(choice).get(ProcessFixture.APPROVE);
		assertEquals(WANGWU + "," + ZHAOLIU, users.getUserIds());
		// The choice page gives each next task's user type by task key, and it is passed to the
		// completion unchanged.
		String userType = ((Map<String, String>) choice.get("nextTaskUserSetMap")).get(ProcessFixture.APPROVE);
		assertEquals("yes", complete(run, zhangsan, apply, "请会签", ProcessFixture.APPROVE,
				new Next(ProcessFixture.APPROVE, "经理审批", userType, users.getUserIds(), "")));
		List<org.activiti.engine.task.Task> signs = context.getBean(TaskService.class).createTaskQuery().processInstanceId(apply.proInstId()).list();
		// Each chosen staff gets a task of its own.
		assertEquals("[" + WANGWU + ", " + ZHAOLIU + "]", new TreeSet<>(signs.stream().map(t -> t.getAssignee()).collect(Collectors.toList())).toString());

		// the countersign task's page offers the return to the task before, with its staff
		Map<String, Object> signPage = apply(run, signIn("wangwu"), signs.stream().filter(t -> WANGWU.equals(t.getAssignee())).findFirst().get().getId());
		// The return-again link uses the showNextTask view and offers only apply, with its staff
		// zhangsan.
		Map<String, Object> back = mvc.perform(page("/" + signPage.get("showTaskReturnAgainURL")).session(signIn("wangwu")))
				.andExpect(view().name("bpm/prorun/workflow/showNextTask")).andReturn().getModelAndView().getModel();
		assertEquals("[" + ProcessFixture.APPLY + "]", nextTasks(back, "nextTaskDefKey"));
		assertEquals(ZHANGSAN, users(back).get(ProcessFixture.APPLY).getUserIds());
	}

	/**
	 * Switches the gateway between three modes and checks which next tasks each mode's choice page
	 * offers.
	 */
	@Test
	public void theChoiceFollowsTheGatewayMode() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		// select transition: one choice per flow, the staff of the task it leads to
		Task select = started(run, zhangsan, "请假", 1);
		// In the deployed mode, the task page links to showTaskSelectTran.
		Map<String, Object> choice = choice(run, zhangsan, select, "showTaskSelectTran");
		assertEquals("[" + ProcessFixture.APPROVE + ", endevent1]", nextTasks(choice, "key"));
		assertEquals(LISI, users(choice).get(ProcessFixture.APPROVE).getUserIds());

		// agree or not: one choice per answer, the answer chosen runs its flow
		gateway(run, GateWayTranMode.AGREEORNO, "agreeOrNos", "1", "0");
		Task agree = started(run, zhangsan, "请假", 1);
		choice = choice(run, zhangsan, agree, "showTaskAgreeOrNo");
		// The keys 0 and 1 with their labels, as set on flowB and flowA.
		assertEquals("[0=不同意, 1=同意]", nextTasks(choice, "key", "value"));
		// Answer "0" is flowB's, and flowB leads to the end: in the flow-condition case below, its
		// condition decides endevent1, so the run finishes.
		assertEquals("yes", complete(run, zhangsan, agree, "不同意", "0"));
		assertEquals(1, context.getBean(HistoryService.class).createHistoricProcessInstanceQuery().processInstanceId(agree.proInstId())
				.finished().count());

		// flow condition: only the flows whose condition holds for the record, all sent together
		gateway(run, GateWayTranMode.FLOWCOND, "flowCond", "tianshu > 3", "tianshu <= 3");
		Task cond = started(run, zhangsan, "请假", 5);
		choice = choice(run, zhangsan, cond, "showTaskFlowCond");
		assertEquals("[" + ProcessFixture.APPROVE + "]", nextTasks(choice, "nextTaskDefKey"));
		// With tianshu 5, flowA's tianshu > 3 holds, so approve is true, and flowB's tianshu <= 3
		// fails, so endevent1 is false.
		assertEquals("{" + ProcessFixture.APPROVE + "=true, endevent1=false}", choice.get("nextTaskFlowCondSetMap").toString());
		assertEquals(LISI, users(choice).get(ProcessFixture.APPROVE).getUserIds());

		// a condition on the staff's groups holds for a whole group name, of one or of several
		gateway(run, GateWayTranMode.FLOWCOND, "flowCond", "signGroup.isContains(execution,'员工代表')", "signGroup.isContains(execution,'财务','员工')");
		Task group = started(run, zhangsan, "请假", 5);
		// flowA's group condition does not hold and flowB's does, so only the flow to the end is
		// on.
		assertEquals("{" + ProcessFixture.APPROVE + "=false, endevent1=true}",
				choice(run, zhangsan, group, "showTaskFlowCond").get("nextTaskFlowCondSetMap").toString());
	}

	@Test
	public void theStaffTreesOfTheChoiceListTheStaffOfEachDepartment() throws Exception {
		MockHttpSession zhangsan = signIn("zhangsan");
		for (String tree : new String[] {"selflazyTree", "orgLazyTree"}) {
			// Staff node ids are "staff_" plus the staff id, quoted in the JSON.
			String nodes = body(get("/prorun/nodeUser/" + tree).param("id", "402881e836e72cd70136e72d96f50001").session(zhangsan));
			assertTrue(nodes, nodes.contains("\"staff_" + LISI + "\"") && nodes.contains("\"staff_" + ZHAOLIU + "\""));
		}
	}

	/** Sets the gateway's mode, and the setting (flowCond or agreeOrNos) of flowA and flowB. */
	private void gateway(Run run, GateWayTranMode mode, String setting, String flowA, String flowB) throws Exception {
		// Reads the current settings, sets the first gateway's mode and both flows' setting, and
		// saves them all together.
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, run.deployed());
		// The mode is sent as its enum ordinal in string form.
		settings.getJSONArray("proGateWays").getJSONObject(0).put("gateWayTranMode.ordinal", String.valueOf(mode.ordinal()));
		entry(settings, "proFlowConds", "flowKey", "flowA").put(setting, flowA);
		entry(settings, "proFlowConds", "flowKey", "flowB").put(setting, flowB);
		ProcessSettingsFixture.save(mvc, session, run.deployed(), settings);
	}

	/** The page of the next task's choice that the task page gives, which must be of the given kind. */
	private Map<String, Object> choice(Run run, MockHttpSession s, Task task, String kind) throws Exception {
		// The task page's selectNextTaskRequestURL is relative, with the page kind as its first
		// segment after prorun/nodeUser.
		String url = (String) apply(run, s, task.taskId()).get("selectNextTaskRequestURL");
		assertTrue(url, url.startsWith("prorun/nodeUser/" + kind + "?"));
		return mvc.perform(page("/" + url).session(s)).andExpect(view().name("bpm/prorun/workflow/" + kind)).andReturn().getModelAndView().getModel();
	}

	/** The given values of each next task (joined with "="), in sorted order: the flows of a gateway come in any order. */
	private static String nextTasks(Map<String, Object> choice, String... names) {
		// Each next task is a map, and the named values are joined with "=". The TreeSet sorts the
		// results and drops duplicates.
		return new TreeSet<>(((List<Map<String, String>>) choice.get("nextTaskList")).stream()
				.map(t -> Stream.of(names).map(t::get).collect(Collectors.joining("="))).collect(Collectors.toList())).toString();
	}

	/**
	 * The model map is keyed by next task key, and the cast is unchecked.
	 */
	private static Map<String, BpmNextTaskUserGroupForm> users(Map<String, Object> choice) {
		return (Map<String, BpmNextTaskUserGroupForm>) choice.get("bpmNextTaskUserGroupFormMap");
	}
}
