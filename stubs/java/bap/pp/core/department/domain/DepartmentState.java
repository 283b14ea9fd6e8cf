package bap.pp.core.department.domain;

import javax.persistence.Embeddable;

import org.hibernate.annotations.Formula;

/** Platform stand-in: figures about a department, counted from the organisation's tables. */
@Embeddable
public class DepartmentState {

	/** Departments directly below this one that are not deleted. */
	@Formula("(select count(*) from SYS_DEPARTMENT c where c.PARENTID = ID and c.DELETED = 0)")
	private int childDeptNum;

	public int getChildDeptNum() {
		return childDeptNum;
	}
}
