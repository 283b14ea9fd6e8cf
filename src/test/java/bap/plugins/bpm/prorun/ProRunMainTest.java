/*
 * End-to-end tests of running a process through the /prorun/main requests, built on the
 * ProRunTestBase helpers that deploy and bind the process, open pages as signed-in staff, start
 * and complete. Outcomes are checked in Activiti's TaskService and HistoryService, in the plugin's
 * ProTask and ProInst services, and with direct SQL. The cases cover the normal route to the end,
 * a countersign, the gateway's other path, the deployment's default task users, return and jump,
 * failed requests answering "no", and an after-start business class that runs only when the
 * bpm.busOperaClasses system property lists it.
 */
package bap.plugins.bpm.prorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Comment;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.prorun.domain.ProInst;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.ProInstService;
import bap.plugins.bpm.prorun.service.task.ProTaskService;

public class ProRunMainTest extends ProRunTestBase {

	@Test
	public void startCompleteWithOpinionRouteToTheNextStaffAndEnd() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		Map<String, Object> startPage = apply(run, signIn("zhangsan"), null);
		assertEquals(ProcessFixture.APPLY, startPage.get("currentTaskDefKey"));
		// The start page reports the first task, the START state and bianhao as the field that
		// holds the serial number.
		assertEquals("START", startPage.get("curProRunState"));
		assertEquals("bianhao", startPage.get("busEntityFieldNameCode"));

		Task apply = started(run, signIn("zhangsan"), "请假五天", 5);
		assertEquals(ZHANGSAN, taskService().createTaskQuery().taskId(apply.taskId()).singleResult().getAssignee());
		// The answer ends with a serial made by rule QJ{Y}{M}{D}{NNN}: QJ, eight date digits and a
		// three-digit sequence (noLength 3).
		assertTrue(text(get("/prorun/main/getTask")
				.param("proInstId", apply.proInstId()).session(session)).matches(".*,QJ\\d{8}\\d{3}"));
		Map<String, Object> taskPage = apply(run, signIn("zhangsan"), apply.taskId());
		assertEquals("TASK", taskPage.get("curProRunState"));
		assertEquals("请假五天", taskPage.get("busEntityTitle"));
		// The stored record is read back into the task page, so the day count 5 from the start is
		// there.
		assertEquals(5, ((JSONObject) taskPage.get("busOnlineTableData")).getInt("tianshu"));

		// Completing with flowCond APPROVE takes the gateway path to approval and names LISI as
		// the next assignee.
		assertEquals("yes", complete(run, signIn("zhangsan"), apply, "请批准", ProcessFixture.APPROVE,
				new Next(ProcessFixture.APPROVE, "经理审批", "ASSIGNEE", LISI, "")));
		Task approve = task(apply.proInstId());
		assertEquals(LISI, taskService().createTaskQuery().taskId(approve.taskId()).singleResult().getAssignee());
		// The approval task's page reports END.
		assertEquals("END", apply(run, signIn("lisi"), approve.taskId()).get("curProRunState"));
		// An empty flowCond is enough here.
		assertEquals("yes", complete(run, signIn("lisi"), approve, "同意", ""));

		assertTrue(finished(apply.proInstId()));
		// Opinions are stored as Activiti comments of type APPROVE on each task, e.g. "[请批准]" on
		// the first.
		assertEquals("[请批准]", opinions(apply.taskId()));
		assertEquals("[同意]", opinions(approve.taskId()));
		ProTask done = context.getBean(ProTaskService.class).getProTask(approve.proInstId(), approve.executionId(), approve.taskId());
		// The plugin's own task record keeps the approver and the opinion.
		assertEquals(LISI, done.getBPM_commentType_checkPerson());
		assertEquals("同意", done.getBPM_commentType_approve());
		ProInst inst = context.getBean(ProInstService.class).getProInstByProInstId(apply.proInstId());
		assertEquals(apply.businessKey(), inst.getBusinessKey());
		assertEquals(ProRunState.END, inst.getProRunState());
		// Completing with a named next user writes exactly one row for that choice to
		// bpm_run_task_hisuser.
		assertEquals(1, count("select count(*) from bpm_run_task_hisuser where curProInstId=? and nextTaskDefKey=? and userIds=?",
				apply.proInstId(), ProcessFixture.APPROVE, LISI));
	}

	@Test
	public void countersignGivesEachUserATaskAndEndsWhenAllComplete() throws Exception {
		Run run = process(deployCountersign(), ZHANGSAN, LISI);
		Task apply = started(run, signIn("zhangsan"), "会签", 4);
		// The next users are given as the role role-finance with type CANDIDATE and no staff ids.
		assertEquals("yes", complete(run, signIn("zhangsan"), apply, "请会签", ProcessFixture.APPROVE,
				new Next(ProcessFixture.APPROVE, "经理审批", "CANDIDATE", "", "role-finance")));
		List<org.activiti.engine.task.Task> signs = taskService().createTaskQuery().processInstanceId(apply.proInstId()).list();
		// The role yields one parallel task for each of its two staff; the TreeSet sorts the
		// assignees, so the order of the task list does not matter.
		assertEquals("[" + WANGWU + ", " + ZHAOLIU + "]", new TreeSet<>(signs.stream().map(t -> t.getAssignee()).collect(Collectors.toList())).toString());

		org.activiti.engine.task.Task first = signs.get(0), second = signs.get(1);
		// login strips the "staff-" prefix, e.g. staff-wangwu signs in as wangwu.
		assertEquals("yes", complete(run, signIn(login(first.getAssignee())), new Task(apply.proInstId(), first.getExecutionId(), first.getId(), apply.businessKey()), "同意", ""));
		// One vote leaves the other task open, so the instance is still running.
		assertEquals(1, taskService().createTaskQuery().processInstanceId(apply.proInstId()).count());
		assertEquals("yes", complete(run, signIn(login(second.getAssignee())), new Task(apply.proInstId(), second.getExecutionId(), second.getId(), apply.businessKey()), "同意", ""));
		assertTrue(finished(apply.proInstId()));
	}

	@Test
	public void gatewayTakesTheOtherPathToTheEnd() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		Task apply = started(run, signIn("zhangsan"), "请假一天", 1);
		// flowCond endevent1 takes the gateway's other path straight to the end.
		assertEquals("yes", complete(run, signIn("zhangsan"), apply, "一天", "endevent1"));
		assertTrue(finished(apply.proInstId()));
		assertEquals(0, context.getBean(HistoryService.class).createHistoricTaskInstanceQuery().processInstanceId(apply.proInstId())
				.taskDefinitionKey(ProcessFixture.APPROVE).count());
		// With no current task getTask answers an empty body, for which task() would give null.
		assertEquals("", mvc.perform(get("/prorun/main/getTask").param("proInstId", apply.proInstId()).session(session))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void deployedTaskUsersGiveBothTasksToTheStarter() throws Exception {
		// No task users are sent, so those of the deployment stand and the starter gets both
		// tasks.
		Run run = process(null, null);
		Task apply = started(run, signIn("wangwu"), "报销", 1);
		assertEquals(WANGWU, taskService().createTaskQuery().taskId(apply.taskId()).singleResult().getAssignee());
		// Completed without naming next users.
		assertEquals("yes", complete(run, signIn("wangwu"), apply, "请批准", ProcessFixture.APPROVE));
		assertEquals(WANGWU, taskService().createTaskQuery().processInstanceId(apply.proInstId()).singleResult().getAssignee());
	}

	@Test
	public void returnAgainAndJumpCompleteTowardsTheChosenTask() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		Task apply = started(run, signIn("zhangsan"), "请假", 5);
		complete(run, signIn("zhangsan"), apply, "请批准", ProcessFixture.APPROVE);
		Task approve = task(apply.proInstId());
		// RETURNAGAIN with nextTaskDefKey APPLY sends the instance back to the first task.
		assertEquals("yes", text(completion(run, signIn("lisi"), approve, "退回补充", "", "RETURNAGAIN")
				.param("nextTaskDefKey", ProcessFixture.APPLY)));
		org.activiti.engine.task.Task back = taskService().createTaskQuery().processInstanceId(apply.proInstId()).singleResult();
		assertEquals(ProcessFixture.APPLY, back.getTaskDefinitionKey());
		// The return opinion is kept on the approval task.
		assertEquals("[退回补充]", opinions(approve.taskId()));

		Task again = task(apply.proInstId());
		// TASKJUMP with nextTaskDefKey APPROVE moves the instance straight to approval.
		assertEquals("yes", text(completion(run, signIn("zhangsan"), again, "直接送审", "", "TASKJUMP")
				.param("nextTaskDefKey", ProcessFixture.APPROVE)));
		assertEquals(ProcessFixture.APPROVE, taskService().createTaskQuery().processInstanceId(apply.proInstId()).singleResult().getTaskDefinitionKey());
	}

	@Test
	public void failedStartOrCompletionAnswersNo() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		// An unknown definition id and an empty business key make the start fail.
		assertEquals("no", text(post("/prorun/main/startWorkFlow").param("businessKey", "").param("pro_id", "nosuch:1:1")
				.param("currentTaskDefKey", ProcessFixture.APPLY).param("curProRunState", "START").session(signIn("zhangsan"))));
		Task apply = started(run, signIn("zhangsan"), "请假", 5);
		assertEquals("no", text(post("/prorun/main/completeTask").param("pro_id", run.proDefId()).param("proInst_id", apply.proInstId())
				.param("task_id", "nosuch").param("currentTaskDefKey", ProcessFixture.APPLY).param("curProRunState", "TASK").session(signIn("zhangsan"))));
		// The failed completion left the current task as it was.
		assertEquals(apply.taskId(), task(apply.proInstId()).taskId());
	}

	/** A business class that startWorkFlow may call after the start. */
	public static class AfterStart {
		/**
		 * Static and shared by the tests in this JVM; it records each business key passed in.
		 */
		static final List<String> STARTED = new ArrayList<>();

		/**
		 * Takes two Strings to match the parameter classes that afterStart sends.
		 */
		public void started(String businessKey, String startTime) {
			STARTED.add(businessKey);
		}
	}

	@Test
	public void startWorkFlowCallsOnlyAListedBusinessClass() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan");
		// With the property unset, the start naming this class answers "no" and the class is never
		// called.
		assertEquals("no", text(afterStart(startRequest(run, zhangsan, "请假", 1))));
		assertTrue(AfterStart.STARTED.isEmpty());
		System.setProperty("bpm.busOperaClasses", AfterStart.class.getName());
		try {
			// The body of a successful startWorkFlow is the process instance id, which task()
			// looks up.
			Task apply = task(text(afterStart(startRequest(run, zhangsan, "请假", 1))));
			assertEquals(List.of(apply.businessKey()), AfterStart.STARTED);
		} finally {
			// Cleared in finally, so later tests never see the property.
			System.clearProperty("bpm.busOperaClasses");
		}
	}

	private static MockHttpServletRequestBuilder afterStart(MockHttpServletRequestBuilder start) {
		// The parameter classes are given as one comma-separated list.
		return start.param("busOperaClassName", AfterStart.class.getName()).param("busOperaMethodName", "started")
				.param("busOperaMethodParamsClassName", "java.lang.String,java.lang.String");
	}

	private boolean finished(String proInstId) {
		// True only when the history holds exactly one finished instance with this id.
		return context.getBean(HistoryService.class).createHistoricProcessInstanceQuery().processInstanceId(proInstId).finished().count() == 1;
	}

	private static String login(String staffId) {
		return staffId.substring("staff-".length());
	}

	private TaskService taskService() {
		return context.getBean(TaskService.class);
	}

	private String opinions(String taskId) {
		// Lists the full messages of the task's APPROVE comments, e.g. "[同意]".
		return taskService().getTaskComments(taskId, "APPROVE").stream().map(Comment::getFullMessage).collect(Collectors.toList()).toString();
	}

	private long count(String sql, Object... params) {
		// Runs a count query with the given parameters on the context's DataSource.
		return new JdbcTemplate(context.getBean(DataSource.class)).queryForObject(sql, Long.class, params);
	}
}
