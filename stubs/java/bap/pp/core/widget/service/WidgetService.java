package bap.pp.core.widget.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.widget.domain.Widget;

/** Platform stand-in: the host's access-controlled widgets. */
@Service
public class WidgetService extends BaseService {

	/** The widgets of a group, in the order they were made. */
	@Transactional
	public List<Widget> getListByGroupId(String groupId) {
		return new ArrayList<>(baseDao.<Widget>findByHql("from Widget where groupId = ? order by id", groupId));
	}

	/** Saves a new widget. */
	@Transactional
	public void post(Widget widget) {
		baseDao.save(widget);
	}

	/** Deletes the widgets of a group and the rights stored on them. */
	@Transactional
	public void deleteByGroupId(String groupId) {
		baseDao.execNoResultHql("delete from WidgetPermission where groupId = ?", groupId);
		baseDao.execNoResultHql("delete from Widget where groupId = ?", groupId);
	}
}
