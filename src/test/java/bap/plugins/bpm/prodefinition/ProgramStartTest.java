/*
 * Checks that the context starts with every @Controller class under bap.plugins.bpm registered in
 * the request mapping, and that the Activiti engine is up. Controllers are found by a classpath
 * scan and compared by class name with the bean types of all mapped handler methods.
 */
package bap.plugins.bpm.prodefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.activiti.engine.ProcessEngine;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import bap.plugins.bpm.WebTestBase;

public class ProgramStartTest extends WebTestBase {

	@Autowired
	private RequestMappingHandlerMapping handlerMapping;

	@Autowired
	private ProcessEngine processEngine;

	@Test
	public void everyControllerOfThePluginIsMappedAndTheEngineIsUp() throws Exception {
		// Passing false disables the default stereotype filters, so only the Controller filter
		// added next selects classes. AnnotationTypeFilter also follows meta-annotations, so
		// @RestController classes match too.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Controller.class));
		Set<String> controllers = new TreeSet<>();
		for (BeanDefinition controller : scanner.findCandidateComponents("bap.plugins.bpm")) {
			controllers.add(controller.getBeanClassName());
		}
		Set<String> mapped = new TreeSet<>();
		for (HandlerMethod method : handlerMapping.getHandlerMethods().values()) {
			mapped.add(method.getBeanType().getName());
		}
		// The lower bound on the count keeps an empty scan from letting containsAll pass
		// trivially.
		assertTrue(controllers.size() > 30);
		assertTrue(mapped.containsAll(controllers));
		assertEquals("default", processEngine.getName());
		assertEquals(0, processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey("no such process").count());
	}
}
