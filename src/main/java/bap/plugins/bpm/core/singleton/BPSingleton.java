/*
 * Static holder for objects shared across the process module. A Jackson ObjectMapper, BPMN JSON
 * and XML converters, an XML input factory, a history-instance comparator and a blank SVG
 * placeholder are created once at class load. A JdbcTemplate and a BPMFormBusService are obtained
 * from the Spring context on demand.
 */
package bap.plugins.bpm.core.singleton;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.prorun.service.BPMFormBusService;
import bap.plugins.bpm.util.workflow.ComparatorHisProInst;

import javax.sql.DataSource;
import javax.xml.stream.XMLInputFactory;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 
 * @action	流程模块共用的单例对象
 */
public final class BPSingleton {

	/**流程模型的默认图片资源（空白SVG）**/
	private static final String DEFAULT_MODEL_EDITORSOURCE_EXTRA = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"600\"></svg>";

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final BpmnJsonConverter BPMN_JSON_CONVERTER = new BpmnJsonConverter();
	private static final BpmnXMLConverter BPMN_XML_CONVERTER = new BpmnXMLConverter();
	private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
	private static final ComparatorHisProInst COMPARATOR_HIS_PRO_INST = new ComparatorHisProInst();
	/**
	 * volatile so that a template assigned by one thread is visible to others; it stays null until
	 * the first getJdbcTemplateInstance call.
	 */
	private static volatile JdbcTemplate jdbcTemplate;

	private BPSingleton() {
	}

	/** 使用平台数据源的JdbcTemplate，参与当前事务 */
	public static JdbcTemplate getJdbcTemplateInstance() {
		// Built on first use from the context's DataSource bean, so the Spring context must be
		// ready before that call; a non-null template is returned as is.
		if (jdbcTemplate == null) {
			jdbcTemplate = new JdbcTemplate(SpringContextHolder.getBean(DataSource.class));
		}
		return jdbcTemplate;
	}

	public static ObjectMapper getObjectMapperInstance() {
		return OBJECT_MAPPER;
	}

	public static BpmnJsonConverter getBpmnJsonConverterInstance() {
		return BPMN_JSON_CONVERTER;
	}

	public static BpmnXMLConverter getBpmnXMLConverterInstance() {
		return BPMN_XML_CONVERTER;
	}

	public static XMLInputFactory getXMLInputFactoryInstance() {
		return XML_INPUT_FACTORY;
	}

	public static ComparatorHisProInst getComparatorHisProInst() {
		return COMPARATOR_HIS_PRO_INST;
	}

	public static String getDefaultModelEditorSourceExtraStringInstance() {
		return DEFAULT_MODEL_EDITORSOURCE_EXTRA;
	}

	/**
	 * Not cached: each call asks the Spring context for the bean again.
	 */
	public static BPMFormBusService getBPMFormBusService() {
		return SpringContextHolder.getBean(BPMFormBusService.class);
	}
}
