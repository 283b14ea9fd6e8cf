package bap.core.formbean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Platform stand-in: one page of a list. Bound from the request parameters page, pageSize, searchCondition
 * (a JSON array of conditions, see CTProcesser) and orderCondition; the services fill total and data.
 */
public class Page implements JSONString {

	public int page = 1;
	public int pageSize = 10;
	public String searchCondition = "[]";
	public String orderCondition = "";
	public int total;
	@SuppressWarnings("rawtypes")
	public List data;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = Math.max(page, 1);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = Math.max(pageSize, 1);
	}

	public String getSearchCondition() {
		return searchCondition;
	}

	public void setSearchCondition(String searchCondition) {
		this.searchCondition = searchCondition == null || searchCondition.trim().isEmpty() ? "[]" : searchCondition.trim();
	}

	public String getOrderCondition() {
		return orderCondition;
	}

	public void setOrderCondition(String orderCondition) {
		this.orderCondition = orderCondition == null ? "" : orderCondition;
	}

	@Override
	public String toJSONString() {
		return new JSONObject().put("page", page).put("pageSize", pageSize).put("total", total)
				.put("data", data == null ? new JSONArray() : new JSONArray(data)).toString();
	}
}
