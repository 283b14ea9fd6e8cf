package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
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
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程设置实体类
 * @包路径: bap.plugins.bpm.prodefset.domain
 * @类名称: ProTaskSet
 */
@Entity
@Description("流程用户任务设置")
@Table(name="bpm_set_task")
public class ProTaskSet extends 	AuditEntity 
						      			implements RcsEntity, JSONString {

	/**
	 * implements JSONString
	 */
	@Override
	public String toJSONString() {
		// Builds the JSON text for this setting. The three boolean flags become objects holding
		// the raw value and a display label; other fields are put as they are.
		JSONObject result = new JSONObject();
		try {
			result.put("id", id);
			result.put("taskKey", taskKey);
			result.put("taskName", taskName);
			result.put("nodeType", nodeType);
			// The label 是 or 否 goes with the flag, so a client can show it without mapping true
			// and false itself.
			result.put("isMultiInst", RESTUtil.newObject()
					.put("value", isMultiInst)
					.put("description", isMultiInst ? "是" : "否"));
			result.put("taskUserType", taskUserType);
			// proDefSet is a lazy association put as the object itself; what it turns into depends
			// on its own type when result.toString() runs.
			result.put("proDefSet", proDefSet);
			result.put("userIds", userIds);
			result.put("userNames", userNames);
			result.put("groupIds", groupIds);
			result.put("groupNames", groupNames);
			result.put("roleIds", roleIds);
			result.put("roleNames", roleNames);
			result.put("waitHandlePrompt", waitHandlePrompt);
			result.put("isDeptCrossDomain", RESTUtil.newObject()
					.put("value", isDeptCrossDomain)
					.put("description", isDeptCrossDomain ? "是" : "否"));
			// The parent setting also implements JSONString, so it is written through its own
			// toJSONString and the whole upward chain of linked settings is nested here; the child
			// list proTaskSetList is left out.
			result.put("proTaskSet", proTaskSet);
			result.put("beforeHandle", beforeHandle);
			result.put("afterHandle", afterHandle);
			// These keys and id read fields inherited from AuditEntity.
			result.put("deleted", deleted);
			result.put("isValid", RESTUtil.newObject()
					.put("value", isValid)
					.put("description", isValid ? "有效" : "无效"));
			result.put("chuangJR", chuangJR);
			result.put("chuangJShJ", chuangJShJ);
			result.put("xiuGR", xiuGR);
			result.put("xiuGShJ", xiuGShJ);
		} catch (JSONException e) {
			// A JSONException is only logged; the keys put before the failing one remain and the
			// partial object is still returned.
			LoggerBox.EXCEPTION_LOGGER.record("流程定义转JSON发生异常。", e);
		}
		return result.toString();
	}

	/**
	 * 任务关键字
	 */
	@Description("任务key")
	@Column(name = "taskkey",length = 255)
	private String taskKey;
	
	/**
	 * 任务名称
	 */
	@Description("任务名称")
	@Column(name = "taskname",length = 255)
	private String taskName;
	
	/**
	 * 结点类型
	 */
	@Description("结点类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "nodetype")
	private NodeType nodeType;
	
	/**
	 * 是否多实例
	 */
	@Description("是否多实例")
	@Column(name = "ismultiinst")
	protected boolean isMultiInst = false;
	
	/**
	 * 任务用户类型
	 */
	@Description("流程任务用户类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "taskusertype")
	private TaskUserType taskUserType;
	
	/**
	 * 流程设置
	 */
	@Description("所属流程定义设置")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "prodefsetid")
	private ProDefSet proDefSet;
	
	/**
	 * 用户IDs
	 */
	@Description("人员ID集")
	@Column(name = "userids",length = 255)
	private String userIds;
	
	/**
	 * 用户Names
	 */
	@Description("人员name集")
	@Column(name = "usernames",length = 255)
	private String userNames;
	
	/**
	 * 某结点执行人所属部门下指定角色ids
	 */
	@Description("某结点执行人所属部门下指定角色ID集")
	@Column(name = "roleids",length = 255)
	private String roleIds;
	
	/**
	 * 某结点执行人所属部门下指定角色names
	 */
	@Description("某结点执行人所属部门下指定角色name集")
	@Column(name = "rolenames",length = 255)
	private String roleNames;
	
	/**
	 * groupIds
	 */
	@Description("组ID集")
	@Column(name = "departmentids",length = 255)
	private String groupIds;
	
	/**
	 * groupNames
	 */
	@Description("组name集")
	@Column(name = "departmentnames",length = 255)
	private String groupNames;
	
	/**
	 * 待办提示
	 */
	@Description("待办提示")
	@Column(name = "waithandleprompt",length = 255)
	private String waitHandlePrompt;
	
	/**
	 * 是否机构跨域
	 */
	@Description("是否机构跨域")
	@Column(name = "isdeptcrossdomain")
	protected boolean isDeptCrossDomain;
	
	/**
	 * 所属流程任务用户设置
	 */
	@Description("同某流程任务用户设置")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "protasksetid")
	private ProTaskSet proTaskSet;
	
	/**
	 * 相关联的流程节点设置
	 */
	@Description("相关联的节点设置集")
	@OneToMany(mappedBy = "proTaskSet",fetch=FetchType.LAZY,cascade={CascadeType.REMOVE,CascadeType.REFRESH})
	private List<ProTaskSet> proTaskSetList;
	
	/**
	 * 前置处理器
	 */
	@Description("前置处理器")
	@Column(name = "beforehandle",length = 255)
	private String beforeHandle;
	
	/**
	 * 后置处理器
	 */
	@Description("后置处理器")
	@Column(name = "afterhandle",length = 255)
	private String afterHandle;

	/**
	 * @return taskKey
	 */
	public String getTaskKey() {
		return taskKey;
	}

	/**
	 * @param taskKey the taskKey to set
	 */
	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	/**
	 * @return taskName
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @param taskName the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return nodeType
	 */
	public NodeType getNodeType() {
		return nodeType;
	}

	/**
	 * @param nodeType the nodeType to set
	 */
	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * @return isMultiInst
	 */
	public boolean isMultiInst() {
		// A getter named isMultiInst makes the bean property multiInst, while the JSON key above
		// keeps the isMultiInst spelling.
		return isMultiInst;
	}

	/**
	 * @param isMultiInst the isMultiInst to set
	 */
	public void setMultiInst(boolean isMultiInst) {
		this.isMultiInst = isMultiInst;
	}

	/**
	 * @return taskUserType
	 */
	public TaskUserType getTaskUserType() {
		return taskUserType;
	}

	/**
	 * @param taskUserType the taskUserType to set
	 */
	public void setTaskUserType(TaskUserType taskUserType) {
		this.taskUserType = taskUserType;
	}

	/**
	 * @return proDefSet
	 */
	public ProDefSet getProDefSet() {
		return proDefSet;
	}

	/**
	 * @param proDefSet the proDefSet to set
	 */
	public void setProDefSet(ProDefSet proDefSet) {
		this.proDefSet = proDefSet;
	}

	/**
	 * @return userIds
	 */
	public String getUserIds() {
		return userIds;
	}

	/**
	 * @param userIds the userIds to set
	 */
	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	/**
	 * @return userNames
	 */
	public String getUserNames() {
		return userNames;
	}

	/**
	 * @param userNames the userNames to set
	 */
	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}
	
	/**
	 * @return groupIds
	 */
	public String getGroupIds() {
		return groupIds;
	}

	/**
	 * @param groupIds the groupIds to set
	 */
	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	/**
	 * @return groupNames
	 */
	public String getGroupNames() {
		return groupNames;
	}

	/**
	 * @param groupNames the groupNames to set
	 */
	public void setGroupNames(String groupNames) {
		this.groupNames = groupNames;
	}
	
	/**
	 * @return roleIds
	 */
	public String getRoleIds() {
		return roleIds;
	}

	/**
	 * @param roleIds the roleIds to set
	 */
	public void setRoleIds(String roleIds) {
		this.roleIds = roleIds;
	}

	/**
	 * @return roleNames
	 */
	public String getRoleNames() {
		return roleNames;
	}

	/**
	 * @param roleNames the roleNames to set
	 */
	public void setRoleNames(String roleNames) {
		this.roleNames = roleNames;
	}

	/**
	 * @return waitHandlePrompt
	 */
	public String getWaitHandlePrompt() {
		return waitHandlePrompt;
	}

	/**
	 * @param waitHandlePrompt the waitHandlePrompt to set
	 */
	public void setWaitHandlePrompt(String waitHandlePrompt) {
		this.waitHandlePrompt = waitHandlePrompt;
	}

	/**
	 * @return isDeptCrossDomain
	 */
	public boolean isDeptCrossDomain() {
		return isDeptCrossDomain;
	}

	/**
	 * @param isDeptCrossDomain the isDeptCrossDomain to set
	 */
	public void setDeptCrossDomain(boolean isDeptCrossDomain) {
		this.isDeptCrossDomain = isDeptCrossDomain;
	}

	/**
	 * @return proTaskSet
	 */
	public ProTaskSet getProTaskSet() {
		return proTaskSet;
	}

	/**
	 * @param proTaskSet the proTaskSet to set
	 */
	public void setProTaskSet(ProTaskSet proTaskSet) {
		// proTaskSet is the owning side of the link; setting it is what writes the protasksetid
		// column.
		this.proTaskSet = proTaskSet;
	}

	/**
	 * @return proTaskSetList
	 */
	public List<ProTaskSet> getProTaskSetList() {
		// Inverse side mapped by proTaskSet and fetched lazily; removing this setting cascades
		// removal to every setting in the list.
		return proTaskSetList;
	}

	/**
	 * @param proTaskSetList the proTaskSetList to set
	 */
	public void setProTaskSetList(List<ProTaskSet> proTaskSetList) {
		// Replacing the list does not change stored links, since the column lives on each child's
		// proTaskSet.
		this.proTaskSetList = proTaskSetList;
	}

	/**
	 * @return beforeHandle
	 */
	public String getBeforeHandle() {
		return beforeHandle;
	}

	/**
	 * @param beforeHandle the beforeHandle to set
	 */
	public void setBeforeHandle(String beforeHandle) {
		this.beforeHandle = beforeHandle;
	}

	/**
	 * @return afterHandle
	 */
	public String getAfterHandle() {
		return afterHandle;
	}

	/**
	 * @param afterHandle the afterHandle to set
	 */
	public void setAfterHandle(String afterHandle) {
		this.afterHandle = afterHandle;
	}

	/* (non Javadoc)
	 * @see bap.core.domain.RcsEntity#getRcsField()
	 */
	@Override
	public String getRcsField() {
		return "id";
	}

	/* (non Javadoc)
	 * @see bap.core.domain.RcsEntity#getRcsKey()
	 */
	@Override
	public Object getRcsKey() {
		// Key and value both resolve to the identifier named by getRcsField, the key through
		// getId() and the value through the field directly.
		return getId();
	}

	/* (non Javadoc)
	 * @see bap.core.domain.RcsEntity#getRcsValue()
	 */
	@Override
	public Object getRcsValue() {
		return id;
	}
	
}
