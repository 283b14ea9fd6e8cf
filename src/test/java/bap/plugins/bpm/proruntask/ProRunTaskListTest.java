/*
 * Tests the process task list pages and their REST endpoints through MockMvc. They use a two-step
 * process run, in which zhangsan's approval moves the work to lisi, built with the base class
 * helpers. Each staff member signs in with a separate session and starts or completes tasks. The
 * tests then read the wait, complete and finish lists, filtered to the run's process definition;
 * both search and list go through rows. A row appears in a list only after the step before it has
 * been completed, so the order of steps inside a test matters.
 */
package bap.plugins.bpm.proruntask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.service.BPMProcessInfoService;

public class ProRunTaskListTest extends ProRunTestBase {

	@Test
	public void pagesOpen() throws Exception {
		for (String list : new String[] {"wait", "complete", "finish"}) {
			// Each list name maps to a page view of the same name under bpm/proruntask.
			mvc.perform(get("/proruntask/" + list + "/list").session(session)).andExpect(view().name("bpm/proruntask/" + list));
		}
	}

	@Test
	public void eachStaffSeesOnlyTheWorkToDoDoneAndFinished() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan"), lisi = signIn("lisi");
		Task apply = started(run, zhangsan, "出差申请", 2);
		JSONObject waiting = list("wait", run, zhangsan).getJSONObject(0);
		assertEquals(apply.taskId(), waiting.getString("taskID"));
		assertEquals("出差申请", waiting.getString("busTitle"));
		assertEquals("填写申请", waiting.getString("curTaskName"));
		// lisi has no waiting task until zhangsan completes the first step.
		assertEquals(0, list("wait", run, lisi).length());
		assertEquals(1, search("wait", zhangsan, "busTitle", "=", "出差申请", run).length());
		// The "=" search compares the whole title, so the prefix "出差" of "出差申请" finds nothing.
		assertEquals(0, search("wait", zhangsan, "busTitle", "=", "出差", run).length());
		// The busCode value comes from the returned row itself, so this like search must find that
		// same row.
		assertEquals(1, search("wait", zhangsan, "busCode", "like", waiting.getString("busCode"), run).length());

		// After zhangsan approves, the task leaves his wait list and the instance enters his
		// complete list. lisi gets one waiting task, and nothing is finished yet.
		complete(run, zhangsan, apply, "请批准", ProcessFixture.APPROVE);
		assertEquals(0, list("wait", run, zhangsan).length());
		assertEquals(apply.proInstId(), list("complete", run, zhangsan).getJSONObject(0).getString("proInstID"));
		assertEquals(1, list("wait", run, lisi).length());
		assertEquals(0, list("finish", run, zhangsan).length());

		// Completing lisi's step ends the instance, so it shows in the finish list of both
		// participants.
		complete(run, lisi, task(apply.proInstId()), "同意", "");
		assertEquals(0, list("wait", run, lisi).length());
		assertEquals(apply.proInstId(), list("finish", run, zhangsan).getJSONObject(0).getString("proInstID"));
		assertEquals(apply.proInstId(), list("finish", run, lisi).getJSONObject(0).getString("proInstID"));

		// the list of attended processes with business fields takes an ended one too
		HistoricProcessInstance ended = context.getBean(HistoryService.class).createHistoricProcessInstanceQuery()
				.processInstanceId(apply.proInstId()).singleResult();
		// The service is handed the historic instance directly and must still fill busCode and the
		// biaoti field value from the business data.
		ProcessInfo info = context.getBean(BPMProcessInfoService.class).getProInst_AttendedProInfoUnFinishList_Bus(List.of(ended), "biaoti", null).get(0);
		assertEquals(waiting.getString("busCode"), info.getBusCode());
		assertEquals("出差申请", info.getBusFieldsValue().get("biaoti"));
	}

	@Test
	public void aSearchTextIsTakenAsItIs() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan"), lisi = signIn("lisi");
		Task apply = started(run, zhangsan, "industry visit", 2);
		// A like search with a plain word finds the title that contains it, both while the task
		// waits and after the instance finishes.
		assertEquals(1, search("wait", zhangsan, "busTitle", "like", "industry", run).length());
		complete(run, zhangsan, apply, "请批准", ProcessFixture.APPROVE);
		complete(run, lisi, task(apply.proInstId()), "同意", "");
		assertEquals(1, search("finish", zhangsan, "busTitle", "like", "industry", run).length());
	}

	@Test
	public void lazyTreeGivesTheRootCategoryAndTheDefinitionsTheStaffMayStart() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		for (String list : new String[] {"wait", "complete", "finish"}) {
			// The tree is requested with the base class session, not with a signed-in staff
			// session.
			JSONArray roots = new JSONArray(body(get("/rest/proruntask/" + list + "/lazy_tree").session(session)));
			assertEquals("PRO_TYPE", roots.getJSONObject(0).getString("nodeType"));
			// The run's definition id must appear somewhere among the returned nodes, not
			// necessarily under the first root.
			assertTrue(roots.toString().contains("\"id\":\"" + run.proDefId() + "\""));
		}
	}

	/** One list's rows for the run's process definition that meet a search condition of the list page. */
	private JSONArray search(String list, MockHttpSession s, String property, String by, String value, Run run) throws Exception {
		// Builds a one-element condition array: case-insensitive, joined by "and".
		return rows(list, run, s, new JSONArray().put(new JSONObject().put("searchPro", property).put("searchBy", by).put("searchVal", value)
				.put("isCaseSensitive", false).put("searchLink", "and")).toString());
	}

	private JSONArray list(String list, Run run, MockHttpSession s) throws Exception {
		// "[]" means no conditions, so every row for the definition comes back.
		return rows(list, run, s, "[]");
	}

	/** One list's rows for the run's process definition, as the tree's definition node filters them. */
	private JSONArray rows(String list, Run run, MockHttpSession s, String condition) throws Exception {
		// Only page 1 with 10 rows is fetched, so a test expecting more than 10 rows would see
		// just the first 10.
		JSONObject page = new JSONObject(text(get("/rest/proruntask/" + list).param("nodeID", run.proDefId()).param("nodeType", "PRO_DEF")
				.param("searchCondition", condition).param("page", "1").param("pageSize", "10").session(s)));
		// A response without a data array counts as empty, which is what the zero-length
		// assertions rely on.
		return page.optJSONArray("data") == null ? new JSONArray() : page.getJSONArray("data");
	}
}
