/*
 * Checks the /prorundef pages and the /rest/prorundef JSON calls, which list startable process
 * definitions under category nodes of a lazy tree. One test deploys the ProcessFixture process and
 * finds it under the first category the tree returns, but not under an unknown parent id. Another
 * test grants start rights to one user and to a role, then signs in three staff members. Each must
 * see the definition from both the list call and getProDefs, or not at all. The list helper
 * narrows every query to the deployed process's name, so other definitions do not change the
 * counts.
 */
package bap.plugins.bpm.prorundef;

import static bap.plugins.bpm.ProcessSettingsFixture.LISI;
import static bap.plugins.bpm.ProcessSettingsFixture.WANGWU;
import static bap.plugins.bpm.ProcessSettingsFixture.ZHANGSAN;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.WebTestBase;

/** Startable process definitions: the latest version of each definition that the staff may start. */
public class ProRunDefTest extends WebTestBase {

	@Test
	public void pagesOpen() throws Exception {
		// "/x" is a dummy id segment, stripped from the expected view name; for example, detail/x
		// must render bpm/prorundef/detail.
		for (String page : new String[] { "list", "add", "detail/x", "update/x" }) {
			mvc.perform(get("/prorundef/" + page).session(session)).andExpect(view().name("bpm/prorundef/" + page.replace("/x", "")));
		}
		mvc.perform(get("/prorundef/list").session(session)).andExpect(model().attributeExists("catagoryList", "requestAttributeHtml"));
	}

	@Test
	public void definitionsAreListedByCategory() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		// The first node of the lazy tree is taken as the category the deployment was placed in.
		JSONObject category = new JSONArray(body(get("/rest/prorundef/lazy_tree").session(session))).getJSONObject(0);
		assertEquals("PRO_TYPE", category.getString("nodeType"));

		JSONObject page = list(session, process, category.getString("id"));
		assertEquals(1, page.getInt("total"));
		// proDefID and catagoryName are joined with "|" so both are compared in one assertion.
		assertEquals(process.proDefId() + "|" + category.getString("name"), page.getJSONArray("data").getJSONObject(0).getString("proDefID")
				+ "|" + page.getJSONArray("data").getJSONObject(0).getString("catagoryName"));
		// unique("other") yields an id that no category has, so nothing is listed under it.
		assertEquals(0, list(session, process, unique("other")).getInt("total"));
	}

	@Test
	public void onlyStaffWithStartAccessGetTheDefinition() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		// zhangsan may start it himself and through his role 员工, which lisi has too; wangwu may not
		ProcessSettingsFixture.save(mvc, session, process, ProcessSettingsFixture.settings(mvc, session, process)
				.put("userIds", ZHANGSAN).put("userNames", "张三").put("roleIds", "role-staff").put("roleNames", "员工"));
		// Each row holds the sign-in name, the user id the REST call names, and the expected count
		// as text, parsed just below.
		for (String[] staffAndCount : new String[][] { { "zhangsan", ZHANGSAN, "1" }, { "lisi", LISI, "1" }, { "wangwu", WANGWU, "0" } }) {
			int count = Integer.parseInt(staffAndCount[2]);
			MockHttpSession staff = signIn(staffAndCount[0]);
			JSONObject page = list(staff, process, null);
			assertEquals(staffAndCount[0], count, page.getInt("total"));
			assertEquals(staffAndCount[0], count, page.getJSONArray("data").length());

			// getProDefs names the user by userID and searches by process name (searchType 0). Its
			// data groups definitions by category, so one visible definition gives one category
			// entry.
			JSONObject startable = json(post("/rest/prorundef/getProDefs").param("userID", staffAndCount[1]).param("page", "1").param("pageSize", "10")
					.param("searchType", "0").param("searchCondition", process.name()).session(staff));
			assertEquals(staffAndCount[0], count, startable.getInt("totalCount"));
			JSONArray byCategory = startable.getJSONArray("data");
			assertEquals(staffAndCount[0], count, byCategory.length());
			// Only when the definition is visible can its proDefID be read from the first
			// category's proDefList.
			if (count == 1) {
				assertEquals(process.proDefId(), byCategory.getJSONObject(0).getJSONArray("proDefList").getJSONObject(0).getString("proDefID"));
			}
		}
	}

	/**
	 * Builds a one-condition search on proDefName = process name. parentId is added only for a
	 * non-null categoryId; null lists across categories.
	 */
	private JSONObject list(MockHttpSession staff, Deployed process, String categoryId) throws Exception {
		String search = new JSONArray().put(new JSONObject().put("searchPro", "proDefName").put("searchBy", "=").put("searchVal", process.name())).toString();
		MockHttpServletRequestBuilder request = get("/rest/prorundef").param("searchCondition", search).session(staff);
		return json(categoryId == null ? request : request.param("parentId", categoryId));
	}
}
