package bap.plugins.bpm.util.workflow;

import java.nio.charset.StandardCharsets;

/**
 * Base64编码工具类（UTF-8文本与Base64串互转），用于移动端传递的节点信息taskDefID
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * 将文本按UTF-8编码为Base64串
	 *
	 * @param str
	 *            文本
	 * @return Base64串，文本为null时返回null
	 */
	public static String getBase64(String str) {
		if (str == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 将Base64串解码为UTF-8文本（容许串中带有换行）
	 *
	 * @param s
	 *            Base64串
	 * @return 文本，Base64串为null时返回null
	 * @throws IllegalArgumentException
	 *             不是合法的Base64串
	 */
	public static String getFromBase64(String s) {
		if (s == null) {
			return null;
		}
		return new String(java.util.Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}
}
