/*
 * Follows one run through the label pages under /prorun/label and the diagram page under
 * /pro_play. Zhangsan starts the run and sends it to approve, lisi views the open task as
 * assignee, zhangsan views it as the one who completed apply, and lisi then completes it. The
 * checks cover view names and model values: the diagram link, the active and past activities, the
 * track count, list and data, and the request paths that the detail and completer pages build,
 * which are then followed to see that they open. Each step reads the state left by the one before
 * it, so their order matters.
 */
package bap.plugins.bpm.prorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import bap.plugins.bpm.ProRunTestBase;
import bap.plugins.bpm.ProcessFixture;

public class ProRunLabelTest extends ProRunTestBase {

	@Test
	public void labelsTrackAndDiagramFollowTheRun() throws Exception {
		Run run = process(ZHANGSAN, LISI);
		MockHttpSession zhangsan = signIn("zhangsan"), lisi = signIn("lisi");
		// The title and day count go into the business record.
		Task apply = started(run, zhangsan, "病假", 2);
		complete(run, zhangsan, apply, "请批准", ProcessFixture.APPROVE);
		// task gives the run's current task, now the approve task.
		Task approve = task(apply.proInstId());

		// The label page takes the whole run context as parameters, and lisi is signed in as the
		// approve task's assignee.
		Map<String, Object> label = mvc.perform(get("/prorun/label/showBPMLabel").param("proDefId", run.proDefId())
				.param("proInstId", approve.proInstId()).param("executionId", approve.executionId()).param("taskId", approve.taskId())
				.param("businessKey", approve.businessKey()).param("bpUserIdentity", "ASSIGNEE").param("curProRunState", "TASK").session(lisi))
				.andExpect(view().name("bpm/prorun/workflow/bpmLabel")).andReturn().getModelAndView().getModel();
		// The fourth element of the first monitoring label is the diagram link for this instance.
		assertEquals("/pro_play/show_diagram?proInsId=" + approve.proInstId() + "&templateJPG=1",
				((List<String[]>) label.get("bpmGraphicMonitoringLabelList")).get(0)[3]);
		assertEquals("regularTable", label.get("bpFormUseType"));

		Map<String, Object> diagram = mvc.perform(get("/pro_play/show_diagram").param("proInsId", approve.proInstId()).session(lisi))
				.andExpect(view().name("bpm/prorun/workflow/show_diagram")).andReturn().getModelAndView().getModel();
		// Only approve is active, so it alone is highlighted, while the gateway passed on the way
		// is in the history ids.
		assertEquals("[\"" + ProcessFixture.APPROVE + "\"]", diagram.get("hightLightActIds").toString());
		assertTrue(diagram.get("hisActIds").toString().contains(ProcessFixture.GATEWAY));

		assertEquals("2", text(get("/prorun/label/bpmWorkFlowTrack_show_count").param("proInstId", approve.proInstId()).session(lisi)));
		// Both list pages render the same view.
		for (String page : new String[] {"bpmWorkFlowTrack_list_show", "bpmWorkFlowTrack_list_show1"}) {
			mvc.perform(get("/prorun/label/" + page).param("proInstId", approve.proInstId()).session(lisi))
					.andExpect(view().name("bpm/prorun/workflow/bpmWorkFlowTrack_list_show"));
		}
		List<?> track = (List<?>) mvc.perform(get("/prorun/label/bpmWorkFlowTrack_show_data").param("proInstId", approve.proInstId()).session(lisi))
				.andExpect(view().name("bpm/prorun/workflow/bpmWorkFlowTrack_ajax_list_show")).andReturn().getModelAndView().getModel().get("bpmWorkFlowTrackList");
		// The track data holds zhangsan's opinion; the array text is the failure message.
		assertTrue(new JSONArray(track).toString(), new JSONArray(track).toString().contains("请批准"));
		// Without an instance, the no-data page gives an empty list.
		assertEquals(List.of(), mvc.perform(get("/prorun/label/bpmWorkFlowTrack_no_data").session(lisi)).andReturn().getModelAndView()
				.getModel().get("bpmWorkFlowTrackList"));

		// The detail page renders main and puts into requestPath the label page's address, built
		// from the run.
		String detail = (String) mvc.perform(get("/prorun/label/showBPMLabelDetail/" + approve.proInstId() + "/" + approve.businessKey())
				.param("bpUserIdentity", "ASSIGNEE").session(lisi)).andExpect(view().name("bpm/prorun/workflow/main")).andReturn()
				.getModelAndView().getModel().get("requestPath");
		// The finish URL sits percent-encoded inside the path: slashes become %2F and its query's
		// ? becomes %3F.
		assertTrue(detail, detail.startsWith("prorun/label/showBPMLabel?proDefId=" + run.proDefId()) && detail.contains("curProRunState=TASK")
				&& detail.contains("bpmProDefFormSetFinishUrl=prorun%2Fbusform%2FloadUserOnlineFormEdit%2F" + approve.businessKey() + "%3F"));
		// requestPath has no leading slash, so one is added before it is followed.
		mvc.perform(page("/" + detail).session(lisi)).andExpect(view().name("bpm/prorun/workflow/bpmLabel"));

		// The completer's page answers with a forward, not a view, to the main page with the
		// definition and the task zhangsan completed.
		String forward = mvc.perform(get("/prorun/label/showBPMLabelCompleteUser/" + approve.businessKey() + "/" + approve.proInstId())
				.param("bpUserIdentity", "COMPLETEUSER").param("returnMenu", "proruntask/complete/list").session(zhangsan))
				.andReturn().getResponse().getForwardedUrl();
		assertTrue(forward, forward.startsWith("/prorun/main/main?pro_id=" + run.proDefId()) && forward.contains("&task_id=" + approve.taskId()));
		// a servlet container's forward keeps the request's own parameters beside those of the forward's query
		String requestPath = (String) mvc.perform(page(forward).param("bpUserIdentity", "COMPLETEUSER").param("returnMenu", "proruntask/complete/list")
				.session(zhangsan)).andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("requestPath");
		// The path from the forwarded main page opens the apply view for the completer.
		mvc.perform(page("/" + requestPath).session(zhangsan)).andExpect(view().name("bpm/prorun/workflow/bpmApply"));

		// An empty next key completes approve straight to the end.
		complete(run, lisi, approve, "同意", "");
		// Once the run has ended, the detail path carries curProRunState=FINISH.
		assertTrue(((String) mvc.perform(get("/prorun/label/showBPMLabelDetail/" + approve.proInstId() + "/" + approve.businessKey())
				.param("bpUserIdentity", "COMPLETEUSER").session(zhangsan)).andReturn().getModelAndView().getModel().get("requestPath"))
				.contains("curProRunState=FINISH"));
		// With no task left, no activity is highlighted.
		assertEquals("[]", mvc.perform(get("/pro_play/show_diagram").param("proInsId", approve.proInstId()).session(lisi)).andReturn()
				.getModelAndView().getModel().get("hightLightActIds").toString());
	}
}
