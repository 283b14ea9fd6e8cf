/*
 * Persists the per-process-definition configuration: how the process uses a form (form use type,
 * form type, URL, business form), the numbering and title rules, and the users, roles and
 * departments, each kept as plain strings of IDs and names. The entity links one-to-one to a
 * ProDefinition and many-to-one to BusForm and SerialNumber, all loaded lazily. ProTaskSet and
 * ProGateWaySet rows point back through their proDefSet field, so this side only reads them.
 * Removing or refreshing this entity cascades to those child rows, but saving does not. The
 * constants hold shared access-level codes, widget types, request parameter names and URL
 * templates with an {id} placeholder.
 */
package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessform.domain.BusForm;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.FormUseType;
import bap.plugins.bpm.serialnumber.domain.SerialNumber;
import bap.util.rest.RESTUtil;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程定义配置信息主体策略设置
 */
@Entity
@Description("流程定义设置")
@Table(name = "bpm_set_prodef")
public class ProDefSet extends AuditEntity implements RcsEntity, JSONString {

	/**本类菜单ID**/
	public static final String menuID = "2c908ab45c7af1d6015c7b447ac10003";
	/**在线表单编辑访问地址**/
	public static final String onlineFormEditUrl = "prorun/busform/loadUserOnlineFormEdit/{id}";
	/** 单据查看的访问地址 **/
	public static final String onlineFormViewUrl = "prorun/busform/loadUserOnlineFormView/{id}";
		
	/**字段对应的OwnerType**/
	public static final int OWNERTYPE_BPMBASE = 100;

	/**字段控制WidgetType**/
	public static final String WIDGETTYPE_FIELD = "field";
	
	/**按钮控制WidgetType**/
	public static final String WIDGETTYPE_BUTTON = "button";

	/** 流程业务数据表单访问权限-无权限 **/
	public static final String BPM_accessType_nosee = "0";
	/** 流程业务数据表单访问权限-只读 **/
	public static final String BPM_accessType_read = "1";
	/** 流程业务数据表单访问权限-编辑 **/
	public static final String BPM_accessType_edit = "2";
	
	/** 流程业务数据表单控制策略访问策略组件组Id **/
	public static final String BPM_REQUESTPARAMS_ACCESSWIDGETGROUPID = "accessWidgetGroupId";

	/** 流程业务数据表单控制策略表单类型 **/	
	public static final String BPM_REQUESTPARAMS_OWNERTYPE = "ownerType";

	/**所属流程定义**/
	@Description("所属流程定义")
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "prodefinitionid")
	private ProDefinition proDefinition;

	/**表单类型**/
	@Description("表单类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "formusertype")
	private FormUseType formUseType = FormUseType.regularTable;
	
	/**表单类型**/
	@Description("表单类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "formtype")
	private FormType formType = FormType.ONLINE;

	/**URL地址**/
	@Description("URL地址")
	@Column(name = "url", length = 255)
	private String url;

	/**所属业务表单**/
	@Description("所属业务表单")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "busformid")
	private BusForm busForm;
	
	/**编号规则**/
	@Description("编号规则")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "serialnumberid")
	private SerialNumber serialNumber;

	/**标题规则**/
	@Description("标题规则")
	@Column(name = "titlerule", length = 255)
	private String titleRule;

	/**人员ID集**/
	@Description("人员ID集")
	@Column(name = "userids", length = 255)
	private String userIds;

	/**人员name集**/
	@Description("人员name集")
	@Column(name = "usernames", length = 255)
	private String userNames;

	/**用户组ID集**/
	@Description("用户组ID集")
	@Column(name = "roleids", length = 255)
	private String roleIds;

	/**用户组name集**/
	@Description("用户组name集")
	@Column(name = "rolenames", length = 255)
	private String roleNames;

	/**机构ID集**/
	@Description("机构ID集")
	@Column(name = "departmentids", length = 255)
	private String departmentIds;
	
	/**机构name集**/
	@Description("机构name集")
	@Column(name = "departmentnames", length = 255)
	private String departmentNames;
	
	/**流程用户任务设置集合**/
	@Description("流程用户任务设置集合")
	@OneToMany(mappedBy = "proDefSet", fetch = FetchType.LAZY, cascade = {
			CascadeType.REMOVE, CascadeType.REFRESH })
	@Where(clause = "deleted=0 and isValid=1")
	private List<ProTaskSet> proTaskSetList;
	
	/**网关设置集合**/
	@Description("网关设置集合")
	@OneToMany(mappedBy = "proDefSet", fetch = FetchType.LAZY, cascade = {
			CascadeType.REMOVE, CascadeType.REFRESH })
	@Where(clause = "deleted=0 and isValid=1")
	private List<ProGateWaySet> proGateWaySetList;

	/**
	 * The one-to-one link is lazy, so reading fields of the returned definition may need an open
	 * persistence session.
	 */
	public ProDefinition getProDefinition() {
		return proDefinition;
	}

	public void setProDefinition(ProDefinition proDefinition) {
		this.proDefinition = proDefinition;
	}

	/**
	 * Stored by ordinal, so the column holds the enum position. Reordering or inserting FormType
	 * constants changes what existing rows mean. A new instance starts at ONLINE.
	 */
	public FormType getFormType() {
		return formType;
	}

	public void setFormType(FormType formType) {
		this.formType = formType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public BusForm getBusForm() {
		return busForm;
	}
	
	public void setBusForm(BusForm busForm) {
		this.busForm = busForm;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getTitleRule() {
		return titleRule;
	}

	public void setTitleRule(String titleRule) {
		this.titleRule = titleRule;
	}

	/**
	 * Each ID or name set is one string column of at most 255 characters. The entity never parses
	 * it, and the ID and name strings are set separately, so keeping them aligned is up to the
	 * caller.
	 */
	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public String getUserNames() {
		return userNames;
	}

	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}

	public String getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(String roleIds) {
		this.roleIds = roleIds;
	}

	public String getRoleNames() {
		return roleNames;
	}

	public void setRoleNames(String roleNames) {
		this.roleNames = roleNames;
	}

	public String getDepartmentIds() {
		return departmentIds;
	}

	public void setDepartmentIds(String departmentIds) {
		this.departmentIds = departmentIds;
	}

	public String getDepartmentNames() {
		return departmentNames;
	}

	public void setDepartmentNames(String departmentNames) {
		this.departmentNames = departmentNames;
	}
	
	public List<ProTaskSet> getProTaskSetList() {
		return proTaskSetList;
	}

	/**
	 * The owning side is ProTaskSet.proDefSet (mappedBy), so replacing this list alone does not
	 * change any foreign key in the database.
	 */
	public void setProTaskSetList(List<ProTaskSet> proTaskSetList) {
		this.proTaskSetList = proTaskSetList;
	}

	/**
	 * Filtered the same way as the task list. Each gateway in it in turn lazily loads its own
	 * flow-condition rows.
	 */
	public List<ProGateWaySet> getProGateWaySetList() {
		return proGateWaySetList;
	}

	public void setProGateWaySetList(List<ProGateWaySet> proGateWaySetList) {
		this.proGateWaySetList = proGateWaySetList;
	}

	/**
	 * Also stored by ordinal. A new instance starts at regularTable.
	 */
	public FormUseType getFormUseType() {
		return formUseType;
	}

	public void setFormUseType(FormUseType formUseType) {
		this.formUseType = formUseType;
	}
	
	/**
	 * Names the key field for RcsEntity. It matches getRcsKey and getRcsValue, which both return
	 * the entity id, one through the getter and one through the inherited field.
	 */
	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return this.getId();
	}

	@Override
	public Object getRcsValue() {
		return this.id;
	}

	/**
	 * Builds the JSON by hand: first its own columns, then the inherited soft-delete, validity and
	 * audit fields. The task and gateway lists are not written, so serializing does not load those
	 * lazy collections.
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			// org.json drops a key whose value is null, so an unset reference or string is left
			// out rather than written as null. A value implementing JSONString is written through
			// its own toJSONString.
			jsonObject.put("proDefinition", proDefinition);
			jsonObject.put("formType", formType);
			jsonObject.put("url", url);
			jsonObject.put("busForm", busForm);
			jsonObject.put("serialNumber", serialNumber);
			jsonObject.put("titleRule", titleRule);
			jsonObject.put("userIds", userIds);
			jsonObject.put("userNames", userNames);
			jsonObject.put("roleIds", roleIds);
			jsonObject.put("roleNames", roleNames);
			jsonObject.put("departmentIds", departmentIds);
			jsonObject.put("departmentNames", departmentNames);
			jsonObject.put("deleted", deleted);
			// isValid becomes a nested object holding the raw boolean and a display label: true
			// gives value true with description 有效, and false gives 无效.
			jsonObject.put("isValid", RESTUtil.newObject()
					.put("value", isValid)
					.put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);

		} catch (JSONException e) {
			// The JSONException is logged and swallowed. Keys put before the failure stay, so the
			// caller receives a possibly partial object string instead of an exception.
			LoggerBox.EXCEPTION_LOGGER.record("流程定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
