/*
 * Boots the program's Spring configuration as a web application and drives it through MockMvc, so
 * subclasses test pages and REST endpoints without a server. Before each test, signIn() rebuilds
 * mvc from the context and logs in "admin" through POST /login into a fresh mock session.
 * Subclasses attach that session to their requests. body and json assert a 200 status and hand
 * back the response content.
 */
package bap.plugins.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import bap.core.config.host.HostConfig;

/** The program's own Spring configuration on MariaDB, driven through MockMvc by a signed-in staff. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = HostConfig.class)
public abstract class WebTestBase {

	@Autowired
	protected WebApplicationContext context;

	protected MockMvc mvc;

	protected MockHttpSession session;

	@Before
	public void signIn() throws Exception {
		// mvc has to exist before the login on the next line, because signIn(String) performs its
		// POST through it.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		session = signIn("admin");
	}

	/**
	 * The signed-in state lives only in the returned session, so another login name can get its
	 * own session next to the admin one. The login is checked for a 200 status only.
	 */
	protected MockHttpSession signIn(String loginName) throws Exception {
		MockHttpSession s = new MockHttpSession();
		mvc.perform(post("/login").param("loginName", loginName).session(s)).andExpect(status().isOk());
		return s;
	}

	/** Performs the request in the signed-in session, expects 200 and answers the body. */
	protected String body(RequestBuilder request) throws Exception {
		return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	protected JSONObject json(RequestBuilder request) throws Exception {
		return new JSONObject(body(request));
	}

	/**
	 * The nanosecond suffix keeps names apart between tests and runs that share one database, e.g.
	 * unique("请假") gives "请假" followed by the current System.nanoTime() count.
	 */
	protected static String unique(String prefix) {
		return prefix + System.nanoTime();
	}
}
