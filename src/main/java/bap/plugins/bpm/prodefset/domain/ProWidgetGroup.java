/*
 * Persists a bpm_set_widgetgroup row that links one WidgetGroup and gathers the ProWidget rows
 * that point at this group. The list is filled from each ProWidget's proWidgetGroup column when it
 * is lazily loaded.
 */
package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.pp.core.widget.domain.WidgetGroup;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 工作流表单和控件分组之间的对应关系实体类
 * @包路径: bap.plugins.bpm.prodefset.domain
 * @类名称: ProWidgetGroup
 */
@Entity
@Description("工作流的widgetgroup与PP的widgetgroup对应关系")
@Table(name="bpm_set_widgetgroup")
public class ProWidgetGroup extends IdEntity {
	
	@Description("控件分组")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "widgetgroupid")
	private WidgetGroup widgetGroup;

	/**
	 * Removing a group also removes every ProWidget in this list, and a refresh reloads them too.
	 * Saving a group does not save new ProWidget entries, so those must be persisted on their own.
	 */
	@Description("BPM的widget集合")
	@OneToMany(mappedBy = "proWidgetGroup",fetch=FetchType.LAZY,cascade={CascadeType.REMOVE,CascadeType.REFRESH})
	private List<ProWidget> proWidgetList;
	
	/**
	 * @return widgetGroup
	 */
	public WidgetGroup getWidgetGroup() {
		return widgetGroup;
	}

	/**
	 * @param widgetGroup the widgetGroup to set
	 */
	public void setWidgetGroup(WidgetGroup widgetGroup) {
		this.widgetGroup = widgetGroup;
	}

	/**
	 * @return proWidgetList
	 */
	public List<ProWidget> getProWidgetList() {
		return proWidgetList;
	}

	/**
	 * @param proWidgetList the proWidgetList to set
	 */
	public void setProWidgetList(List<ProWidget> proWidgetList) {
		// Replacing this list changes no stored link; each ProWidget's own group field must be set
		// for the change to reach the database.
		this.proWidgetList = proWidgetList;
	}
	
}
