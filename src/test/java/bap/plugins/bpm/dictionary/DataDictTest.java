/*
 * Runs one data-dictionary entry through create, search, update and delete using MockMvc and the
 * session from WebTestBase. The entry is placed under the first category of the lazy tree. The
 * search condition is built once and reused after the delete, so the query that found one entry
 * must then find none.
 */
package bap.plugins.bpm.dictionary;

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

public class DataDictTest extends WebTestBase {

	@Test
	public void dictionaryUnderItsCategory() throws Exception {
		mvc.perform(get("/datadict/list").session(session)).andExpect(view().name("bpm/datadict/list"));
		JSONArray tree = new JSONArray(body(get("/rest/datadict/lazy_tree").session(session)));
		// The first tree node is used as the category, and the next line requires it to be a
		// DATA_DIC node. On an empty tree, getJSONObject(0) throws a JSONException before any
		// entry is created.
		String catagoryId = tree.getJSONObject(0).getString("id");
		assertEquals("DATA_DIC", tree.getJSONObject(0).getString("nodeType"));

		String name = unique("性别");
		String id = json(post("/rest/datadict").param("name", name).param("catagory.id", catagoryId)
				.param("isValid", "true").session(session)).getString("id");
		// The search is an exact, case-sensitive match on the generated name, so the total counts
		// only the entry made above, and it drops to 0 once that entry is deleted.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "=")
				.put("searchVal", name).put("isCaseSensitive", true)).toString();
		assertEquals(1, json(get("/rest/datadict").param("parentId", catagoryId).param("searchCondition", search).session(session)).getInt("total"));

		json(put("/rest/datadict/" + id).param("id", id).param("name", name + "2").param("catagory.id", catagoryId)
				.param("orderCode", "7").param("isValid", "true").session(session));
		JSONObject updated = json(get("/rest/datadict/" + id).session(session));
		assertEquals(name + "2", updated.getString("name"));

		json(delete("/rest/datadict").param("id", id).session(session));
		assertEquals(0, json(get("/rest/datadict").param("parentId", catagoryId).param("searchCondition", search).session(session)).getInt("total"));
	}
}
