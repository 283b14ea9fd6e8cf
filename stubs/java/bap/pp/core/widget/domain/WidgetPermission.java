package bap.pp.core.widget.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import bap.core.domain.IdEntity;

/** Platform stand-in: the right that an owner has on a widget of a widget group. */
@Entity
@Table(name = "SYS_WIDGETPERMISSION")
public class WidgetPermission extends IdEntity {

	/** One owner of the type, or null for every owner of the type. */
	@Column(name = "OWNERID", length = 50)
	private String ownerId;

	/** The kind of owner the right is for. */
	@Column(name = "OWNERTYPE")
	private int ownerType;

	@Column(name = "GROUPID", length = 50)
	private String groupId;

	@Column(name = "WIDGETID", length = 50)
	private String widgetId;

	/** 0 not seen, 1 read, 2 edit. */
	@Column(name = "RIGHTMARK")
	private int rightMark;

	protected WidgetPermission() {
	}

	public WidgetPermission(String ownerId, int ownerType, String groupId, String widgetId, int rightMark) {
		this.ownerId = ownerId;
		this.ownerType = ownerType;
		this.groupId = groupId;
		this.widgetId = widgetId;
		this.rightMark = rightMark;
	}

	public void setRightMark(int rightMark) {
		this.rightMark = rightMark;
	}
}
