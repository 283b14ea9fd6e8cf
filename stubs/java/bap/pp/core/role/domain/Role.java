package bap.pp.core.role.domain;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.ColumnDefault;

import bap.pp.core.department.domain.Department;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.ztreehelp.ZTreeMap;

/** Platform stand-in: a role of a department, held by staff (seeded from bap-host-seed.sql). */
@Entity
@Table(name = "SYS_ROLE")
public class Role implements ZTreeMap {

	@Id
	@Column(name = "ID", length = 50)
	private String id;

	@Column(name = "NAME", length = 100)
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DEPTID")
	private Department dept;

	/** The id of the role's department (the same column as dept). */
	@Column(name = "DEPTID", length = 50, insertable = false, updatable = false)
	private String departmentId;

	@ColumnDefault("0")
	@Column(name = "DELETED", nullable = false)
	private int deleted;

	@Column(name = "ORDERID")
	private Integer orderId;

	@Column(name = "INSERTTIME")
	private Date insertTime;

	@ManyToMany(mappedBy = "roles", fetch = FetchType.LAZY)
	private List<Staff> staffs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public Department getDept() {
		return dept;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public int getDeleted() {
		return deleted;
	}

	public List<Staff> getStaffs() {
		return staffs;
	}

	@Override
	public String getNodePid() {
		return departmentId;
	}

	@Override
	public String getNodeType() {
		return "role";
	}

	@Override
	public Boolean getIsParent() {
		return null;
	}

	@Override
	public Boolean getOpen() {
		return null;
	}

	@Override
	public String getIcon() {
		return null;
	}
}
