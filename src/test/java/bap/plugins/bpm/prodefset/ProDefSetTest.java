/*
 * Drives the process-definition settings of a deployed process through MockMvc. It covers the
 * config and rights pages with their views and models, reading and updating the stored settings,
 * saving each task's staff with the business form and the starters, and the lazy role tree. Each
 * test deploys a fresh process with ProcessFixture. Settings are saved through
 * ProcessSettingsFixture and read back per task with taskSets. Who may start is asked of the
 * Activiti RepositoryService directly, not of the REST layer.
 */
package bap.plugins.bpm.prodefset;

import static bap.plugins.bpm.ProcessSettingsFixture.ADMIN;
import static bap.plugins.bpm.ProcessSettingsFixture.LISI;
import static bap.plugins.bpm.ProcessSettingsFixture.WANGWU;
import static bap.plugins.bpm.ProcessSettingsFixture.ZHANGSAN;
import static bap.plugins.bpm.ProcessSettingsFixture.task;
import static bap.plugins.bpm.ProcessSettingsFixture.users;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

public class ProDefSetTest extends ProDefSetTestBase {

	/**
	 * Activiti's repository, asked below which users may start the deployed definition.
	 */
	@Autowired
	private RepositoryService repositoryService;

	/**
	 * Opens each settings page and checks its view name and the model entries it fills; the three
	 * tree pages are checked only for their view.
	 */
	@Test
	public void pagesOpenWithTheirData() throws Exception {
		String id = ProcessFixture.deploy(mvc, session, context).proModelId(), busFormId = busForm()[0];
		Map<String, Object> config = mvc.perform(get("/prodefset/config").param("id", id).session(session))
				.andExpect(view().name("bpm/prodefset/config")).andReturn().getModelAndView().getModel();
		// containsAll checks only that these keys are present, not their values.
		assertTrue(config.keySet().containsAll(List.of("proTaskSets", "busForms", "serialNumbers", "gateWayTranModes")));
		// assertArrayEquals compares the constants in order, so the page must give
		// TaskUserType.values() as it is.
		assertArrayEquals(TaskUserType.values(), (Object[]) config.get("taskUserTypes"));
		Map<String, Object> fields = mvc.perform(get("/prodefset/setAuthField").param("id", id).param("busFormID", busFormId).session(session))
				.andExpect(view().name("bpm/prodefset/design/setAuthField")).andReturn().getModelAndView().getModel();
		// The two fields are the 标题 and 天数 that busForm creates.
		assertEquals(2, ((List<?>) fields.get("formFieldList")).size());
		Map<String, Object> buttons = mvc.perform(get("/prodefset/setAuthButton").param("id", id).session(session))
				.andExpect(view().name("bpm/prodefset/design/setAuthButton")).andReturn().getModelAndView().getModel();
		assertArrayEquals(ProBaseOpera.values(), (Object[]) buttons.get("proBaseOperas"));
		for (String tree : new String[] { "staffTree", "roleTree", "departmentTree" }) {
			mvc.perform(get("/prodefset/" + tree).session(session)).andExpect(view().name("bpm/prodefset/design/" + tree));
		}
	}

	/**
	 * Reads a fresh deployment's settings, then updates the form type, URL and bound form, and
	 * reads them back.
	 */
	@Test
	public void settingsAreReadAndUpdated() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		String id = process.proModelId(), busFormId = busForm()[0];
		JSONObject set = json(get("/rest/prodefset/" + id).session(session));
		assertEquals(process.proDefId(), set.getJSONObject("proDefinition").getString("actProDefID"));
		// A new deployment starts with the ONLINE form type.
		assertEquals("ONLINE", set.getJSONObject("formType").getString("name"));

		// The update is a PUT of form parameters: the settings' own id goes alongside the model id
		// in the path, and busForm.id binds the nested form by its id.
		json(put("/rest/prodefset/" + id).param("id", set.getString("id")).param("url", "/leave/form").param("formType", "URL")
				.param("busForm.id", busFormId).session(session));
		JSONObject updated = json(get("/rest/prodefset/" + id).session(session));
		assertEquals("URL", updated.getJSONObject("formType").getString("name"));
		assertEquals("/leave/form", updated.getString("url"));
		assertEquals(busFormId, updated.getJSONObject("busForm").getString("id"));
	}

	/**
	 * Saves starters, the business form and the staff of both tasks in one settings save, then
	 * checks the stored task settings, the form binding and the engine's starters.
	 */
	@Test
	public void saveProDefSetKeepsWhoWorksOnEachTaskTheFormAndWhoMayStart() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		String busFormId = busForm()[0];
		// Process-level userIds and roleIds name who may start; the per-task entries are edited in
		// place through task and users.
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, process).put("busFormID", busFormId)
				.put("userIds", ZHANGSAN).put("userNames", "张三").put("roleIds", "role-finance").put("roleNames", "财务");
		users(task(settings, ProcessFixture.APPLY), TaskUserType.ASSIGNEE, ZHANGSAN).put("waitHandlePrompt", "请填写");
		// The approve task gets two candidates, a group and a role; isDeptCrossDomain is sent as
		// the string "false".
		users(task(settings, ProcessFixture.APPROVE), TaskUserType.CANDIDATE, LISI, WANGWU).put("groupIds", "role-manager")
				.put("groupNames", "部门经理").put("roleIds", "role-staff").put("roleNames", "员工").put("isDeptCrossDomain", "false");
		// The save answers with the stored settings, whose busForm shows the binding took.
		assertEquals(busFormId, ProcessSettingsFixture.save(mvc, session, process, settings).getJSONObject("busForm").getString("id"));

		JSONObject tasks = taskSets(process), apply = tasks.getJSONObject(ProcessFixture.APPLY), approve = tasks.getJSONObject(ProcessFixture.APPROVE);
		assertEquals("ASSIGNEE", apply.getJSONObject("taskUserType").getString("name"));
		assertEquals(ZHANGSAN + "|请填写", apply.getString("userIds") + "|" + apply.getString("waitHandlePrompt"));
		assertEquals("CANDIDATE", approve.getJSONObject("taskUserType").getString("name"));
		// Several staff are kept as comma-joined ids and names, in the order given.
		assertEquals(LISI + "," + WANGWU + "|李四,王五|role-manager|role-staff", approve.getString("userIds") + "|" + approve.getString("userNames")
				+ "|" + approve.getString("groupIds") + "|" + approve.getString("roleIds"));
		// isDeptCrossDomain comes back as an object that holds a boolean value, not as the string
		// that was sent.
		assertFalse(approve.getJSONObject("isDeptCrossDomain").getBoolean("value"));
		assertEquals(busFormId, json(get("/rest/prodefset/" + process.proModelId()).session(session)).getJSONObject("busForm").getString("id"));

		// who may start: the staff and the role given, no longer the deployer
		for (Object[] staffAndCount : new Object[][] { { ZHANGSAN, 1L }, { WANGWU, 1L }, { LISI, 0L }, { ADMIN, 0L } }) {
			// startableByUser counts 1 if the user may start this definition and 0 if not. The
			// user id is the assert message, so a failure names the user. ZHANGSAN is the staff
			// named, and WANGWU, who is not named as staff, is expected to count 1.
			assertEquals(staffAndCount[0].toString(), staffAndCount[1], repositoryService.createProcessDefinitionQuery()
					.processDefinitionId(process.proDefId()).startableByUser((String) staffAndCount[0]).count());
		}
	}

	/**
	 * The tree with no id answers its top node, and with a department id it answers that
	 * department's children, here a role node first.
	 */
	@Test
	public void roleTreeAnswersDepartmentsAndTheirRoles() throws Exception {
		JSONObject root = new JSONArray(body(get("/rest/prodefset/role/lazy_tree").session(session))).getJSONObject(0);
		assertEquals("总部", root.getString("name"));
		JSONArray sales = new JSONArray(body(get("/rest/prodefset/role/lazy_tree").param("id", "dept-sales").session(session)));
		assertEquals("role-manager|role", sales.getJSONObject(0).getString("id") + "|" + sales.getJSONObject(0).getString("nodeType"));
	}
}
