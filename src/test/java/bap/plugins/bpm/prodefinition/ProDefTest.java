/*
 * Checks what the process-definition endpoints return for a process deployed by ProcessFixture:
 * the definition looked up by its model id, its picture data, and the raw resources read by type.
 * The served diagram is compared with FlowImageService's own rendering by width and height only.
 */
package bap.plugins.bpm.prodefinition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bap.plugins.bpm.ProcessFixture;
import bap.plugins.bpm.ProcessFixture.Deployed;
import bap.plugins.bpm.WebTestBase;
import bap.plugins.bpm.core.service.handler.FlowImageService;

public class ProDefTest extends WebTestBase {

	/**
	 * These are the opening bytes of the PNG file signature. Only the first four bytes of the
	 * image response are compared against them.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	@Autowired
	private FlowImageService flowImageService;

	@Test
	public void definitionAndItsPictureByModel() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		JSONObject definition = json(get("/rest/prodef/" + process.proModelId()).session(session));
		assertEquals(process.proDefId(), definition.getString("actProDefID"));
		assertEquals(process.name(), definition.getString("name"));
		// A fresh deployment is the first version of its definition.
		assertEquals(1, definition.getInt("version"));

		JSONObject picture = json(get("/rest/prodef/getProPicture/" + process.proModelId()).session(session));
		assertEquals(process.proDefId(), picture.getString("proDefID"));
		assertTrue(picture.getString("proPicture").contains("<userTask id=\"" + ProcessFixture.APPROVE + "\" name=\"经理审批\">"));
	}

	@Test
	public void resourcesAreTheDefinitionXmlAndItsDiagram() throws Exception {
		Deployed process = ProcessFixture.deploy(mvc, session, context);
		String xml = body(get("/rest/prodef/resource/read").param("proDefID", process.proDefId()).param("resourceType", "xml").session(session));
		// The part of the definition id before the first colon is expected as the id of the
		// process element in the served XML.
		assertTrue(xml.contains("<process id=\"" + process.proDefId().split(":")[0] + "\""));

		byte[] png = mvc.perform(get("/rest/prodef/resource/read").param("proDefID", process.proDefId()).param("resourceType", "image").session(session))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(PNG, Arrays.copyOf(png, 4));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		BufferedImage drawn = ImageIO.read(flowImageService.getProcessImage(process.proDefId()));
		// Width and height are joined into one string, so a failure shows both dimensions at once.
		assertEquals(drawn.getWidth() + "x" + drawn.getHeight(), image.getWidth() + "x" + image.getHeight());

		// The type zip is not served and answers 404.
		mvc.perform(get("/rest/prodef/resource/read").param("proDefID", process.proDefId()).param("resourceType", "zip").session(session))
				.andExpect(status().isNotFound());
	}
}
