package bap.core.ct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import bap.core.config.util.web.CurrentInfo;

/**
 * Platform stand-in: turns a list page's search condition into a where clause. A search condition is a JSON array
 * of {"searchPro": property, "searchBy": "=", "!=", "&gt;", "&gt;=", "&lt;", "&lt;=" or "like", "searchVal": value,
 * "isCaseSensitive": true|false, "searchLink": "and"|"or"}; each condition is linked to the ones before it.
 */
public final class CTProcesser {

	private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
	private static final Pattern ORDER = Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*)*");
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like");

	private CTProcesser() {
	}

	public static WhereStatementWrapper parseWhere2Wrapper(String searchCondition, String initialWhere) {
		return parseWhere2Wrapper(searchCondition, initialWhere, new Object[0]);
	}

	/** HQL: " where (initialWhere) and (conditions)" with the initial parameters first, then the values. */
	public static WhereStatementWrapper parseWhere2Wrapper(String searchCondition, String initialWhere, Object[] initialParams) {
		List<Object> params = new ArrayList<>(Arrays.asList(initialParams == null ? new Object[0] : initialParams));
		String conditions = build(searchCondition, params, false);
		return new WhereStatementWrapper(where(initialWhere, conditions), params.toArray());
	}

	/** Native SQL: the same clause with the values written in as quoted literals. */
	public static String rewriteWhereStr(String searchCondition, String initialWhere) {
		return where(initialWhere, build(searchCondition, null, true));
	}

	/** " order by orderCondition", or the initial order when the request gives none. */
	public static String rewriteOrderStr(String orderCondition, String initialOrder) {
		if (orderCondition != null && !orderCondition.trim().isEmpty()) {
			if (!ORDER.matcher(orderCondition).matches()) {
				throw new IllegalArgumentException("bad order condition: " + orderCondition);
			}
			return " order by " + orderCondition.trim() + " ";
		}
		return initialOrder == null || initialOrder.trim().isEmpty() ? "" : " order by " + initialOrder.trim() + " ";
	}

	/** The current request's parameters as hidden inputs, so that a page hands them on. */
	public static String generateRequestHtml() {
		HttpServletRequest request = CurrentInfo.getRequest();
		StringBuilder sb = new StringBuilder();
		if (request == null) {
			return "";
		}
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			for (String value : request.getParameterValues(name)) {
				sb.append("<input type=\"hidden\" name=\"").append(escapeHtml(name)).append("\" value=\"")
						.append(escapeHtml(value)).append("\"/>");
			}
		}
		return sb.toString();
	}

	private static String where(String initialWhere, String conditions) {
		boolean hasInitial = initialWhere != null && !initialWhere.trim().isEmpty();
		if (!hasInitial && conditions.isEmpty()) {
			return "";
		}
		if (!hasInitial) {
			return " where " + conditions + " ";
		}
		return " where " + initialWhere.trim() + (conditions.isEmpty() ? "" : " and " + conditions) + " ";
	}

	private static String build(String searchCondition, List<Object> params, boolean inline) {
		if (searchCondition == null || searchCondition.trim().isEmpty()) {
			return "";
		}
		JSONArray array = new JSONArray(searchCondition.trim());
		String expression = "";
		for (int i = 0; i < array.length(); i++) {
			JSONObject condition = array.getJSONObject(i);
			String property = condition.getString("searchPro");
			if (!PROPERTY.matcher(property).matches()) {
				throw new IllegalArgumentException("bad search property: " + property);
			}
			String operator = condition.optString("searchBy", "=").trim().toLowerCase();
			if (!OPERATORS.contains(operator)) {
				throw new IllegalArgumentException("bad search operator: " + operator);
			}
			Object value = condition.opt("searchVal");
			String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
			if ("like".equals(operator)) {
				text = "%" + text + "%";
			}
			boolean caseSensitive = condition.optBoolean("isCaseSensitive", false);
			// native SQL: a case-sensitive term as the platform writes it, "(property) ='value'", which queries rewrite (e.g. "(state) ='1'")
			String left = caseSensitive ? (inline ? "(" + property + ")" : property) : "lower(" + property + ")";
			String right;
			if (inline) {
				right = "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
			} else {
				params.add(text);
				right = "?";
			}
			String term = left + " " + operator + (inline && caseSensitive ? "" : " ") + (caseSensitive ? right : "lower(" + right + ")");
			if (expression.isEmpty()) {
				expression = term;
			} else {
				String link = "or".equalsIgnoreCase(condition.optString("searchLink", "and")) ? "or" : "and";
				expression = "(" + expression + " " + link + " " + term + ")";
			}
		}
		return expression.isEmpty() ? "" : "(" + expression + ")";
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
