package bap.pp.core.department.domain;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;

import bap.pp.util.ztreehelp.ZTreeMap;

/** Platform stand-in: a department of the organisation (seeded from bap-host-seed.sql). */
@Entity
@Table(name = "SYS_DEPARTMENT")
public class Department implements ZTreeMap {

	@Id
	@Column(name = "ID", length = 50)
	private String id;

	@Column(name = "DEPARTMENTNAME", length = 100)
	private String name;

	@Column(name = "PARENTID", length = 50)
	private String parentId;

	/** The department's depth in the tree: "1" for the root, "2" for the departments below it, ... */
	@Column(name = "LEVELNUM", length = 50)
	private String levelNum;

	@Column(name = "ORDERID")
	private Integer orderId;

	@ColumnDefault("0")
	@Column(name = "DELETED", nullable = false)
	private int deleted;

	/** Whether the department is an organisation (a unit that has its own departments and staff). */
	@ColumnDefault("0")
	@Column(name = "ORGANIZATION", nullable = false)
	private boolean organization;

	@Embedded
	private DepartmentState state;

	@Transient
	private Boolean isParent;

	@Transient
	private Boolean open;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getLevelNum() {
		return levelNum;
	}

	public void setLevelNum(String levelNum) {
		this.levelNum = levelNum;
	}

	public boolean isOrganization() {
		return organization;
	}

	public DepartmentState getState() {
		return state;
	}

	public void setState(DepartmentState state) {
		this.state = state;
	}

	@Override
	public Boolean getIsParent() {
		return isParent;
	}

	public void setIsParent(Boolean isParent) {
		this.isParent = isParent;
	}

	@Override
	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	@Override
	public String getNodePid() {
		return parentId;
	}

	@Override
	public String getNodeType() {
		return "department";
	}

	@Override
	public String getIcon() {
		return "/base/plugins/zTree_v3/metroStyle/img/division.png";
	}
}
