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

	/** The code that callers find the group by. */
	@Column(name = "UNIQUECODE", length = 255, unique = true)
	private String uniqueCode;

	/** The id of the widget group template the group was made from. */
	@Column(name = "TEMPLATEID", length = 50)
	private String templateId;

	protected WidgetGroup() {
	}

	public WidgetGroup(String name, String uniqueCode, String templateId) {
		this.name = name;
		this.uniqueCode = uniqueCode;
		this.templateId = templateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUniqueCode() {
		return uniqueCode;
	}
}
