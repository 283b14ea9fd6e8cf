/*
 * Creates, finds, updates and deletes one serial-number rule through /rest/serialnumber within the
 * signed-in session, after checking that the list page renders the bpm/serialNumber/list view. The
 * create and the update send buildType as 1 and 0, which must come back under the names INCREASE
 * and DAY.
 */
package bap.plugins.bpm.serialnumber;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.WebTestBase;

public class SerialNumberTest extends WebTestBase {

	@Test
	public void serialNumberRules() throws Exception {
		mvc.perform(get("/serialnumber/list").session(session)).andExpect(view().name("bpm/serialNumber/list"));
		// The searches below match on this code and expect exactly one row, then none, so no other
		// rule may hold the same code.
		String code = unique("QJ");
		JSONObject created = json(post("/rest/serialnumber").param("name", "请假单号").param("code", code)
				.param("regulation", "{yyyy}{MM}{NO}").param("buildType", "1").param("noLength", "4")
				.param("initValue", "1").param("step", "1").session(session));
		String id = created.getString("id");
		assertEquals("INCREASE", created.getJSONObject("buildType").getString("name"));

		// searchCondition is a JSON array of conditions, here one: code = the generated code.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "code").put("searchBy", "=").put("searchVal", code)).toString();
		assertEquals(1, json(get("/rest/serialnumber").param("searchCondition", search).session(session)).getInt("total"));

		// The update changes regulation, buildType, noLength and step; only buildType and noLength
		// are read back below.
		json(put("/rest/serialnumber/" + id).param("id", id).param("name", "请假单号").param("code", code)
				.param("regulation", "{NO}").param("buildType", "0").param("noLength", "6")
				.param("initValue", "1").param("step", "2").session(session));
		JSONObject updated = json(get("/rest/serialnumber/" + id).session(session));
		assertEquals("DAY", updated.getJSONObject("buildType").getString("name"));
		assertEquals(6, updated.getInt("noLength"));

		// Delete takes the id as a request parameter, not in the path as the update and read do.
		json(delete("/rest/serialnumber").param("id", id).session(session));
		assertEquals(0, json(get("/rest/serialnumber").param("searchCondition", search).session(session)).getInt("total"));
	}
}
