/*
 * Records one run of a process as a JPA entity in table BPM_Run_Inst. It links the run to its
 * ProDefSet settings and to a business record through a key, a title and code fields. It also
 * stores the submitter, the submit date, the chosen transition, a per-access UUID, a run state and
 * a received-document flag. Each field has a getter and setter that only read or assign it. New
 * objects start in state DRAFT with the flag set to "0" until something sets them otherwise.
 */
package bap.plugins.bpm.prorun.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 流程实例
 *
 */
@Entity
@Table(name = "BPM_Run_Inst")
public class ProInst extends IdEntity {

    /**
     * Fetched lazily, so reading this association may need an open persistence context; outside
     * one, the provider may fail instead of loading the ProDefSet. The foreign key lives in column
     * prodefsetid of this table.
     */
    @Description("所属流程定义设置")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prodefsetid")
    private ProDefSet proDefSet;

    /**
     * Held as a String column of its own, separate from any key that IdEntity supplies, so lookups
     * by instance id go through this field.
     */
    @Description("流程实例ID")
    @Column(name = "proinstid")
    private String proInstId;

    @Description("流程描述")
    @Column(name = "proinstdesc")
    private String proInstDesc;

    /**
     * Overwritten by whoever sets it on each access; this class only stores the latest value.
     */
    @Description("当前访问uuid")
    @Column(name = "currentthreadlocaluuid")
    private String currentThreadLocalUUID;

    @Description("提交人")
    @Column(name = "submitperson")
    private String submitPerson;

    /**
     * The date is kept as text, so sorting or comparing by it follows string order, not calendar
     * order, unless every writer uses the same fixed-width format.
     */
    @Description("提交日期")
    @Column(name = "submitdate")
    private String submitDate;

    @Description("选择路径")
    @Column(name = "selecttran")
    private String selectTran;

    /**
     * Links this run to its business record; nothing here enforces that the key is unique or
     * non-null.
     */
    @Description("业务实体ID")
    @Column(name = "businesskey")
    private String businessKey;

    @Description("业务实体标题")
    @Column(name = "busentitytitle")
    private String busEntityTitle;

    /**
     * Paired with busEntityFieldValueCode; the two strings are stored independently, so the code
     * that writes them must keep their entries in matching order.
     */
    @Description("业务实体编号字段名称集")
    @Column(name = "busentityfieldnamecode")
    private String busEntityFieldNameCode;

    @Description("业务实体编号字段值集")
    @Column(name = "busentityfieldvaluecode")
    private String busEntityFieldValueCode;
    
    /**
     * Stored by ordinal, so the column holds the enum constant's position. Reordering or inserting
     * constants in ProRunState changes how existing rows are read back. The DRAFT default only
     * covers objects created in code before a state is set; a loaded row takes its stored value.
     */
    @Description("流程运行状态")
    @Enumerated(EnumType.ORDINAL)
    @Column(name="prorunstate")
    private ProRunState proRunState = ProRunState.DRAFT;

    /**
     * A String flag rather than a boolean; "0" is the value a new object starts with, and any
     * other value is whatever the writer stored.
     */
    @Description("是否为来文")
    @Column(name = "isreceivedoc")
    private String isReceiveDoc = "0";

    public String getProInstId() {
        return proInstId;
    }

    public void setProInstId(String proInstId) {
        this.proInstId = proInstId;
    }

    public String getProInstDesc() {
        return proInstDesc;
    }

    public void setProInstDesc(String proInstDesc) {
        this.proInstDesc = proInstDesc;
    }

    public String getSubmitPerson() {
        return submitPerson;
    }

    public void setSubmitPerson(String submitPerson) {
        this.submitPerson = submitPerson;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSelectTran() {
        return selectTran;
    }

    public void setSelectTran(String selectTran) {
        this.selectTran = selectTran;
    }

    public String getCurrentThreadLocalUUID() {
        return currentThreadLocalUUID;
    }

    public void setCurrentThreadLocalUUID(String currentThreadLocalUUID) {
        this.currentThreadLocalUUID = currentThreadLocalUUID;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusEntityTitle() {
        return busEntityTitle;
    }

    public void setBusEntityTitle(String busEntityTitle) {
        this.busEntityTitle = busEntityTitle;
    }

    public String getBusEntityFieldNameCode() {
        return busEntityFieldNameCode;
    }

    public void setBusEntityFieldNameCode(String busEntityFieldNameCode) {
        this.busEntityFieldNameCode = busEntityFieldNameCode;
    }

    public String getBusEntityFieldValueCode() {
        return busEntityFieldValueCode;
    }

    public void setBusEntityFieldValueCode(String busEntityFieldValueCode) {
        this.busEntityFieldValueCode = busEntityFieldValueCode;
    }

    public void setIsReceiveDoc(String isReceiveDoc) {
        this.isReceiveDoc = isReceiveDoc;
    }

    public String getIsReceiveDoc() {
        return isReceiveDoc;
    }

    /**
     * May return an uninitialised lazy proxy; its fields load on first access, under the same
     * persistence-context condition as the field.
     */
    public ProDefSet getProDefSet() {
        return proDefSet;
    }

    public void setProDefSet(ProDefSet proDefSet) {
        this.proDefSet = proDefSet;
    }

    public ProRunState getProRunState() {
        return proRunState;
    }

    public void setProRunState(ProRunState proRunState) {
        this.proRunState = proRunState;
    }
}
