/*
 * Adds a many-to-one link to a Catagory, stored in the catagoryid column, on top of AuditEntity's
 * audit fields.
 */
package bap.plugins.bpm.core.superclass;

import bap.core.annotation.Description;
import bap.plugins.bpm.catagory.domain.Catagory;

import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class CatagoryEntity extends AuditEntity {
    @Description("分类")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "catagoryid")
    protected Catagory catagory;

    public CatagoryEntity() {
		super();
	}

	public Catagory getCatagory() {
    	return catagory;
	}

	public void setCatagory(Catagory parent) {
		this.catagory = parent;
	}
    
}
