package bap.plugins.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.json.JSONArray;
import org.json.JSONObject;

/** Business entities, definitions and form definitions made through the REST calls, for the business modelling tests. */
public abstract class BusModelTestBase extends WebTestBase {

	/** One element of the "fields" array that the entity's REST calls take (type: STRING 0, INT 1, DATE 2, LOB 3). */
	protected static JSONObject field(String id, String name, String fieldName, int type) {
		return new JSONObject().put("id", id).put("name", name).put("fieldName", fieldName).put("type", type)
				.put("defaultVal", "").put("isRequired", false).put("length", 64);
	}

	protected String entity(String name, JSONArray fields) throws Exception {
		return json(post("/rest/busentity").param("name", name).param("catagory.id", "").param("isValid", "true")
				.param("fields", fields.toString()).session(session)).getString("id");
	}

	protected JSONArray fields(String entityId) throws Exception {
		return new JSONArray(body(get("/rest/busentity/getFields/" + entityId).session(session)));
	}

	protected String root(String rest) throws Exception {
		// The first node of the lazy tree is taken as the root category. An empty tree throws
		// JSONException here.
		return new JSONArray(body(get(rest + "/lazy_tree").session(session))).getJSONObject(0).getString("id");
	}

	protected String busDef(String name, String entityId) throws Exception {
		return json(post("/rest/busdefinition").param("name", name).param("catagory.id", root("/rest/busdefinition"))
				.param("busEntity.id", entityId).param("isValid", "true").session(session)).getString("id");
	}

	/** A form definition on one released business definition of a new entity with the given fields. */
	protected String[] formDefOnNewEntity(JSONArray entityFields) throws Exception {
		String entityId = entity(unique("e"), entityFields);
		String busDefId = busDef(unique("业务"), entityId);
		// The business definition is released before the form definition names it in busDefIds.
		json(put("/rest/busdefinition/release/" + busDefId).session(session));
		String formDefId = json(post("/rest/formdefinition").param("name", unique("表单")).param("key", unique("k"))
				.param("catagory.id", root("/rest/formdefinition")).param("busDefIds", busDefId).param("isValid", "true")
				.session(session)).getString("id");
		// Callers index this array by position (0 form definition, 1 business definition, 2
		// entity), so the order must stay.
		return new String[] {formDefId, busDefId, entityId};
	}

	/** Saves the form fields of one business definition of a form definition: each field {busFieldID, name, ctrlType,
	 * fieldDataType, formFieldID?, configJSON?}. */
	protected void saveFieldsConfig(String[] formDef, JSONObject... fields) throws Exception {
		// formDef is ordered {formDefId, busDefId, entityId}, as formDefOnNewEntity returns it.
		saveFieldsConfig(formDef[0], new JSONArray().put(fieldsOf(formDef[1], formDef[2], fields)));
	}

	/** The form fields of one business definition and entity, as one element of the "buss" array. */
	protected static JSONObject fieldsOf(String busDefId, String entityId, JSONObject... fields) {
		JSONArray array = new JSONArray();
		for (JSONObject f : fields) {
			// put() changes each caller's JSONObject in place. A missing formFieldID becomes ""
			// and a missing configJSON becomes an empty object, so callers may leave both out.
			array.put(f.put("busDefinitionID", busDefId).put("formFieldID", f.optString("formFieldID"))
					.put("validRule", new JSONObject()).put("configJSON", f.optJSONObject("configJSON") == null ? new JSONObject() : f.getJSONObject("configJSON")));
		}
		return new JSONObject().put("busDefinitionID", busDefId).put("busEntityID", entityId).put("fields", array);
	}

	protected void saveFieldsConfig(String formDefId, JSONArray buss) throws Exception {
		json(put("/rest/formdefinition/saveFieldsConfigJSON/" + formDefId).param("name", unique("表单"))
				.param("isValid", "true").param("buss", buss.toString()).session(session));
	}
}
