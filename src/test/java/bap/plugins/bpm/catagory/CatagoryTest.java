/*
 * Tests categories, the tree nodes under which the other business models are filed. The pages must
 * open. A category is created under a type root, found by a name search, renamed and deleted. The
 * lazy tree of a type creates its root once and reuses it. In one transaction that is rolled back
 * afterwards, the business entity, form and definition roots are hidden in the database, and each
 * of those trees must make a single new root on its first call.
 */
package bap.plugins.bpm.catagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

import bap.plugins.bpm.WebTestBase;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;

public class CatagoryTest extends WebTestBase {

	@Autowired
	private DataSource dataSource;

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

		// The update carries the id both in the path and as a form parameter.
		json(put("/rest/catagory/" + id).param("id", id).param("name", name + "改").param("type", "3")
				.param("parent.id", rootId).param("isValid", "true").session(session));
		assertEquals(name + "改", json(get("/rest/catagory/" + id).session(session)).getString("name"));

		json(delete("/rest/catagory").param("id", id).session(session));
		assertEquals(0, json(get("/rest/catagory").param("parentId", rootId).param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void lazyTreeCreatesTheRootOfATypeOnce() throws Exception {
		// Two calls with ordinal 5 must answer the same first root id, so the second call does not
		// make another root.
		JSONArray first = new JSONArray(body(get("/rest/catagory/lazy_tree").param("catagoryOrdinal", "5").session(session)));
		JSONArray second = new JSONArray(body(get("/rest/catagory/lazy_tree").param("catagoryOrdinal", "5").session(session)));
		assertTrue(first.length() >= 1);
		assertEquals(first.getJSONObject(0).getString("id"), second.getJSONObject(0).getString("id"));
		// The root of ordinal 5 carries the node type PRO_DEF.
		assertEquals("PRO_DEF", second.getJSONObject(0).getString("nodeType"));
	}

	/** On a database without their roots (hidden in this test's transaction, rolled back after it), the business
	 * entity, business form and business definition trees make their root on the first call. */
	@Test
	@Transactional
	public void businessTreesMakeTheirRootOnTheFirstCall() throws Exception {
		// The roots are hidden with deleted = 1 rather than removed, matched by the CatagoryType
		// ordinals of the three types. The @Transactional on this test rolls the change back
		// afterwards.
		new JdbcTemplate(dataSource).update("update bpm_catagory set deleted = 1 where parentid is null and type in (?, ?, ?)",
				CatagoryType.BUS_ENT.ordinal(), CatagoryType.FORM.ordinal(), CatagoryType.BUS_DEF.ordinal());
		String[][] trees = {{"/rest/busentity/lazy_tree", "BUS_ENT"}, {"/rest/busform/lazy_tree", "FORM"},
				{"/rest/busdefinition/getBusDefs/lazy_tree", "BUS_DEF"}};
		for (String[] tree : trees) {
			// Exactly one root of the tree's own node type must come back, the one made on this
			// call, since the earlier roots are hidden.
			JSONArray roots = new JSONArray(body(get(tree[0]).session(session)));
			assertEquals(1, roots.length());
			assertEquals(tree[1], roots.getJSONObject(0).getString("nodeType"));
		}
	}
}
