package bap.plugins.bpm.prorun;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.strongbox.prodefset.service.ProDefSetService;

/**
 * The online business form seen from a running task: field rights of the task's settings, the
 * record's values, and writing the fields back.
 */
public class ProRunBusFormTest extends ProRunTestBase {

	@Test
	public void theTaskFormShowsTheRecordWithTheTaskRightsAndWritesTheFields() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		String approveSet = context.getBean(ProDefSetService.class).getProTaskSet(run.proDefId(), ProcessFixture.APPROVE).getId();
		JSONArray rights = new JSONArray(body(get("/rest/prodefset/getAuthField/" + run.deployed().proModelId() + "/0/" + approveSet + "/all/all").session(session)));
		for (int i = 0; i < rights.length(); i++) {
			// 天数 gets rightMark 1 and every other field 2. Two is what the start form shows for
			// every field when no rights are set.
			rights.getJSONObject(i).put("rightMark", "天数".equals(rights.getJSONObject(i).getString("widgetName")) ? 1 : 2);
		}
		json(put("/rest/prodefset/saveAuthField/" + run.deployed().proModelId()).param("authFields", rights.toString()).session(session));

		MockHttpSession zhangsan = signIn("zhangsan"), lisi = signIn("lisi");
		Task apply = started(run, zhangsan, "年假", 3);
		complete(run, zhangsan, apply, "请批准", ProcessFixture.APPROVE);
		// Reads the task the instance waits on after apply was completed, which is the approve
		// task.
		Task approve = task(apply.proInstId());

		Map<String, Object> form = form(run, lisi, approve);
		assertEquals("年假", ((JSONObject) form.get("fieldsValue")).getString("biaoti"));
		JSONArray fields = (JSONArray) form.get("busTableData");
		// Each entry is name/rightMark/value; the helper leaves out bianhao's value, since the
		// test does not fix it.
		assertEquals("[bianhao/2, biaoti/2/年假, tianshu/1/3]", fields(fields));

		// The update answers the record's id, which must still be the task's business key.
		// startBpmRun "0" writes the record without starting a run.
		assertEquals(approve.businessKey(), new JSONObject(text(post("/prorun/busform/update_action").param("busId", approve.businessKey())
				.param("pro_id", run.proDefId()).param("task_id", approve.taskId()).param("startBpmRun", "0").param("biaoti", "年假（改）")
				.param("tianshu", "4").session(lisi))).getString("id"));
		JSONObject values = (JSONObject) form(run, lisi, approve).get("fieldsValue");
		assertEquals("年假（改）", values.getString("biaoti"));
		assertEquals(4, values.getInt("tianshu"));
		// The update stamps the signed-in staff, lisi here, as UPDATEUSER.
		assertEquals(LISI, values.getString("UPDATEUSER"));
	}

	@Test
	public void withoutFieldRightsSetTheStartFormShowsEveryFieldEditable() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		Map<String, Object> form = mvc.perform(get("/prorun/busform/loadUserOnlineFormEdit/0").param("proDefId", run.proDefId())
				.session(signIn("zhangsan"))).andReturn().getModelAndView().getModel();
		// Business key "0" opens an empty start form, so every value after "/" is empty.
		assertEquals("[bianhao/2, biaoti/2/, tianshu/2/]", fields((JSONArray) form.get("busTableData")));
	}

	@Test
	public void pickerPagesOpen() throws Exception {
		for (String tree : new String[] {"staffTree", "roleTree", "departmentTree"}) {
			mvc.perform(get("/prorun/busform/" + tree).session(session)).andExpect(view().name("bpm/prorun/onlinetable/ueditor/" + tree));
		}
	}

	private Map<String, Object> form(Run run, MockHttpSession s, Task task) throws Exception {
		return mvc.perform(get("/prorun/busform/loadUserOnlineFormEdit/" + task.businessKey()).param("proDefId", run.proDefId())
				.param("proInstId", task.proInstId()).param("executionId", task.executionId()).param("taskId", task.taskId()).session(s))
				.andExpect(view().name("bpm/prorun/onlinetable/ueditor/formUse")).andReturn().getModelAndView().getModel();
	}

	/**
	 * Renders the fields as "[name/rightMark/value, ...]" so one string comparison checks names,
	 * rights and values in their order.
	 */
	private static String fields(JSONArray fields) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			b.append(i > 0 ? ", " : "").append(f.getString("name")).append('/').append(f.getString("rightMark"))
					.append("bianhao".equals(f.getString("name")) ? "" : "/" + f.get("value"));
		}
		return b.append(']').toString();
	}
}
