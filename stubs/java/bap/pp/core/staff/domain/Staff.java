package bap.pp.core.staff.domain;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import bap.pp.core.role.domain.Role;
import bap.pp.util.ztreehelp.ZTreeMap;

/** Platform stand-in: a staff member who signs in (seeded from bap-host-seed.sql). */
@Entity
@Table(name = "SYS_STAFF")
public class Staff implements Serializable, ZTreeMap {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID", length = 50)
	private String id;

	@Column(name = "LOGINNAME", length = 50, unique = true)
	private String loginName;

	@Column(name = "NAME", length = 100)
	private String name;

	@Column(name = "DEPARTMENTID", length = 50)
	private String departmentId;

	@Column(name = "DELETED")
	private int deleted;

	@Column(name = "ORDERID")
	private Integer orderId;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "SYS_STAFF_ROLE", joinColumns = @JoinColumn(name = "STAFFID"), inverseJoinColumns = @JoinColumn(name = "ROLEID"),
			uniqueConstraints = @UniqueConstraint(columnNames = {"STAFFID", "ROLEID"}))
	private List<Role> roles;

	/** The tree node this staff is shown under, when not the staff's department (e.g. a role). */
	@Transient
	private String nodePid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public int getDeleted() {
		return deleted;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setNodePid(String nodePid) {
		this.nodePid = nodePid;
	}

	@Override
	public String getNodePid() {
		return nodePid != null ? nodePid : departmentId;
	}

	@Override
	public String getNodeType() {
		return "staff";
	}

	@Override
	public Boolean getIsParent() {
		return false;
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
