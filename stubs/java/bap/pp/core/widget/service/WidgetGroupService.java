package bap.pp.core.widget.service;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.widget.domain.WidgetGroup;

/** Platform stand-in: the host's widget groups. */
@Service
public class WidgetGroupService extends BaseService {

	/** The widget group with that unique code, or null. */
	@Transactional
	public WidgetGroup getByUniqueCode(String uniqueCode) {
		return baseDao.getUniqueResultByHql("from WidgetGroup where uniqueCode = ?", uniqueCode);
	}
}
