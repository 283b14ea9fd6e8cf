/*
 * Persists one approval opinion as a JPA entity in table BPM_Run_Task_Opinion. Each row links a
 * reviewer, an opinion text, a check date and an agree value to a run task, a form widget and a
 * form field opinion. The accessors only read and write fields, with no checks, so they can be
 * called in any order.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.plugins.bpm.formdefinition.domain.FormFieldOpinion;
import bap.plugins.bpm.prodefset.domain.ProWidget;
import bap.plugins.bpm.prodefset.domain.enums.FormViewType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 流程任务审批意见
 */
@Entity
@Table(name = "BPM_Run_Task_Opinion")
@Description("流程任务审批意见")
public class ProTaskOpinion extends IdEntity {
	/**
	 * Lazy many-to-one link stored in column protaskid, so several opinions can point at one
	 * ProTask. The task is fetched when first accessed, not together with this row.
	 */
	@Description("所属流程任务")
	@ManyToOne(fetch = FetchType.LAZY )
    @JoinColumn(name = "protaskid")
	private ProTask proTask;

	@Description("当前访问uuid")
	@Column(name = "CURRENTTHREADLOCALUUID")
	private String currentThreadLocalUUID;

    /**
     * Stored by ordinal, so the column holds the constant's position in FormViewType. Reordering
     * or inserting constants there changes the meaning of rows already saved.
     */
    @Description("标签类型")
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "formviewtype")
    private FormViewType formViewType;

    /**
     * Lazy link through column prowidgetid, fetched on first access like proTask.
     */
    @Description("所属控件")
    @ManyToOne(fetch = FetchType.LAZY )
    @JoinColumn(name = "prowidgetid")
    private ProWidget proWidget;


	@Description("审批人")
	@Column(name = "BPM_commentType_checkPerson")
	private String BPM_commentType_checkPerson;

	@Description("审批意见")
	@Column(name = "BPM_commentType_approve")
	private String BPM_commentType_approve;

	/**
	 * The check date is a String, not a Date, so its format is whatever the caller writes. Sorting
	 * on this column compares text rather than time.
	 */
	@Description("审批日期")
	@Column(name = "BPM_commentType_checkDate")
	private String BPM_commentType_checkDate;



	/**
	 * The agree flag is also a String rather than a boolean, so any text the caller sets is stored
	 * as given.
	 */
	@Description("是否同意")
	@Column(name = "BPM_commentType_agree")
	private String BPM_commentType_agree;

	/**
	 * Lazy many-to-one link through column formfieldppinionid to the form field opinion this row
	 * belongs to.
	 */
	@Description("所属字段评论意见")
	@ManyToOne(fetch = FetchType.LAZY )
    @JoinColumn(name = "formfieldppinionid")
	private FormFieldOpinion formFieldOpinion;

	public String getCurrentThreadLocalUUID() {
		return currentThreadLocalUUID;
	}
	public void setCurrentThreadLocalUUID(String currentThreadLocalUUID) {
		this.currentThreadLocalUUID = currentThreadLocalUUID;
	}

	public String getBPM_commentType_checkPerson() {
		return BPM_commentType_checkPerson;
	}
	public void setBPM_commentType_checkPerson(String bPMCommentTypeCheckPerson) {
		BPM_commentType_checkPerson = bPMCommentTypeCheckPerson;
	}
	public String getBPM_commentType_approve() {
		return BPM_commentType_approve;
	}
	public void setBPM_commentType_approve(String bPMCommentTypeApprove) {
		BPM_commentType_approve = bPMCommentTypeApprove;
	}
	public String getBPM_commentType_checkDate() {
		return BPM_commentType_checkDate;
	}
	public void setBPM_commentType_checkDate(String bPMCommentTypeCheckDate) {
		BPM_commentType_checkDate = bPMCommentTypeCheckDate;
	}
	public String getBPM_commentType_agree() {
		return BPM_commentType_agree;
	}
	public void setBPM_commentType_agree(String bPMCommentTypeAgree) {
		BPM_commentType_agree = bPMCommentTypeAgree;
	}
	public ProTask getProTask() {
		return proTask;
	}
	public void setProTask(ProTask proTask) {
		this.proTask = proTask;
	}
	public FormViewType getFormViewType() {
		return formViewType;
	}
	public void setFormViewType(FormViewType formViewType) {
		this.formViewType = formViewType;
	}
	public ProWidget getProWidget() {
		return proWidget;
	}
	public void setProWidget(ProWidget proWidget) {
		this.proWidget = proWidget;
	}
	public FormFieldOpinion getFormFieldOpinion() {
		return formFieldOpinion;
	}
	public void setFormFieldOpinion(FormFieldOpinion formFieldOpinion) {
		this.formFieldOpinion = formFieldOpinion;
	}




}
