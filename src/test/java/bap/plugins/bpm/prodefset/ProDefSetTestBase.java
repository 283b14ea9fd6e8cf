package bap.plugins.bpm.prodefset;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.json.JSONArray;
import org.json.JSONObject;

import bap.plugins.bpm.BusModelTestBase;
import bap.plugins.bpm.ProcessFixture.Deployed;

/** Settings tests: a business form to bind to a process, and the settings' ids of its tasks. */
public abstract class ProDefSetTestBase extends BusModelTestBase {

	/** A business form on a new form definition with the text fields 标题 and 天数: {busFormId, 标题's form field id, 天数's}. */
	protected String[] busForm() throws Exception {
		// formDef[0] is the form definition id bound below; formDef[2] is what fields() takes to
		// list the entity's fields, in the order given here.
		String[] formDef = formDefOnNewEntity(new JSONArray().put(field("", "标题", "biaoti", 0)).put(field("", "天数", "tianshu", 1)));
		JSONArray entityFields = fields(formDef[2]);
		// Form fields are tied to the entity fields by position, so 标题 and 天数 must stay in the
		// order they were created.
		saveFieldsConfig(formDef, new JSONObject().put("busFieldID", entityFields.getJSONObject(0).getString("id")).put("name", "标题").put("ctrlType", 0).put("fieldDataType", 0),
				new JSONObject().put("busFieldID", entityFields.getJSONObject(1).getString("id")).put("name", "天数").put("ctrlType", 0).put("fieldDataType", 1));
		JSONArray formFields = new JSONArray(body(get("/rest/formdefinition/getFieldsConfigJSON/" + formDef[0]).session(session))).getJSONObject(0).getJSONArray("fields");
		String busFormId = json(post("/rest/busform").param("name", unique("业务表单")).param("key", unique("k")).param("colnum", "2")
				.param("catagory.id", root("/rest/busform")).param("formDef.id", formDef[0]).param("isValid", "true").session(session)).getString("id");
		// Slots 1 and 2 are filled by field name, not by the order getFieldsConfigJSON answers in;
		// any field not named 标题 lands in slot 2.
		String[] ids = { busFormId, null, null };
		for (Object f : formFields) {
			ids["标题".equals(((JSONObject) f).getString("name")) ? 1 : 2] = ((JSONObject) f).getString("formFieldID");
		}
		return ids;
	}

	/** The saved settings of each task of the process, by task key. */
	protected JSONObject taskSets(Deployed process) throws Exception {
		// Keyed by taskKey so tests look a task up without relying on list order; a repeated key
		// keeps the last task.
		JSONObject byKey = new JSONObject();
		for (Object task : new JSONArray(body(get("/rest/prodefset/getProTaskUserSets/" + process.proModelId()).session(session)))) {
			byKey.put(((JSONObject) task).getString("taskKey"), task);
		}
		return byKey;
	}
}
