/*
 * Checks through the /rest/prodefset endpoints that a deployed process keeps field rights and
 * button rights apart for each task and each user identity. Each test deploys a process, reads
 * rights with rights, changes some with save, and reads them back. The rights path takes model id,
 * identity, task-set id, widget id and right mark in that order, and "all" widens any segment.
 * single requires that a query match exactly one right.
 */
package bap.plugins.bpm.prodefset;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;

/** Field and button rights per task and user identity (0: the current assignee, 1: those who have done the task). */
public class ProDefSetAuthTest extends ProDefSetTestBase {

	/**
	 * Binds a two-field business form to the process, then sets different marks on the title for
	 * the two identities of the approve task and checks that each keeps its own.
	 */
	@Test
	public void fieldRightsAreKeptPerTaskAndUserIdentity() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		String[] form = busForm();
		// The settings must name the business form so that the field queries below are about its
		// fields.
		ProcessSettingsFixture.save(mvc, session, process, ProcessSettingsFixture.settings(mvc, session, process).put("busFormID", form[0]));
		// Rights are keyed by the task-set id that the settings give each task, not by the task
		// key.
		String id = process.proModelId(), approve = taskSets(process).getJSONObject(ProcessFixture.APPROVE).getString("id");

		// one field of a task asked before any right of that task is kept: editable
		JSONObject title = single(rights("getAuthField", id, "0", approve, form[1], "all"));
		// Before any save, a field's right reads back with mark 2.
		assertEquals("标题|2", title.getString("widgetName") + "|" + title.getString("rightMark"));
		assertEquals(8, rights("getAuthField", id, "all", "all", "all", "all").length()); // 2 identities x 2 tasks x 2 fields
		JSONObject titleDone = single(rights("getAuthField", id, "1", approve, form[1], "all"));

		// org.json's put returns the same object, so the two rights read above go back with only
		// their mark changed.
		save("saveAuthField", "authFields", id, title.put("rightMark", 1), titleDone.put("rightMark", 0));
		assertEquals("1", single(rights("getAuthField", id, "0", approve, form[1], "all")).getString("rightMark"));
		assertEquals("0", single(rights("getAuthField", id, "1", approve, form[1], "all")).getString("rightMark"));
		// 天数 was not in the save and still has the default mark 2.
		assertEquals("2", single(rights("getAuthField", id, "0", approve, form[2], "all")).getString("rightMark"));
		// Filtering on mark 1 over every identity, task and field finds only identity 0's title,
		// the one right set to 1.
		assertEquals(title.getString("widgetID"), single(rights("getAuthField", id, "all", "all", "all", "1")).getString("widgetID"));
	}

	/**
	 * Sets the return button of the apply task to 0 for identity 1 and checks that identity 0 on
	 * the same task has no button at 0.
	 */
	@Test
	public void buttonRightsAreKeptPerTaskAndUserIdentity() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		String id = process.proModelId(), apply = taskSets(process).getJSONObject(ProcessFixture.APPLY).getString("id");
		// A button's widget id is the ordinal of its ProBaseOpera constant as a string, so
		// reordering that enum changes which button this names.
		String returnButton = String.valueOf(ProBaseOpera.ReturnAgainHandle.ordinal());

		JSONObject button = single(rights("getAuthButton", id, "1", apply, returnButton, "all"));
		assertEquals("退回|2", button.getString("widgetName") + "|" + button.getString("rightMark"));
		// There is one button right for each ProBaseOpera constant, per task and identity.
		assertEquals(ProBaseOpera.values().length, rights("getAuthButton", id, "0", apply, "all", "all").length());

		save("saveAuthButton", "authButtons", id, button.put("rightMark", 0));
		assertEquals(button.getString("widgetID"), single(rights("getAuthButton", id, "1", apply, "all", "0")).getString("widgetID"));
		assertEquals(0, rights("getAuthButton", id, "0", apply, "all", "0").length());
	}

	/**
	 * GETs the named endpoint with the path segments joined by slashes, in the test's session, and
	 * parses the body as a JSON array.
	 */
	private JSONArray rights(String get, String... path) throws Exception {
		return new JSONArray(body(get("/rest/prodefset/" + get + "/" + String.join("/", path)).session(session)));
	}

	private static JSONObject single(JSONArray rights) {
		// The array's text is the failure message, so a wrong count shows what came back.
		assertEquals(rights.toString(), 1, rights.length());
		return rights.getJSONObject(0);
	}

	/**
	 * Sends all given rights as one JSON array in the request parameter named param, with the
	 * model id in the path; the reply is not used.
	 */
	private void save(String save, String param, String id, JSONObject... rights) throws Exception {
		json(put("/rest/prodefset/" + save + "/" + id).param(param, new JSONArray(rights).toString()).session(session));
	}
}
