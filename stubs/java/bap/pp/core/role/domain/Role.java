package bap.pp.core.role.domain;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import bap.pp.core.department.domain.Department;
import bap.pp.core.staff.domain.Staff;

/** Platform stand-in: a role of a department, held by staff (seeded from bap-host-seed.sql). */
@Entity
@Table(name = "SYS_ROLE")
public class Role {

	@Id
	@Column(name = "ID", length = 50)
	private String id;

	@Column(name = "NAME", length = 100)
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DEPTID")
	private Department dept;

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

	public List<Staff> getStaffs() {
		return staffs;
	}
}
