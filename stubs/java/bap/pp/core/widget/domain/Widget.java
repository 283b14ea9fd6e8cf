package bap.pp.core.widget.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import bap.core.domain.IdEntity;

/** Platform stand-in: an access-controlled widget (a form field or button) of a widget group. */
@Entity
@Table(name = "SYS_WIDGET")
public class Widget extends IdEntity {

	@Column(name = "NAME", length = 255)
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GROUPID")
	private WidgetGroup group;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WidgetGroup getGroup() {
		return group;
	}

	public void setGroup(WidgetGroup group) {
		this.group = group;
	}
}
