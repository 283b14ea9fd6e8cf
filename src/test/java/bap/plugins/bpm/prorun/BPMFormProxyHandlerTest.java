/*
 * Wraps BPMFormBusServiceImpl in a JDK dynamic proxy driven by BPMFormProxyHandler. It checks that
 * getBpmFormSet called through the proxy returns the very ProDefSet passed in.
 */
package bap.plugins.bpm.prorun;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;

import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prorun.service.BPMFormBusService;
import bap.plugins.bpm.prorun.service.BPMFormProxyHandler;
import bap.plugins.bpm.prorun.service.impl.BPMFormBusServiceImpl;

public class BPMFormProxyHandlerTest {

	@Test
	public void aMethodTakingTheDefinitionSetIsCalledAsItIs() {
		BPMFormBusService service = (BPMFormBusService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BPMFormBusService.class}, new BPMFormProxyHandler(new BPMFormBusServiceImpl()));
		ProDefSet proDefSet = new ProDefSet();
		// assertSame checks identity, so a copy or a new ProDefSet would fail.
		assertSame(proDefSet, service.getBpmFormSet(proDefSet));
	}
}
