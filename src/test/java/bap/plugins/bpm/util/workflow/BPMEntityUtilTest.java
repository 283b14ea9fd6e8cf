/*
 * Tests BPMEntityUtil against the nested Leave entity. getBusEntityMap should take a field's value
 * from the method that the matching _method field names. requestParametersToObject should convert
 * request strings into date, integer, boolean and enum fields and return the variables map as the
 * second list element. The tests read Leave's fields directly because it has no getters.
 */
package bap.plugins.bpm.util.workflow;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import bap.plugins.bpm.prorun.domain.enums.ProRunState;

public class BPMEntityUtilTest {

	/** A business entity whose code is drawn by the method that code_method names. */
	public static class Leave {
		private String code;
		/**
		 * The value has the form "class name,method name", which here points at codeOf.
		 */
		private String code_method = Leave.class.getName() + ",codeOf";
		private Date startDate;
		private Integer days;
		private boolean paid;
		private ProRunState state;

		public String codeOf(String businessKey) {
			// Business key "7" gives "QJ-7".
			return "QJ-" + businessKey;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public void setDays(Integer days) {
			this.days = days;
		}

		public void setPaid(boolean paid) {
			this.paid = paid;
		}

		public void setState(ProRunState state) {
			this.state = state;
		}
	}

	@Test
	public void aFieldWithAValueMethodTakesTheMethodsValue() {
		assertEquals("QJ-7", BPMEntityUtil.getBusEntityMap(new Leave(), "7").get("code"));
	}

	@Test
	public void requestValuesAreSetAsTheFieldsTypes() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The date is given as yyyy-MM-dd and checked against the same pattern parsed.
		request.addParameter("startDate", "2026-12-18");
		request.addParameter("days", "3");
		request.addParameter("paid", "true");
		request.addParameter("state", "TASK");
		Leave leave = new Leave();
		// Index 1 of the returned list holds the process variables map.
		Map<?, ?> variables = (Map<?, ?>) BPMEntityUtil.requestParametersToObject(request, leave, Leave.class).get(1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-18"), leave.startDate);
		assertEquals(Integer.valueOf(3), leave.days);
		assertEquals(true, leave.paid);
		assertEquals(ProRunState.TASK, leave.state);
		// The variables carry the converted Integer 3, not the request string "3".
		assertEquals(leave.days, variables.get("days"));
	}
}
