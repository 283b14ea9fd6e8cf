package bap.pp.core.role.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import bap.core.service.BaseService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.pp.util.ztreehelp.ZTreeMapHelper;

/** Platform stand-in: the host's roles. */
@Service
public class RoleService extends BaseService {

	@Autowired
	private DepartmentService departmentService;

	@Autowired
	private ZTreeMapHelper<ZTreeMap> ztreeHelp;

	/** The roles of a department that are not deleted. */
	@Transactional(readOnly = true)
	public List<Role> getRolesByDeptId(String deptId) {
		return baseDao.findByHql("from Role where departmentId = ? and deleted = 0 order by orderId, name", deptId);
	}

	/**
	 * One level of the tree of departments and their roles, as zTree's JSON: the root department when id is null,
	 * else the roles and departments directly below department id. With levelNum, departments deeper than levelNum
	 * are left out and those at levelNum cannot be opened. bp is the context path for the icons; every staff sees
	 * the whole tree.
	 */
	@Transactional(readOnly = true)
	public String lazyTree(String bp, String id, Staff staff, String levelNum) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		List<Department> depts = new ArrayList<>();
		if (id == null) {
			Department root = departmentService.getRoot();
			if (root != null) {
				depts.add(root);
			}
		} else {
			for (Role role : getRolesByDeptId(id)) {
				nodes.add(ztreeHelp.parseObjToMap(role, bp));
			}
			depts.addAll(departmentService.getChild(id));
		}
		for (Department dept : depts) {
			boolean deepest = false;
			if (levelNum != null && !levelNum.trim().isEmpty() && dept.getParentId() != null) {
				int level = Integer.parseInt(dept.getLevelNum());
				int maxLevel = Integer.parseInt(levelNum.trim());
				if (level > maxLevel) {
					continue;
				}
				deepest = level == maxLevel;
			}
			dept.setIsParent(!deepest && (dept.getState().getChildDeptNum() > 0 || !getRolesByDeptId(dept.getId()).isEmpty()));
			dept.setOpen(false);
			nodes.add(ztreeHelp.parseObjToMap(dept, bp));
		}
		return new JSONArray(nodes).toString();
	}
}
