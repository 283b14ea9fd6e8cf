package bap.pp.core.department.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.department.domain.Department;

/** Platform stand-in: the host's department tree. */
@Service
public class DepartmentService extends BaseService {

	/** The top of the tree: the department that has no parent. */
	@Transactional(readOnly = true)
	public Department getRoot() {
		return baseDao.getUniqueResultByHql("from Department where parentId is null and deleted = 0 order by orderId");
	}

	/** The departments directly below a department that are not deleted. */
	@Transactional(readOnly = true)
	public List<Department> getChild(String parentId) {
		return getChild(parentId, false);
	}

	/** The departments directly below a department; deleted departments only when containDeleted. */
	@Transactional(readOnly = true)
	public List<Department> getChild(String parentId, boolean containDeleted) {
		return baseDao.findByHql("from Department where parentId = ?" + (containDeleted ? "" : " and deleted = 0")
				+ " order by orderId, name", parentId);
	}

	/** Every department below a department, at any depth, that is not deleted. */
	@Transactional(readOnly = true)
	public List<Department> getAllChild(String deptId) {
		List<Department> all = new ArrayList<>();
		List<Department> level = getChild(deptId);
		while (!level.isEmpty()) {
			all.addAll(level);
			List<Department> next = new ArrayList<>();
			for (Department department : level) {
				next.addAll(getChild(department.getId()));
			}
			level = next;
		}
		return all;
	}

	/** The organisation a department belongs to: the nearest of it and those above it that is one, else the root. */
	@Transactional(readOnly = true)
	public Department getOrganization(String deptId) {
		Department department = baseDao.get(Department.class, deptId);
		while (department != null && !department.isOrganization() && department.getParentId() != null) {
			department = baseDao.get(Department.class, department.getParentId());
		}
		return department;
	}
}
