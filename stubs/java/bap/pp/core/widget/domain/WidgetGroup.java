package bap.pp.core.widget.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import bap.core.domain.IdEntity;

/** Platform stand-in: a group of access-controlled widgets (the host's field and button rights). */
@Entity
@Table(name = "SYS_WIDGETGROUP")
public class WidgetGroup extends IdEntity {

	@Column(name = "NAME", length = 255)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
