package bap.util;

/** Platform stand-in: string helpers. */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
