/*
 * Walks one two-user run through the /rest/workflow/nodeUser endpoints and checks who each next
 * task would go to: before the start, at the start task for each route, when assigning the
 * approval task, and at the approval task itself. A second test makes the approval task
 * DYNAMICASSIGNEE with two more staff and checks that users are offered to choose from, both as a
 * list and as a tree. Most checks join several response fields into one pipe-separated string, so
 * a single assertEquals shows them all when it fails.
 */
package bap.plugins.bpm.rest.mobile;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

/** The users of the next task (/rest/workflow/nodeUser) along one run. */
public class WFProRunRESTNodeUserTest extends MobileTestBase {

	@Test
	public void nextTaskUsersAlongARun() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		// No taskId is sent here, so the expected answer is for a run not yet started; the later
		// call at the approval task sends a taskId and expects TASK instead of START.
		JSONObject atStart = ok(post("/rest/workflow/nodeUser/showNextTask").param("proDefId", run.proDefId()).param("userID", ZHANGSAN));
		assertEquals("START|showTaskSelectTran|2", atStart.getString("curProRunState") + "|" + atStart.getString("showTaskType") + "|"
				+ atStart.getJSONArray("nextTaskList").length());

		JSONObject started = start(run, ZHANGSAN, "请假", 5);
		String taskId = taskId(started);
		// The path carries the user, the task and the chosen route's key; with a fixed approver
		// the answer has isSelect 0, one user and an empty waitSelectUserList, unlike the
		// DYNAMICASSIGNEE test below.
		JSONObject approve = ok(get("/rest/workflow/nodeUser/taskUserList/" + ZHANGSAN + "/" + taskId + "/" + route(started, "经理审批")));
		assertEquals("经理审批|0|[{\"name\":\"李四\",\"ID\":\"staff-lisi\"}]|[]", approve.getString("taskName") + "|" + approve.getString("isSelect")
				+ "|" + approve.getJSONArray("userList") + "|" + approve.getJSONArray("waitSelectUserList"));
		// The route to 结束 leads to no user task, so its user list is empty.
		JSONObject end = ok(get("/rest/workflow/nodeUser/taskUserList/" + ZHANGSAN + "/" + taskId + "/" + route(started, "结束")));
		assertEquals("结束|0", end.getString("taskName") + "|" + end.getJSONArray("userList").length());

		String proInstId = complete(ZHANGSAN, taskId, route(started, "经理审批"), LISI, "同意").getString("proInstId");
		// proInstId is sent as execution_id too; the answer for the approval task must name the
		// ASSIGNEE mode and LISI's staff id.
		JSONObject assign = ok(post("/rest/workflow/nodeUser/showNextTaskAssign").param("nextProDefId", run.proDefId()).param("nextNodeType", "userTask")
				.param("proInst_id", proInstId).param("execution_id", proInstId).param("nextTaskDefKey", ProcessFixture.APPROVE)
				.param("startUserID", ZHANGSAN).param("userID", ZHANGSAN));
		assertEquals("ASSIGNEE|staff-lisi", assign.getString("bpmTaskUserSet") + "|" + assign.getJSONObject("bpmNextTaskUserGroupForm").getString("userIds"));

		// The approval task is found through LISI's waiting list, since the completion above
		// handed it to LISI.
		String approveTask = rows("waitTask", LISI, run).getJSONObject(0).getString("taskID");
		JSONObject last = ok(post("/rest/workflow/nodeUser/showNextTask").param("proDefId", run.proDefId()).param("taskId", approveTask)
				.param("userID", LISI));
		assertEquals("TASK|endevent1", last.getString("curProRunState") + "|" + last.getString("nextTaskDefKey"));
	}

	@Test
	public void usersOfSeveralOrOfARoleAreOfferedToChooseFrom() throws Exception {
		// settings -> settings keeps the fixture's settings as they are, so only the approval
		// task's user type differs from the first test.
		Run run = process(settings -> settings, TaskUserType.DYNAMICASSIGNEE, ZHANGSAN, WANGWU, ZHAOLIU);
		JSONObject started = start(run, ZHANGSAN, "报销", 2);
		JSONObject approve = ok(get("/rest/workflow/nodeUser/taskUserList/" + ZHANGSAN + "/" + taskId(started) + "/" + route(started, "经理审批")));
		assertEquals("1", approve.getString("isSelect"));
		assertEquals("王五:财务,赵六:财务", names(approve.getJSONArray("waitSelectUserList"), "role"));

		// ok gives a JSONObject, and this endpoint answers with a bare JSON array, so the body is
		// parsed directly.
		JSONArray tree = new JSONArray(mvc.perform(get("/rest/workflow/nodeUser/select_dynamicStaffFromUserGroup_main/" + ZHANGSAN
				+ "/0/x/x/x/" + LISI + "/role-finance")).andReturn().getResponse().getContentAsString());
		// pid is each node's parent: staff sit under a department or under role-finance, and the
		// role node under a department.
		assertEquals("李四:dept-sales,王五:role-finance,赵六:role-finance,财务:dept-finance", names(tree, "pid"));
	}

	/**
	 * Joins each element's name and the value under key as name:key, comma-separated; an empty
	 * array gives an empty string, and an element lacking either key makes getString throw.
	 * Example: objects named a and b, both with role r, give a:r,b:r.
	 */
	private static String names(JSONArray array, String key) {
		StringBuilder sb = new StringBuilder();
		for (Object o : array) {
			sb.append(sb.length() > 0 ? "," : "").append(((JSONObject) o).getString("name")).append(':').append(((JSONObject) o).getString(key));
		}
		return sb.toString();
	}
}
