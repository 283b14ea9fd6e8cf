/*
 * Cuts one page out of an in-memory list, and every path returns a new list, so callers can change
 * the result's structure freely.
 */
package bap.plugins.bpm.util.workflow;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 内存列表分页工具类
 *
 * @param <T>
 *            列表元素类型
 */
@Component
public class ListPageUtil<T> {

	/**
	 * 取列表中指定页的数据
	 *
	 * @param list
	 *            全部数据
	 * @param pageSize
	 *            每页条数，为空或小于1时不分页，返回全部数据
	 * @param page
	 *            页码，从1开始，为空或小于1时按第1页
	 * @return 该页的数据（新列表），页码超出范围时为空列表
	 */
	public List<T> getList(List<T> list, Integer pageSize, Integer page) {
		if (list == null || list.isEmpty()) {
			return new ArrayList<T>();
		}
		if (pageSize == null || pageSize < 1) {
			return new ArrayList<T>(list);
		}
		int pageNo = (page == null || page < 1) ? 1 : page;
		// The product is computed as long so that a large page times pageSize cannot overflow int.
		// For example, page 3 with size 10 gives from 20, and a 25-item list then yields items 20
		// to 24.
		long from = (long) (pageNo - 1) * pageSize;
		if (from >= list.size()) {
			return new ArrayList<T>();
		}
		int to = (int) Math.min(list.size(), from + pageSize);
		return new ArrayList<T>(list.subList((int) from, to));
	}
}
