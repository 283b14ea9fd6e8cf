package bap.pp.core.department.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** Platform stand-in: a department of the organisation (seeded from bap-host-seed.sql). */
@Entity
@Table(name = "SYS_DEPARTMENT")
public class Department {

	@Id
	@Column(name = "ID", length = 50)
	private String id;

	@Column(name = "DEPARTMENTNAME", length = 100)
	private String name;

	@Column(name = "PARENTID", length = 50)
	private String parentId;

	@Column(name = "LEVELNUM", length = 50)
	private String levelNum;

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

	public String getLevelNum() {
		return levelNum;
	}
}
