/*
 * Drives the /prorun/opera controller through MockMvc against a process whose APPLY task goes to
 * ZHANGSAN and whose APPROVE task goes to LISI. Each test builds its own run and signs each staff
 * member into a separate session. The tests check that the operation pages resolve to their views,
 * that a task can be handed back, reassigned or delegated, and that instance variables and
 * next-task users get stored. Most answers are plain "yes" or "no" text, so the tests also read
 * the resulting state back through the Activiti TaskService and RuntimeService, or from the
 * bpm_run_task_user table.
 */
package bap.plugins.bpm.prorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import javax.sql.DataSource;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.strongbox.prodefset.service.ProDefSetService;

public class ProRunOperaTest extends ProRunTestBase {

	@Test
	public void operationPagesOfATaskOpen() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		Task apply = started(run, zhangsan, "请假", 1);
		// The task-set id of the APPLY task in this definition; the form-view URL call below needs
		// it as bpmTaskSetId.
		String taskSetId = context.getBean(ProDefSetService.class).getProTaskSet(run.proDefId(), ProcessFixture.APPLY).getId();
		mvc.perform(get("/prorun/opera/showBPMOpera").param("proDefId", run.proDefId()).param("proInstId", apply.proInstId())
				.param("taskId", apply.taskId()).param("currentTaskDefKey", ProcessFixture.APPLY).param("bpmProDefUserIdentitySetId", "0")
				.param("bpFormUseType", "regularTable").session(zhangsan))
				.andExpect(view().name("bpm/prorun/workflow/bpmOpera"));
		// The controller answers with a relative URL as text rather than a redirect. Its prefix
		// must carry the proDefId and its suffix must carry ownerType=100; the test then follows
		// it with a leading "/".
		String url = text(get("/prorun/opera/getBpmOperaOfFormViewSetURL").param("proDefId", run.proDefId()).param("taskId", apply.taskId())
				.param("bpmProDefUserIdentitySetId", "0").param("bpmTaskSetId", taskSetId).param("bpFormUseType", "regularTable").session(zhangsan));
		assertTrue(url, url.startsWith("prorun/opera/loadBpmOperaOfFormViewSet?proDefId=" + run.proDefId()) && url.endsWith("&ownerType=100"));
		// The button list for the area is read from the model attribute
		// bpmProOperaButtonListBefore and cast to a raw List.
		List<?> buttons = (List<?>) mvc.perform(page("/" + url).session(zhangsan)).andExpect(view().name("bpm/prorun/workflow/bpmProOperaButtonArea"))
				.andReturn().getModelAndView().getModel().get("bpmProOperaButtonListBefore");
		assertTrue(buttons.size() > 0);
		// These two dialogs take no parameters beyond the signed-in session.
		mvc.perform(get("/prorun/opera/showInputOpinion").session(zhangsan)).andExpect(view().name("bpm/prorun/workflow/showInputOpinion"));
		mvc.perform(get("/prorun/opera/showModifyAssignee").session(zhangsan)).andExpect(view().name("bpm/prorun/workflow/showModifyAssignee"));
	}

	@Test
	public void returnAgainGivesTheTaskBackToThePreviousStaff() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		Task apply = started(run, signIn("zhangsan"), "请假", 5);
		complete(run, signIn("zhangsan"), apply, "请批准", ProcessFixture.APPROVE);
		// The approval task that the instance now waits at, assigned to LISI.
		Task approve = task(apply.proInstId());
		// LISI, the approver, hands the task back.
		assertEquals("yes", text(post("/prorun/opera/ReturnAgainHandle").param("taskId", approve.taskId()).session(signIn("lisi"))));
		// singleResult holds here because the instance has exactly one open task after the return;
		// more than one would make Activiti throw.
		org.activiti.engine.task.Task back = taskService().createTaskQuery().processInstanceId(apply.proInstId()).singleResult();
		assertEquals(ProcessFixture.APPLY, back.getTaskDefinitionKey());
		assertEquals(ZHANGSAN, back.getAssignee());
		// The same call on the returned APPLY task, the first task of the process, answers "no".
		assertEquals("no", text(post("/prorun/opera/ReturnAgainHandle").param("taskId", back.getId()).session(signIn("zhangsan"))));
	}

	@Test
	public void assigneeIsChangedOrTheTaskDelegated() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		Task apply = started(run, zhangsan, "请假", 1);
		// saveModifyAssignee keeps the task id and only swaps the assignee, so the task is looked
		// up again by that id.
		assertEquals("yes", text(post("/prorun/opera/saveModifyAssignee").param("taskId", apply.taskId()).param("assigneeId", WANGWU).session(zhangsan)));
		org.activiti.engine.task.Task changed = taskService().createTaskQuery().taskId(apply.taskId()).singleResult();
		assertEquals(WANGWU, changed.getAssignee());

		// Signed in as WANGWU, the new assignee, the task is delegated to the list "ZHAOLIU,LISI";
		// the assertions expect ZHAOLIU, the first id, to hold it.
		assertEquals("yes", text(post("/prorun/opera/saveApplyHandle").param("taskId", apply.taskId()).param("assigneeIds", ZHAOLIU + "," + LISI)
				.session(signIn("wangwu"))));
		org.activiti.engine.task.Task delegated = taskService().createTaskQuery().taskId(apply.taskId()).singleResult();
		assertEquals(ZHAOLIU, delegated.getAssignee());
		// PENDING is the Activiti delegation state while the delegate has not yet resolved the
		// task.
		assertEquals("PENDING", delegated.getDelegationState().name());
		// An empty taskId answers "no".
		assertEquals("no", text(post("/prorun/opera/saveApplyHandle").param("taskId", "").param("assigneeIds", LISI).session(zhangsan)));
	}

	@Test
	public void theDelegateFinishesADelegatedTaskAndTheOwnerThenCompletesIt() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		Task apply = started(run, zhangsan, "请假", 1);
		assertEquals("yes", text(post("/prorun/opera/saveApplyHandle").param("taskId", apply.taskId()).param("assigneeIds", WANGWU).session(zhangsan)));
		// WANGWU, the delegate, completes the task. The same task id then comes back to its owner
		// ZHANGSAN in state RESOLVED instead of moving the instance on.
		assertEquals("yes", complete(run, signIn("wangwu"), apply, "已阅", ProcessFixture.APPROVE));
		org.activiti.engine.task.Task back = taskService().createTaskQuery().taskId(apply.taskId()).singleResult();
		assertEquals(ZHANGSAN, back.getAssignee());
		assertEquals("RESOLVED", back.getDelegationState().name());

		// The owner's own completion is the one that moves the instance to APPROVE, assigned to
		// LISI as process(ZHANGSAN, LISI) set up.
		assertEquals("yes", complete(run, zhangsan, apply, "请批准", ProcessFixture.APPROVE));
		org.activiti.engine.task.Task approve = taskService().createTaskQuery().processInstanceId(apply.proInstId()).singleResult();
		assertEquals(ProcessFixture.APPROVE, approve.getTaskDefinitionKey());
		assertEquals(LISI, approve.getAssignee());
	}

	@Test
	public void variablesAndTheNextTaskUsersAreSetForTheInstance() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		Task apply = started(run, zhangsan, "请假", 1);
		assertEquals("yes", text(post("/prorun/opera/setProInstVarValue").param("proInstId", apply.proInstId()).param("proInstVarName", "days")
				.param("proInstVarValue", "7").session(zhangsan)));
		// The value was posted as the text "7" and is read back as the String "7".
		assertEquals("7", context.getBean(RuntimeService.class).getVariable(apply.proInstId(), "days"));

		// Sets the users of the next task for this instance from business data: WANGWU as user,
		// with no groups.
		assertEquals("yes", text(post("/prorun/opera/setUserIdsGroupIdsByBus").param("proInstId", apply.proInstId())
				.param("executionId", apply.executionId()).param("taskId", apply.taskId()).param("taskName_busSet", "经理审批")
				.param("userIds_busSet", WANGWU).param("groupIds_busSet", "").session(zhangsan)));
		// The row is keyed by instance and next task key APPROVE. It stores the user's display
		// name next to the id, so concat gives "<id>/王五". queryForObject throws unless exactly one
		// row matches.
		assertEquals(WANGWU + "/王五", new JdbcTemplate(context.getBean(DataSource.class)).queryForObject(
				"select concat(userIds, '/', userNames) from bpm_run_task_user where curProInstId=? and nextTaskDefKey=?", String.class,
				apply.proInstId(), ProcessFixture.APPROVE));
	}

	/**
	 * Fetches the engine's TaskService from the Spring context on each call.
	 */
	private TaskService taskService() {
		return context.getBean(TaskService.class);
	}
}
