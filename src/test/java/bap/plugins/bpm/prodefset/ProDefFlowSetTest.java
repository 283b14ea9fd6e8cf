/*
 * Edits the saved settings of a deployed process through ProcessSettingsFixture and checks that
 * each save rewrites the deployed definition. Every case loads the settings JSON, changes gateway,
 * flow or task entries in place, and saves it back. It then reads the result three ways: the
 * settings REST answer, the BPMN XML from the prodef resource endpoint, and the engine's
 * definition from BPDefinitionService. The countersign case saves the same settings object a
 * second time to undo its change.
 */
package bap.plugins.bpm.prodefset;

import static bap.plugins.bpm.ProcessSettingsFixture.LISI;
import static bap.plugins.bpm.ProcessSettingsFixture.WANGWU;
import static bap.plugins.bpm.ProcessSettingsFixture.ZHANGSAN;
import static bap.plugins.bpm.ProcessSettingsFixture.entry;
import static bap.plugins.bpm.ProcessSettingsFixture.task;
import static bap.plugins.bpm.ProcessSettingsFixture.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.ProcessSettingsFixture;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;

/** Gateway, flow-condition and countersign settings, and how they change the deployed definition. */
public class ProDefFlowSetTest extends ProDefSetTestBase {

	/**
	 * This completion condition is expected on the approve task once it is multi-instance, both in
	 * the XML and in the engine's behaviour.
	 */
	private static final String SIGN_COMPLETE = "${signComplete.isComplete(execution)}";

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Test
	public void savedFlowConditionsChangeTheDeployedXmlAndTheRunningDefinition() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, process);
		// The mode is sent as its ordinal, in string form, under the gateWayTranMode.ordinal key.
		settings.getJSONArray("proGateWays").getJSONObject(0).put("gateWayTranMode.ordinal", String.valueOf(GateWayTranMode.FLOWCOND.ordinal()));
		// A bare expression is wrapped on save, so days > 3 becomes ${days > 3}, and flowB's empty
		// string becomes ${1==1}.
		entry(settings, "proFlowConds", "flowKey", "flowA").put("flowCond", "days > 3");
		entry(settings, "proFlowConds", "flowKey", "flowB").put("flowCond", "");
		ProcessSettingsFixture.save(mvc, session, process, settings);

		JSONArray gateWays = new JSONArray(body(get("/rest/prodefset/getProGateWaySet/" + process.proModelId()).session(session)));
		// The settings answer gives the mode as an object whose name is the enum constant.
		assertEquals("FLOWCOND", gateWays.getJSONObject(0).getJSONObject("gateWayTranMode").getString("name"));
		// a flow without condition always runs
		assertFlowConditions(process, "${days > 3}", "${1==1}");
	}

	@Test
	public void agreeOrNotGatewaysRunTheFlowOfTheAnswerGivenInTheTaskBefore() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, process);
		settings.getJSONArray("proGateWays").getJSONObject(0).put("gateWayTranMode.ordinal", String.valueOf(GateWayTranMode.AGREEORNO.ordinal()));
		// In AGREEORNO mode each flow carries a code, 1 for flowA and 0 for flowB. Its condition
		// then compares the apply task's flow-condition variable with that code.
		entry(settings, "proFlowConds", "flowKey", "flowA").put("agreeOrNos", "1");
		entry(settings, "proFlowConds", "flowKey", "flowB").put("agreeOrNos", "0");
		ProcessSettingsFixture.save(mvc, session, process, settings);
		assertFlowConditions(process, "${BPM_FLOWCONDVAR_" + ProcessFixture.APPLY + "=='1'}", "${BPM_FLOWCONDVAR_" + ProcessFixture.APPLY + "=='0'}");
	}

	@Test
	public void countersignTurnsTheDeployedTaskMultiInstanceAndBack() throws Exception {
		Deployed process = ProcessSettingsFixture.deployAssigned(mvc, session, context, ZHANGSAN, LISI);
		JSONObject settings = ProcessSettingsFixture.settings(mvc, session, process);
		// The apply task's type ordinal and user ids are joined into one string. It must equal
		// ASSIGNEE's ordinal followed by ZHANGSAN, as given to deployAssigned.
		assertEquals(TaskUserType.ASSIGNEE.ordinal() + ZHANGSAN, task(settings, ProcessFixture.APPLY).getInt("taskUserType") + task(settings, ProcessFixture.APPLY).getString("userIds"));
		// Setting approve to two candidate users with isMultiInst true is what makes the save
		// write loop characteristics into that task.
		users(task(settings, ProcessFixture.APPROVE), TaskUserType.CANDIDATE, LISI, WANGWU).put("isMultiInst", true);
		ProcessSettingsFixture.save(mvc, session, process, settings);

		assertTrue(taskSets(process).getJSONObject(ProcessFixture.APPROVE).getJSONObject("isMultiInst").getBoolean("value"));
		MultiInstanceLoopCharacteristics loop = approveTask(process).getLoopCharacteristics();
		assertEquals(SIGN_COMPLETE, loop.getCompletionCondition());
		// The loop takes its collection from taskUserAssignService for each execution. Each
		// element becomes a variable named after the task id, and the instances run in parallel.
		assertEquals("${taskUserAssignService.getMultipleUser(execution)}", loop.getInputDataItem());
		assertEquals("BPM_PRORUNVAR_ASSIGNEE_approve", loop.getElementVariable());
		assertFalse(loop.isSequential());
		// The same ActivityImpl is checked again after the second save, so that save must change
		// this object itself and not only a fresh copy of the definition.
		ActivityImpl activity = bpDefinitionService.getProDefEntityByProDefId(process.proDefId()).findActivity(ProcessFixture.APPROVE);
		assertEquals("parallel", activity.getProperty("multiInstance"));
		assertEquals(SIGN_COMPLETE, ((ParallelMultiInstanceBehavior) activity.getActivityBehavior()).getCompletionConditionExpression().getExpressionText());
		// the gateway's conditions, written by the same save, are kept
		assertFlowConditions(process, "${BPM_FLOWCONDVAR_" + ProcessFixture.APPLY + "=='" + ProcessFixture.APPROVE + "'}",
				"${BPM_FLOWCONDVAR_" + ProcessFixture.APPLY + "=='endevent1'}");

		// Clearing isMultiInst and saving again removes the loop from the XML and restores a plain
		// UserTaskActivityBehavior on the engine activity.
		task(settings, ProcessFixture.APPROVE).put("isMultiInst", false);
		ProcessSettingsFixture.save(mvc, session, process, settings);
		assertFalse(taskSets(process).getJSONObject(ProcessFixture.APPROVE).getJSONObject("isMultiInst").getBoolean("value"));
		assertNull(approveTask(process).getLoopCharacteristics());
		assertNull(activity.getProperty("multiInstance"));
		assertTrue(activity.getActivityBehavior() instanceof UserTaskActivityBehavior);
	}

	/** The conditions of flowA and flowB as answered, as in the deployed XML and as the running definition has them. */
	private void assertFlowConditions(Deployed process, String flowA, String flowB) throws Exception {
		JSONArray answered = new JSONArray(body(get("/rest/prodefset/getProFlowCondSet/" + process.proModelId()).session(session)));
		BpmnModel bpmn = deployedBpmn(process);
		for (String[] flowAndCondition : new String[][] { { "flowA", flowA }, { "flowB", flowB } }) {
			String flow = flowAndCondition[0], condition = flowAndCondition[1];
			// Only entries of the answer whose flowKey matches are compared, so a flow missing
			// from the answer is not caught here.
			for (Object o : answered) {
				if (flow.equals(((JSONObject) o).getString("flowKey"))) {
					assertEquals(flow, condition, ((JSONObject) o).getString("flowCond"));
				}
			}
			assertEquals(flow, condition, ((SequenceFlow) bpmn.getMainProcess().getFlowElement(flow)).getConditionExpression());
			// conditionText is read from the gateway's outgoing transition that has the flow's id.
			// get() throws if the engine's definition has no such transition.
			Object running = bpDefinitionService.getProDefEntityByProDefId(process.proDefId()).findActivity(ProcessFixture.GATEWAY)
					.getOutgoingTransitions().stream().filter(t -> flow.equals(t.getId())).findFirst().get().getProperty("conditionText");
			assertEquals(flow, condition, running);
		}
	}

	/**
	 * The XML is fetched again on each call, so every read sees the latest save.
	 */
	private UserTask approveTask(Deployed process) throws Exception {
		return (UserTask) deployedBpmn(process).getMainProcess().getFlowElement(ProcessFixture.APPROVE);
	}

	/**
	 * Parses the definition XML served by the resource endpoint as UTF-8 into a BpmnModel.
	 */
	private BpmnModel deployedBpmn(Deployed process) throws Exception {
		byte[] xml = mvc.perform(get("/rest/prodef/resource/read").param("proDefID", process.proDefId()).param("resourceType", "xml").session(session))
				.andReturn().getResponse().getContentAsByteArray();
		return BPSingleton.getBpmnXMLConverterInstance().convertToBpmnModel(
				BPSingleton.getXMLInputFactoryInstance().createXMLStreamReader(new ByteArrayInputStream(xml), "UTF-8"));
	}
}
