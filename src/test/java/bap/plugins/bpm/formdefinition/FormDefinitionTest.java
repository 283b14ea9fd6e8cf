/*
 * Exercises form definitions over MockMvc: the pages that render views, the create, update,
 * opinion, release and delete cycle, and the saving of per-field configuration. Forms are built on
 * business entities through BusModelTestBase helpers. The pair that formDefOnNewEntity returns is
 * used with the form id first and its business definition id second. The field-config tests save a
 * set, read it back, then save a smaller set and check that only the entries resent survive, with
 * their ids kept.
 */
package bap.plugins.bpm.formdefinition;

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

import bap.plugins.bpm.BusModelTestBase;

public class FormDefinitionTest extends BusModelTestBase {

	@Test
	public void pagesOpen() throws Exception {
		// Pages that take an id use the placeholder x. The expected view name strips "/x", so
		// update/x must render bpm/formdefinition/update and detail/x must render
		// bpm/formdefinition/detail.
		for (String page : new String[] {"list", "add", "update/x", "detail/x", "selectBusDef", "selectBusDefTree", "edit", "edit1", "setOpinion"}) {
			mvc.perform(get("/formdefinition/" + page).session(session)).andExpect(view().name("bpm/formdefinition/" + page.replace("/x", "")));
		}
	}

	@Test
	public void createUpdateOpinionsReleaseAndDelete() throws Exception {
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "标题", "biaoti", 0)));
		String id = formDef[0], root = root("/rest/formdefinition");
		JSONObject got = json(get("/rest/formdefinition/" + id).session(session));
		assertEquals(formDef[1], got.getJSONArray("busDefinitionSet").getJSONObject(0).getString("id"));
		// This is an exact-name search under the root category. The same query after the delete
		// must return a total of 0.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "=").put("searchVal", got.getString("name"))).toString();
		assertEquals(1, json(get("/rest/formdefinition").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));

		String name = unique("表单");
		json(put("/rest/formdefinition/" + id).param("name", name).param("key", "k").param("catagory.id", root)
				.param("busDefIds", formDef[1]).param("isValid", "true").session(session));
		assertEquals(name, json(get("/rest/formdefinition/" + id).session(session)).getString("name"));

		// A new form answers with an empty JSON array of opinions. After one opinion is saved, it
		// is read back as the first element.
		assertEquals("[]", body(get("/rest/formdefinition/getOpinions/" + id).session(session)));
		json(put("/rest/formdefinition/saveOpinions/" + id).param("opinions", "[{\"name\":\"同意\"}]").session(session));
		assertEquals("同意", new JSONArray(body(get("/rest/formdefinition/getOpinions/" + id).session(session))).getJSONObject(0).getString("name"));

		// The release call returns the form, whose isReleased is an object carrying a boolean
		// value rather than a bare boolean.
		assertTrue(json(put("/rest/formdefinition/release/" + id).session(session)).getJSONObject("isReleased").getBoolean("value"));
		json(delete("/rest/formdefinition").param("id", id).session(session));
		assertEquals(0, json(get("/rest/formdefinition").param("parentId", root).param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void fieldsConfigKeepsTheFieldsItIsSentAndDropsTheOthers() throws Exception {
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "标题", "biaoti", 0)).put(field("", "天数", "tianshu", 1)));
		JSONArray tree = new JSONArray(body(get("/rest/formdefinition/getBusDefs/lazy_tree").param("id", formDef[0]).session(session)));
		assertEquals(4, tree.length()); // the form, its entity and the entity's two fields
		// Indexes 2 and 3 are taken as the title and days fields. This relies on the fields
		// following the form and the entity in the order they were created.
		String title = tree.getJSONObject(2).getString("id"), days = tree.getJSONObject(3).getString("id");
		assertEquals("[]", body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDef[0]).session(session)));

		// Neither field is sent with a formFieldID, so each gets a new form field. The read-back
		// groups both under the fields array of the first element.
		saveFieldsConfig(formDef, new JSONObject().put("busFieldID", title).put("name", "标题").put("ctrlType", 0).put("fieldDataType", 0),
				new JSONObject().put("busFieldID", days).put("name", "天数").put("ctrlType", 6).put("fieldDataType", 1));
		JSONArray saved = new JSONArray(body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDef[0]).session(session)))
				.getJSONObject(0).getJSONArray("fields");
		assertEquals(2, saved.length());

		String formFieldId = saved.getJSONObject(0).getString("formFieldID");
		// Resending only the title, with its formFieldID, updates that entry in place with the new
		// name and control type. The days entry is dropped because it was not sent.
		saveFieldsConfig(formDef, new JSONObject().put("formFieldID", formFieldId).put("busFieldID", title).put("name", "题目")
				.put("ctrlType", 2).put("fieldDataType", 0));
		JSONArray kept = new JSONArray(body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDef[0]).session(session)))
				.getJSONObject(0).getJSONArray("fields");
		assertEquals(1, kept.length());
		assertEquals(formFieldId, kept.getJSONObject(0).getString("formFieldID"));
		assertEquals("题目", kept.getJSONObject(0).getString("name"));
		assertEquals(2, kept.getJSONObject(0).getInt("ctrlType"));
	}

	/** A form on two business definitions of one entity, saved again with only one of them, drops the other's fields. */
	@Test
	public void fieldsConfigDropsTheDefinitionLeftOutThoughItsEntityStays() throws Exception {
		String entityId = entity(unique("e"), new JSONArray().put(field("", "标题", "biaoti", 0)));
		String busFieldId = fields(entityId).getJSONObject(0).getString("id");
		// Two business definitions share one entity and are released before the form refers to
		// them. The form is then created with both ids in busDefIds.
		String[] busDefs = {busDef(unique("业务"), entityId), busDef(unique("业务"), entityId)};
		for (String busDefId : busDefs) {
			json(put("/rest/busdefinition/release/" + busDefId).session(session));
		}
		String formDefId = json(post("/rest/formdefinition").param("name", unique("表单")).param("key", unique("k"))
				.param("catagory.id", root("/rest/formdefinition")).param("busDefIds", busDefs).param("isValid", "true")
				.session(session)).getString("id");
		JSONArray both = new JSONArray();
		// fieldsOf is called once per definition with the same entity field, which yields two
		// config blocks that differ only in their definition.
		for (String busDefId : busDefs) {
			both.put(fieldsOf(busDefId, entityId, new JSONObject().put("busFieldID", busFieldId).put("name", "标题").put("ctrlType", 0).put("fieldDataType", 0)));
		}
		saveFieldsConfig(formDefId, both);
		assertEquals(2, new JSONArray(body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDefId).session(session))).length());

		// Resending only the first block must leave a single block, and that block's
		// busDefinitionID must be the first definition's id.
		saveFieldsConfig(formDefId, new JSONArray().put(both.get(0)));
		JSONArray kept = new JSONArray(body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDefId).session(session)));
		assertEquals(1, kept.length());
		assertEquals(busDefs[0], kept.getJSONObject(0).getString("busDefinitionID"));
	}
}
