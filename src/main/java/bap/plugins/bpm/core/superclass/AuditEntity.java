/*
 * Mapped superclass that gives JPA entities audit columns: creator, creation time, modifier,
 * modification time, a deleted marker and a validity flag. Creator and modifier take the current
 * login name, and both times are yyyyMMddHHmmss strings. All four are filled when the object is
 * constructed: the creator pair through field initializers and the modifier pair in the
 * constructor.
 */
package bap.plugins.bpm.core.superclass;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.AuthInfoUtil;
import bap.util.DateUtil;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AuditEntity extends IdEntity {

	@Description("创建人")
	@Column(name = "chuangjr", length = 50)
	protected String chuangJR = setChuangJR();

	@Description("创建时间")
	@Column(name = "chuangjshj", length = 14)
	protected String chuangJShJ = setChuangJShJ();

	@Description("修改人")
	@Column(name = "xiugr", length = 50)
	protected String xiuGR;

	@Description("修改时间")
	@Column(name = "xiugshj", length = 14)
	protected String xiuGShJ;
	@Description("是否删除")
	@Column(name = "deleted", length = 11)
	protected int deleted;
	@Description("是否有效")
	@Column(name = "isvalid")
	protected boolean isValid;
	
	/**
	 * Stamps the modifier and modification time at creation. Both setters are public and take no
	 * arguments, so callers refresh the stamp by calling them again before saving.
	 */
	public AuditEntity() {
		setXiuGR();
		setXiuGShJ();
	}
	
	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	

	public boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}

	public String getChuangJR() {
		return chuangJR;
	}

	// 建议此方法由AOP定义
	protected String setChuangJR() {
		return AuthInfoUtil.getLoginName();
	}

	public String getChuangJShJ() {
		return chuangJShJ;
	}

	// 建议此方法由AOP定义
	protected String setChuangJShJ() {
		return DateUtil.format("yyyyMMddHHmmss");
	}

	public String getXiuGR() {
		return xiuGR;
	}

	// 建议此方法由AOP定义
	public void setXiuGR() {
		this.xiuGR = AuthInfoUtil.getLoginName();
	}

	public String getXiuGShJ() {
		return xiuGShJ;
	}

	// 建议此方法由AOP定义
	public void setXiuGShJ() {
		this.xiuGShJ = DateUtil.format("yyyyMMddHHmmss");
	}
	
}
