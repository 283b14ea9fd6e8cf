package bap.pp.core.widget.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetPermission;
import bap.pp.dict.form.AccessWidgetForm;

/** Platform stand-in: the rights on widgets (0 not seen, 1 read, 2 edit) kept per widget group and owner. */
@Service
public class WidgetPermissionOuterService extends BaseService {

	private static final int EDIT = 2;

	@Autowired
	private WidgetService widgetService;

	/**
	 * The rights that hold for the owner (ownerId null: every owner of ownerType) on one widget of the group (widgetId
	 * given) or on each widget of the group (widgetId null): one map per widget with its "widgetId" and its "rightMark",
	 * which is the stored right or, while none is stored, the widget's default right.
	 */
	@Transactional
	public List<Map<String, Object>> getReal(String ownerId, int ownerType, String groupId, String widgetId) {
		List<Widget> widgets;
		if (widgetId == null) {
			widgets = widgetService.getListByGroupId(groupId);
		} else {
			Widget widget = baseDao.get(Widget.class, widgetId);
			widgets = widget == null ? Collections.emptyList() : Collections.singletonList(widget);
		}
		Map<String, Integer> stored = new HashMap<>();
		for (Object[] row : baseDao.<Object[]>findByHql("select widgetId, rightMark from WidgetPermission where "
				+ ownerCondition(ownerId) + " and ownerType = ? and groupId = ?", ownerParams(ownerId, ownerType, groupId))) {
			stored.put((String) row[0], (Integer) row[1]);
		}
		List<Map<String, Object>> rights = new ArrayList<>();
		for (Widget widget : widgets) {
			Map<String, Object> right = new LinkedHashMap<>();
			right.put("widgetId", widget.getId());
			right.put("rightMark", stored.getOrDefault(widget.getId(), widget.getDefaultRightMark()));
			rights.add(right);
		}
		return rights;
	}

	/** Stores the owner's rights on widgets of the group: widgetRights[i] on widgetIds[i]. */
	@Transactional
	public void post(String ownerId, int ownerType, String groupId, String[] widgetIds, int[] widgetRights) {
		for (int i = 0; i < widgetIds.length; i++) {
			Object[] params = ownerParams(ownerId, ownerType, groupId, widgetIds[i]);
			WidgetPermission permission = baseDao.getUniqueResultByHql("from WidgetPermission where "
					+ ownerCondition(ownerId) + " and ownerType = ? and groupId = ? and widgetId = ?", params);
			if (permission == null) {
				baseDao.save(new WidgetPermission(ownerId, ownerType, groupId, widgetIds[i], widgetRights[i]));
			} else {
				permission.setRightMark(widgetRights[i]);
			}
		}
	}

	/** What every owner of the type may do with the widgets of the group. */
	@Transactional
	public AccessWidgetForm getAccessWidgetForm(int ownerType, String groupId) {
		AccessWidgetForm form = new AccessWidgetForm();
		for (Map<String, Object> right : getReal(null, ownerType, groupId, null)) {
			if (((Integer) right.get("rightMark")) == EDIT) {
				form.getEditIdList().add((String) right.get("widgetId"));
			}
		}
		return form;
	}

	private static String ownerCondition(String ownerId) {
		return ownerId == null ? "ownerId is null" : "ownerId = ?";
	}

	private static Object[] ownerParams(String ownerId, Object... rest) {
		List<Object> params = new ArrayList<>();
		if (ownerId != null) {
			params.add(ownerId);
		}
		Collections.addAll(params, rest);
		return params.toArray();
	}
}
