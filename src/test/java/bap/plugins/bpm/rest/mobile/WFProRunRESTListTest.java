/*
 * Follows runs of the MobileTestBase process through the mobile list calls. Each list is read both
 * by definition and by category, and the row helper asserts that the two agree on a single row.
 * listsAlongARun checks the start, to-do, done, instance and finished lists at each step, then the
 * track and diagram of the ended instance. searchesFindByTitleAndByState starts two instances with
 * one unique title, ends one, and checks that simple and advanced searches, including the state
 * given in words, tell them apart.
 */
package bap.plugins.bpm.rest.mobile;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The lists (/rest/workflow/list) of 张三 and 李四 along one run, each also by category and by definition. */
public class WFProRunRESTListTest extends MobileTestBase {

	@Test
	public void listsAlongARun() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		String name = run.deployed().name();
		// proDefs groups matching definitions by category; the category id is kept for the
		// /category forms of the lists below.
		JSONArray proDefs = ok(list("proDefs", ZHANGSAN).param("searchType", "0").param("searchCondition", name)).getJSONArray("data");
		assertEquals(run.proDefId(), proDefs.getJSONObject(0).getJSONArray("proDefList").getJSONObject(0).getString("proDefID"));
		String category = proDefs.getJSONObject(0).getString("proDefTypeID");
		// WANGWU is not in 销售部, the start department, so nothing is listed for him.
		assertEquals(0, ok(list("proDefs", WANGWU).param("searchType", "0").param("searchCondition", name)).getInt("totalCount")); // not of 销售部

		JSONObject started = start(run, ZHANGSAN, "请假", 5);
		assertEquals("填写申请|张三|nofinish", row("proInfoStart", ZHANGSAN, run, category, "curTaskName", "curHandleUser", "state"));
		assertEquals(taskId(started) + "|张三|销售部", row("waitTask", ZHANGSAN, run, category, "taskID", "createUser", "createDept"));
		String proInstId = complete(ZHANGSAN, taskId(started), route(started, "经理审批"), LISI, "同意").getString("proInstId");

		// The done task keeps its own task id, while curTaskName shows where the instance is now.
		assertEquals(taskId(started) + "|经理审批", row("completedTask", ZHANGSAN, run, category, "taskID", "curTaskName"));
		assertEquals("经理审批|李四|张三|nofinish", row("proinst", ZHANGSAN, run, category, "curTaskName", "curHandleUser", "preHandleUser", "state"));
		String approve = rows("waitTask", LISI, run).getJSONObject(0).getString("taskID");
		// The approver first submits the form to learn the routes, then completes toward 结束 with
		// an empty user list.
		complete(LISI, approve, route(ok(put("/rest/workflow/busform/submit").param("bizEntity", "{\"tianshu\":\"5\"}").param("userID", LISI)
				.param("proDefID", run.proDefId()).param("taskID", approve)), "结束"), "", "准");

		for (String user : new String[] {ZHANGSAN, LISI}) {
			assertEquals(proInstId, row("finishedTask", user, run, category, "proInstID"));
		}
		assertEquals("finish", row("proInfoStart", ZHANGSAN, run, category, "state"));
		assertEquals(0, rows("waitTask", LISI, run).length());

		JSONObject track = ok(list("proTrack", ZHANGSAN).param("proInstID", proInstId));
		// One track entry per completed task: apply and approve.
		assertEquals(2, track.getInt("totalCount"));
		assertEquals("填写申请:张三:同意,经理审批:李四:准", join(track.getJSONArray("data"), "taskName", "handleUser", "opinion"));
		JSONObject diagram = ok(post("/rest/workflow/list/show_diagram").param("proInstID", proInstId));
		// hisActIds lists the visited nodes in order; no node is highlighted once the instance has
		// ended, and the diagram holds six nodes.
		assertEquals("[\"startevent1\",\"BPM_TASKDEFKEY_apply\",\"exclusivegateway1\",\"BPM_TASKDEFKEY_approve\",\"endevent1\"]|[]|6",
				diagram.getJSONArray("hisActIds") + "|" + diagram.getJSONArray("hightLightActIds") + "|" + diagram.getJSONArray("diagramNodes").length());
	}

	@Test
	public void searchesFindByTitleAndByState() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		String title = unique("出差");
		JSONObject running = start(run, ZHANGSAN, title, 5);
		// A second instance with the same title ends at once through 结束, so one instance is
		// running and one has ended.
		JSONObject ended = start(run, ZHANGSAN, title, 1);
		complete(ZHANGSAN, taskId(ended), route(ended, "结束"), "", "同意");

		assertEquals(2, ok(list("proInfoStart", ZHANGSAN).param("searchType", "0").param("searchCondition", title)).getInt("totalCount"));
		assertEquals(taskId(running), ok(list("waitTask", ZHANGSAN).param("searchType", "0").param("searchCondition", title))
				.getJSONArray("data").getJSONObject(0).getString("taskID"));
		// The state is searched in words: 已结 must match state "finish" and 未结 "nofinish", each
		// once among ZHANGSAN's started instances and once among all instances.
		for (String state : new String[] {"已结", "未结"}) { // advanced search: the state in words
			String search = new JSONArray().put(condition("busTitle", "=", title, "and")).put(condition("state", "=", state, "and")).toString();
			JSONArray mine = ok(list("proInfoStart", ZHANGSAN).param("searchType", "1").param("searchCondition", search)).getJSONArray("data");
			JSONArray all = ok(list("proinst", ZHANGSAN).param("searchType", "1").param("searchCondition", search)).getJSONArray("data");
			assertEquals(state + ": " + mine, 1, mine.length());
			assertEquals(("已结".equals(state) ? "finish" : "nofinish") + "|1", mine.getJSONObject(0).getString("state") + "|" + all.length());
			assertEquals(mine.getJSONObject(0).getString("proInstID"), all.getJSONObject(0).getString("proInstID"));
		}
	}

	/** One field of the single row of a process's list, the same by its category (searched by the process name) and by definition. */
	private String row(String list, String user, Run run, String category, String... keys) throws Exception {
		JSONArray byDef = rows(list, user, run);
		JSONArray byCategory = ok(list(list + "/category", user).param("categoryID", category).param("searchType", "0")
				.param("searchCondition", run.deployed().name())).getJSONArray("data");
		assertEquals(byDef.toString(), 1, byDef.length());
		assertEquals(byDef.toString(), byCategory.toString());
		return join(byDef, keys);
	}

	private static JSONObject condition(String property, String by, String value, String link) {
		return new JSONObject().put("searchPro", property).put("searchBy", by).put("searchVal", value).put("isCaseSensitive", true).put("searchLink", link);
	}

	private static String join(JSONArray array, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (Object o : array) {
			StringBuilder one = new StringBuilder();
			for (String key : keys) {
				one.append(one.length() > 0 ? ":" : "").append(((JSONObject) o).get(key));
			}
			sb.append(sb.length() > 0 ? "," : "").append(one);
		}
		// Uses ':' between keys and ',' between rows; with several keys and exactly one row, every
		// ':' becomes '|', so one row reads "a|b".
		return keys.length > 1 && array.length() == 1 ? sb.toString().replace(':', '|') : sb.toString();
	}
}
