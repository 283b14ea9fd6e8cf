package bap.plugins.bpm.catagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.WebTestBase;

public class CatagoryTest extends WebTestBase {

	@Test
	public void pagesOpen() throws Exception {
		mvc.perform(get("/catagory/list").session(session)).andExpect(view().name("bpm/catagory/list"));
		mvc.perform(get("/catagory/add").session(session)).andExpect(view().name("bpm/catagory/add"));
	}

	@Test
	public void createListUpdateDeleteUnderParent() throws Exception {
		JSONArray roots = new JSONArray(body(get("/rest/catagory/lazy_tree").param("catagoryOrdinal", "3").session(session)));
		String rootId = roots.getJSONObject(0).getString("id");
		String name = unique("请假");
		JSONObject created = json(post("/rest/catagory").param("name", name).param("type", "3")
				.param("parent.id", rootId).param("isValid", "true").session(session));
		String id = created.getString("id");
		assertEquals("PRO_TYPE", created.getJSONObject("type").getString("name"));

		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "like").put("searchVal", name)).toString();
		JSONObject page = json(get("/rest/catagory").param("parentId", rootId).param("searchCondition", search).session(session));
		assertEquals(1, page.getInt("total"));

		json(put("/rest/catagory/" + id).param("id", id).param("name", name + "改").param("type", "3")
				.param("parent.id", rootId).param("isValid", "true").session(session));
		assertEquals(name + "改", json(get("/rest/catagory/" + id).session(session)).getString("name"));

		json(delete("/rest/catagory").param("id", id).session(session));
		assertEquals(0, json(get("/rest/catagory").param("parentId", rootId).param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void lazyTreeCreatesTheRootOfATypeOnce() throws Exception {
		JSONArray first = new JSONArray(body(get("/rest/catagory/lazy_tree").param("catagoryOrdinal", "5").session(session)));
		JSONArray second = new JSONArray(body(get("/rest/catagory/lazy_tree").param("catagoryOrdinal", "5").session(session)));
		assertTrue(first.length() >= 1);
		assertEquals(first.getJSONObject(0).getString("id"), second.getJSONObject(0).getString("id"));
		assertEquals("PRO_DEF", second.getJSONObject(0).getString("nodeType"));
	}
}
