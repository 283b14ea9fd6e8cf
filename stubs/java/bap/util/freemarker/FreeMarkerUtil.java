package bap.util.freemarker;

import java.io.StringWriter;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;

/** Platform stand-in: renders a FreeMarker template of one template folder to a string. */
public class FreeMarkerUtil {

	private final Configuration configuration;

	FreeMarkerUtil(Configuration configuration) {
		this.configuration = configuration;
	}

	public String process2Str(String templateName, Map<String, ?> model) {
		try {
			Template template = configuration.getTemplate(templateName);
			StringWriter writer = new StringWriter();
			template.process(model, writer);
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("模板处理失败: " + templateName, e);
		}
	}
}
