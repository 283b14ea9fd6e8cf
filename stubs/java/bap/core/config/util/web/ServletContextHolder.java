package bap.core.config.util.web;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/** Platform stand-in: keeps the web application's ServletContext. */
@Component
public class ServletContextHolder implements ServletContextAware {

	private static ServletContext servletContext;

	public static ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setServletContext(ServletContext context) {
		servletContext = context;
	}
}
