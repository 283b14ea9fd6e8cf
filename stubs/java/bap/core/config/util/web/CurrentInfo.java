package bap.core.config.util.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Platform stand-in: the request and session of the current thread. */
public final class CurrentInfo {

	private CurrentInfo() {
	}

	public static HttpServletRequest getRequest() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getRequest();
	}

	public static HttpSession getSession() {
		HttpServletRequest request = getRequest();
		return request == null ? null : request.getSession();
	}
}
