/*
 * Integration tests for business entities through MockMvc with the signed-in session of
 * BusModelTestBase. They cover the entity pages, create, search, update and delete over REST, and
 * building the physical table. The table tests read the real columns back from information_schema
 * through JdbcTemplate. They show that createTable first builds the table, later adds only the
 * columns of new fields, and refuses a field name that is not an identifier.
 */
package bap.plugins.bpm.businessentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import bap.plugins.bpm.BusModelTestBase;

public class BusEntityTest extends BusModelTestBase {

	@Autowired
	private DataSource dataSource;

	@Test
	public void pagesOpen() throws Exception {
		for (String page : new String[] {"list", "add", "update/x", "detail/x"}) {
			// "x" stands in for the id in update/x and detail/x, and the expected view name drops
			// it, so update/x must render bpm/busentity/update.
			mvc.perform(get("/busentity/" + page).session(session)).andExpect(view().name("bpm/busentity/" + page.replace("/x", "")));
		}
	}

	@Test
	public void createListUpdateAndDeleteAnEntityWithItsFields() throws Exception {
		String name = unique("leave");
		String id = entity(name, new JSONArray().put(field("", "标题", "biaoti", 0)).put(field("", "天数", "tianshu", 1)));
		JSONArray fields = fields(id);
		assertEquals(2, fields.length());
		assertEquals("INT", fields.getJSONObject(1).getJSONObject("type").getString("name"));
		// The entity name is unique, so an equality search on it must match exactly one entity.
		String search = new JSONArray().put(new JSONObject().put("searchPro", "name").put("searchBy", "=").put("searchVal", name)).toString();
		assertEquals(1, json(get("/rest/busentity").param("searchCondition", search).session(session)).getInt("total"));
		assertTrue(body(get("/rest/busentity/lazy_tree").session(session)).contains("BUS_ENT"));

		// the update keeps the field it is sent (named anew from its name) and drops the other one
		JSONArray kept = new JSONArray().put(field(fields.getJSONObject(0).getString("id"), "标题", "", 0));
		// Only the first field is sent, so the day-count field is dropped, and its fieldName is
		// sent empty.
		json(put("/rest/busentity/" + id).param("name", name).param("description", "改").param("catagory.id", "")
				.param("isValid", "true").param("fields", kept.toString()).session(session));
		assertEquals("改", json(get("/rest/busentity/" + id).session(session)).getString("description"));
		fields = fields(id);
		assertEquals(1, fields.length());
		// The title field was created as biaoti, and after the update with an empty fieldName it
		// comes back as biaoTi.
		assertEquals("biaoTi", fields.getJSONObject(0).getString("fieldName"));

		json(delete("/rest/busentity").param("id", id).session(session));
		// The same search finds nothing once the entity is deleted.
		assertEquals(0, json(get("/rest/busentity").param("searchCondition", search).session(session)).getInt("total"));
	}

	@Test
	public void createTableThenAddTheNewFieldsToIt() throws Exception {
		String name = unique("leave");
		// The physical table is named BPM_T_ followed by the entity name.
		String table = "BPM_T_" + name;
		String id = entity(name, new JSONArray().put(field("", "标题", "biaoti", 0)).put(field("", "天数", "tianshu", 1)));
		JSONObject created = json(put("/rest/busentity/createTable/" + id).session(session));
		assertTrue(created.getJSONObject("isCreated").getBoolean("value"));
		assertEquals(table, created.getString("tableName"));
		// Shows the column layout: ID first, then one column per field in field order, then
		// busEntityID and the four audit columns.
		assertEquals("[ID, biaoti, tianshu, busEntityID, CREATEUSER, CREATETIME, UPDATEUSER, UPDATETIME]", columns(table).toString());

		JSONArray old = fields(id);
		// Keeps both existing fields by id and adds two new ones: 开始日期 with type 2 and a JSON null
		// default, and a field named only by digits.
		JSONArray fields = new JSONArray().put(field(old.getJSONObject(0).getString("id"), "标题", "", 0))
				.put(field(old.getJSONObject(1).getString("id"), "天数", "", 1)).put(field("", "开始日期", "", 2).put("defaultVal", JSONObject.NULL))
				.put(field("", "2024", "", 1));
		json(put("/rest/busentity/" + id).param("name", name).param("catagory.id", "").param("isValid", "true")
				.param("fields", fields.toString()).session(session));
		// The table already exists, so this call adds columns for the new fields.
		json(put("/rest/busentity/createTable/" + id).session(session));
		assertTrue(columns(table).contains("kaiShiRiQi"));
		// A name made only of digits gets a column of the form field<digits>_2024; the assertion
		// message prints the columns if none matches.
		assertTrue(columns(table).toString(), columns(table).stream().anyMatch(column -> column.matches("field\\d+_2024")));
		List<String> added = columns(table);
		json(put("/rest/busentity/createTable/" + id).session(session));
		// A further createTable with no new fields leaves the columns exactly as they were.
		assertEquals(added, columns(table));
		// The test built a real table, so it drops it at the end; the entity row stays.
		new JdbcTemplate(dataSource).execute("drop table " + table);
	}

	@Test
	public void aFieldNameThatIsNoIdentifierIsRefused() throws Exception {
		String name = unique("leave");
		// The hyphen makes bad-name no identifier.
		String id = entity(name, new JSONArray().put(field("", "坏", "bad-name", 0)));
		// The refusal comes back as the body text "null".
		assertEquals("null", body(put("/rest/busentity/createTable/" + id).session(session)));
		assertTrue(columns("BPM_T_" + name).isEmpty());
		// The entity's isCreated flag stays false after the refused call.
		assertFalse(json(get("/rest/busentity/" + id).session(session)).getJSONObject("isCreated").getBoolean("value"));
	}

	private List<String> columns(String table) {
		return new JdbcTemplate(dataSource).queryForList("select column_name from information_schema.columns where table_schema = database()"
				+ " and table_name = ? order by ordinal_position", String.class, table.toLowerCase());
	}
}
