package bap.util;

import javax.servlet.http.HttpSession;

import bap.core.config.util.web.CurrentInfo;
import bap.pp.core.staff.domain.Staff;

/** Platform stand-in: the signed-in staff, read from the session that the sign-in stand-in fills. */
public class AuthInfoUtil {

	public static final String SESSION_STAFF = "bap.staff";

	public static Staff getStaff() {
		HttpSession session = CurrentInfo.getRequest() == null ? null : CurrentInfo.getRequest().getSession(false);
		return session == null ? null : (Staff) session.getAttribute(SESSION_STAFF);
	}

	public static String getStaffID() {
		Staff staff = getStaff();
		return staff == null ? null : staff.getId();
	}

	public static String getStaffName() {
		Staff staff = getStaff();
		return staff == null ? null : staff.getName();
	}

	public static String getLoginName() {
		Staff staff = getStaff();
		return staff == null ? null : staff.getLoginName();
	}
}
