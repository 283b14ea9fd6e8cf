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

	/** The label shown for the widget. */
	@Column(name = "NAME", length = 255)
	private String name;

	@Column(name = "CODE", length = 255)
	private String code;

	/** The name of the widget in the page (a field's name, a button's operation). */
	@Column(name = "WIDGETNAME", length = 255)
	private String widgetName;

	@Column(name = "WIDGETTYPE", length = 50)
	private String widgetType;

	/** The id of the widget's element in the page. */
	@Column(name = "ELEMENTID", length = 255)
	private String elementId;

	@Column(name = "GROUPID", length = 50)
	private String groupId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "GROUPID", insertable = false, updatable = false)
	private WidgetGroup group;

	/** The script the widget runs when used (e.g. a button's click). */
	@Column(name = "EVENT", length = 255)
	private String event;

	/** The right that holders get while none is stored for them: 0 not seen, 1 read, 2 edit. */
	@Column(name = "DEFAULTRIGHTMARK")
	private int defaultRightMark;

	protected Widget() {
	}

	public Widget(String name, String code, String widgetName, String widgetType, String elementId, String groupId,
			String event, int defaultRightMark) {
		this.name = name;
		this.code = code;
		this.widgetName = widgetName;
		this.widgetType = widgetType;
		this.elementId = elementId;
		this.groupId = groupId;
		this.event = event;
		this.defaultRightMark = defaultRightMark;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidgetName() {
		return widgetName;
	}

	public WidgetGroup getGroup() {
		return group;
	}

	public void setGroup(WidgetGroup group) {
		this.group = group;
		this.groupId = group == null ? null : group.getId();
	}

	public int getDefaultRightMark() {
		return defaultRightMark;
	}
}
