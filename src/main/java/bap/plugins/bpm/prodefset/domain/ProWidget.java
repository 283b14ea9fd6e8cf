/*
 * Persists one mapping row in bpm_set_widget that ties a Widget to a FormField, with an optional
 * operation value, and places that row in a ProWidgetGroup. Each reference is a lazy many-to-one
 * foreign key, so the related row is loaded only when the getter's result is first used, which
 * needs an open persistence context.
 */
package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.pp.core.widget.domain.Widget;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 工作流表单和控件之间的对应关系实体类
 * @包路径: bap.plugins.bpm.prodefset.domain
 * @类名称: ProWidget
 */
@Entity
@Description("工作流的formField与PP的widget对应关系")
@Table(name="bpm_set_widget")
public class ProWidget extends IdEntity {
	
	@Description("控件")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "widgetid")
	private Widget widget;
	
	@Description("表单字段")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "formFieldid")
	private FormField formField;
	
	/**
	 * Stored as the enum's ordinal, so reordering ProBaseOpera constants or inserting new ones
	 * before existing ones changes what rows already saved mean.
	 */
	@Description("按钮")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "proBaseOpera")
	private ProBaseOpera proBaseOpera;
	
	/**
	 * Owning side of ProWidgetGroup.proWidgetList: only setting this field writes
	 * proWidgetGroupid, and adding the row to the group's list alone stores no link.
	 */
	@Description("BPM控件分组")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "proWidgetGroupid")
	private ProWidgetGroup proWidgetGroup;

	/**
	 * @return widget
	 */
	public Widget getWidget() {
		return widget;
	}

	/**
	 * @param widget the widget to set
	 */
	public void setWidget(Widget widget) {
		this.widget = widget;
	}

	/**
	 * @return formField
	 */
	public FormField getFormField() {
		return formField;
	}

	/**
	 * @param formField the formField to set
	 */
	public void setFormField(FormField formField) {
		this.formField = formField;
	}

	/**
	 * @return proBaseOpera
	 */
	public ProBaseOpera getProBaseOpera() {
		return proBaseOpera;
	}

	/**
	 * @param proBaseOpera the proBaseOpera to set
	 */
	public void setProBaseOpera(ProBaseOpera proBaseOpera) {
		this.proBaseOpera = proBaseOpera;
	}

	/**
	 * @return proWidgetGroup
	 */
	public ProWidgetGroup getProWidgetGroup() {
		return proWidgetGroup;
	}

	/**
	 * @param proWidgetGroup the proWidgetGroup to set
	 */
	public void setProWidgetGroup(ProWidgetGroup proWidgetGroup) {
		this.proWidgetGroup = proWidgetGroup;
	}

	
}
