package bap.pp.core.staff.service;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.staff.domain.Staff;

/** Platform stand-in: the host's staff. */
@Service("staffService")
public class StaffService extends BaseService {

	/** The staff of a department (not those of the departments below it) who are not deleted. */
	@Transactional(readOnly = true)
	public List<Staff> getStaffsByDeptId(String deptId) {
		return getListByDept(deptId, false);
	}

	/** The staff of a department (not those of the departments below it); deleted staff only when containDeleted. */
	@Transactional(readOnly = true)
	public List<Staff> getListByDept(String deptId, boolean containDeleted) {
		return baseDao.findByHql("from Staff where departmentId = ?" + (containDeleted ? "" : " and deleted = 0")
				+ " order by orderId, name", deptId);
	}
}
