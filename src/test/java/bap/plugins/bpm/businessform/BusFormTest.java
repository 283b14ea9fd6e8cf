/*
 * Tests business forms, which tie a form definition to a category. Each page must open with its
 * template, including the design page. A form is created, found, updated, released and deleted.
 * Its HTML is rendered from the definition's field settings until a hand-written HTML is saved,
 * and a form without a definition shows only itself. The helper busForm creates each form under
 * the form category root with a unique key and two columns.
 */
package bap.plugins.bpm.businessform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import bap.plugins.bpm.BusModelTestBase;

public class BusFormTest extends BusModelTestBase {

	@Test
	public void pagesOpen() throws Exception {
		// "design" has no "/x", so replace leaves it as is and the expected view is
		// "bpm/busform/design".
		for (String page : new String[] {"list", "add", "update/x", "detail/x", "design"}) {
			mvc.perform(get("/busform/" + page).session(session)).andExpect(view().name("bpm/busform/" + page.replace("/x", "")));
		}
	}

	@Test
	public void createUpdateReleaseAndDeleteOnAFormDefinition() throws Exception {
		// From the array formDefOnNewEntity answers, index 0 is used as the form definition id and
		// index 2 as the id passed to fields.
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "标题", "biaoti", 0)));
		String root = root("/rest/busform"), name = unique("业务表单");
		String id = busForm(name, formDef[0]);
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "=").put("searchVal", name)).toString();
		assertEquals(1, json(get("/rest/busform").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));
		assertEquals(formDef[0], json(get("/rest/busform/" + id).session(session)).getJSONObject("formDef").getString("id"));

		json(put("/rest/busform/" + id).param("name", name).param("key", "k2").param("colnum", "1").param("catagory.id", root)
				.param("formDef.id", formDef[0]).param("isValid", "true").session(session));
		assertEquals(1, json(get("/rest/busform/" + id).session(session)).getInt("colnum"));
		// The definition tree of this form has a single node, since no field settings were saved
		// for its definition. Compare 4 nodes after two are saved in the HTML test.
		assertEquals(1, new JSONArray(body(get("/rest/busform/getFormDef/lazy_tree").param("id", id).session(session))).length());
		assertTrue(json(put("/rest/busform/release/" + id).session(session)).getJSONObject("isReleased").getBoolean("value"));

		json(delete("/rest/busform").param("id", id).session(session));
		assertEquals(0, json(get("/rest/busform").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void htmlIsRenderedFromTheFormFieldsUntilAnHtmlIsSaved() throws Exception {
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "标题", "biaoti", 0)).put(field("", "类别", "leibie", 0)));
		JSONArray entityFields = fields(formDef[2]);
		JSONObject choice = new JSONObject().put("choice", new JSONObject().put("options", new JSONArray()
				.put(new JSONObject().put("key", "a").put("value", "事假")).put(new JSONObject().put("key", "b").put("value", "病假"))));
		// Field settings tie each entity field by busFieldID to a control. ctrlType 0 renders a
		// labelled text input and ctrlType 3 a select, as the assertions below show.
		saveFieldsConfig(formDef, new JSONObject().put("busFieldID", entityFields.getJSONObject(0).getString("id")).put("name", "标题").put("ctrlType", 0).put("fieldDataType", 0),
				new JSONObject().put("busFieldID", entityFields.getJSONObject(1).getString("id")).put("name", "类别").put("ctrlType", 3).put("fieldDataType", 0).put("configJSON", choice));
		String id = busForm(unique("业务表单"), formDef[0]);
		// With the two field settings saved, the definition tree answers 4 nodes.
		assertEquals(4, new JSONArray(body(get("/rest/busform/getFormDef/lazy_tree").param("id", id).session(session))).length());

		String html = json(get("/rest/busform/getBusFormHtml/" + id).session(session)).getString("busFormHtml");
		assertTrue(html, html.contains("<label>标题</label>\n<input type=\"text\" name=\"biaoti\">"));
		assertTrue(html, html.contains("<select name=\"leibie\"><option value=\"a\">事假</option><option value=\"b\">病假</option></select>"));
		// busForm creates the form with colnum 2, and the rendered HTML must carry the class
		// col-6.
		assertTrue(html, html.contains("class=\"col-6\""));
		// The preview page puts the same HTML as getBusFormHtml into its busFormHtml model
		// attribute.
		mvc.perform(get("/busform/preView").param("id", id).session(session)).andExpect(model().attribute("busFormHtml", html));

		// Once HTML is saved, getBusFormHtml answers exactly that text instead of rendering from
		// the fields.
		json(put("/rest/busform/saveBusFormHtml/" + id).param("busFormHtml", "<p>自定</p>").session(session));
		assertEquals("<p>自定</p>", json(get("/rest/busform/getBusFormHtml/" + id).session(session)).getString("busFormHtml"));
	}

	@Test
	public void aFormWithoutAFormDefinitionShowsOnlyItself() throws Exception {
		// An empty form definition id is accepted; the tree then holds the form alone and the HTML
		// is the empty string.
		String id = busForm(unique("业务表单"), "");
		assertEquals(1, new JSONArray(body(get("/rest/busform/getFormDef/lazy_tree").param("id", id).session(session))).length());
		assertEquals("", json(get("/rest/busform/getBusFormHtml/" + id).session(session)).getString("busFormHtml"));
	}

	private String busForm(String name, String formDefId) throws Exception {
		return json(post("/rest/busform").param("name", name).param("key", unique("k")).param("colnum", "2")
				.param("catagory.id", root("/rest/busform")).param("formDef.id", formDefId).param("isValid", "true").session(session)).getString("id");
	}
}
