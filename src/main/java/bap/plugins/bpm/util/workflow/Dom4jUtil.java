/*
 * Parses an XML string into a dom4j document, turning blank input, a DOCTYPE declaration or any
 * parse error into a null result rather than an exception.
 */
package bap.plugins.bpm.util.workflow;

import bap.core.logger.LoggerBox;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * dom4j工具类
 */
public class Dom4jUtil {

	private Dom4jUtil() {
	}

	/**
	 * 将XML文本解析为dom4j文档（不接受DOCTYPE声明）
	 *
	 * @param xml
	 *            XML文本
	 * @return dom4j文档，文本为空或解析失败时返回null
	 */
	public static Document loadXml(String xml) {
		if (xml == null || xml.trim().isEmpty()) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			// With this feature on, any DOCTYPE makes read fail, so the catch below logs it and
			// returns null.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(new StringReader(xml));
		} catch (DocumentException | SAXException e) {
			LoggerBox.EXCEPTION_LOGGER.record("解析XML文本失败。", e);
			return null;
		}
	}
}
