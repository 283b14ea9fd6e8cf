package bap.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Platform stand-in: date helpers. */
public final class DateUtil {

	private DateUtil() {
	}

	/** The current time in the given pattern. */
	public static String format(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
