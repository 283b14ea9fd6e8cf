package bap.util.freemarker;

import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;

/** Platform stand-in: makes a FreeMarkerUtil for the templates under a path relative to a class's package. */
public enum FreeMarkerUtilFactory {
	INSTANCE;

	public FreeMarkerUtil getUtil4Class(Class<?> clazz, String basePackagePath) {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
		configuration.setClassForTemplateLoading(clazz, basePackagePath);
		configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
		return new FreeMarkerUtil(configuration);
	}
}
