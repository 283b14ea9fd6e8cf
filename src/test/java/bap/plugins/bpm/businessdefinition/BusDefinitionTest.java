/*
 * Drives the business definition pages and REST endpoints as the signed-in admin. Each page must
 * resolve to its template name. A definition created under the category root is found by a name
 * search, then updated, released, located in the lazy and search trees, and deleted. A definition
 * can also be created with no business entity at all.
 */
package bap.plugins.bpm.businessdefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.BusModelTestBase;

public class BusDefinitionTest extends BusModelTestBase {

	@Test
	public void pagesOpen() throws Exception {
		// "update/x" and "detail/x" carry a placeholder id, and replace("/x", "") strips it to get
		// the template, e.g. "detail/x" expects view "bpm/busdefinition/detail".
		for (String page : new String[] {"list", "add", "update/x", "detail/x"}) {
			mvc.perform(get("/busdefinition/" + page).session(session)).andExpect(view().name("bpm/busdefinition/" + page.replace("/x", "")));
		}
	}

	@Test
	public void createUpdateReleaseAndDeleteUnderTheRoot() throws Exception {
		String root = root("/rest/busdefinition");
		String entityId = entity(unique("e"), new JSONArray());
		String name = unique("请假");
		String id = busDef(name, entityId);
		// A search condition is a JSON array of {searchPro, searchBy, searchVal}, and the name is
		// unique, so exactly one hit is expected.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "like").put("searchVal", name)).toString();
		assertEquals(1, json(get("/rest/busdefinition").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));

		json(put("/rest/busdefinition/" + id).param("name", name + "改").param("catagory.id", root).param("busEntity.id", entityId)
				.param("isValid", "true").session(session));
		JSONObject got = json(get("/rest/busdefinition/" + id).session(session));
		assertEquals(name + "改", got.getString("name"));
		assertEquals(entityId, got.getJSONObject("busEntity").getString("id"));

		// the trees of business definitions show released ones only
		assertFalse(body(get("/rest/busdefinition/getBusDefs/lazy_tree").param("id", root).session(session)).contains(id));
		// Release answers the updated definition, whose isReleased.value must now be true.
		assertTrue(json(put("/rest/busdefinition/release/" + id).session(session)).getJSONObject("isReleased").getBoolean("value"));
		assertTrue(body(get("/rest/busdefinition/getBusDefs/lazy_tree").param("id", root).session(session)).contains(id));
		// The search tree answers a path: the category root at index 0, then the matching
		// definition at index 1.
		JSONArray found = new JSONArray(body(get("/rest/busdefinition/getBusDefs/search_tree").param("serachStr", name).session(session)));
		assertEquals(root, found.getJSONObject(0).getString("id"));
		assertEquals(id, found.getJSONObject(1).getString("id"));

		json(delete("/rest/busdefinition").param("id", id).session(session));
		// The same search after the delete must give a total of 0.
		assertEquals(0, json(get("/rest/busdefinition").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void aDefinitionIsCreatedBeforeItsEntityIsChosen() throws Exception {
		// An empty entity id is accepted, and the definition reads back with busEntity null.
		String id = busDef(unique("请假"), "");
		assertTrue(json(get("/rest/busdefinition/" + id).session(session)).isNull("busEntity"));
	}
}
