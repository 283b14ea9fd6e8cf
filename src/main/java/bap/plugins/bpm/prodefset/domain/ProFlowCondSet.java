/*
 * Persists one outgoing flow of a gateway: the flow key, the agree/disagree code or condition text
 * attached to it, and where it leads (target process definition ID, node type, node key and name,
 * task key and name). Each row belongs to a ProGateWaySet through the progatewaysetid foreign key,
 * and that gateway loads its non-deleted rows as a lazy list. The static constants give the string
 * codes "1" and "0" for agree and disagree and their display names, which getAgreeOrNoMap joins
 * into one shared lookup map.
 */
package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.util.rest.RESTUtil;

import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程定义配置信息-网关跳转条件设置
 */
@Entity
@Description("网关跳转的条件设置")
@Table(name = "bpm_set_flowcond")
public class ProFlowCondSet extends AuditEntity implements RcsEntity, JSONString {

	/**是否同意类型-同意**/
	public static final String AGREEORNO_AGREE = "1";
	/**是否同意类型-不同意**/
	public static final String AGREEORNO_NOAGREE = "0";
	
	/**网关的流条件默认设置空值**/
	public static final String FLOWCOND_NULL = "";

	/**是否同意对应名称-同意**/
	public static final String AGREEORNO_AGREENNAME = "同意";
	/**是否同意对应名称-不同意**/
	public static final String AGREEORNO_NOAGREENNAME = "不同意";

	/**全局通用网关跳转-是否同意策略**/
	public static final HashMap<String, String> AGREEORNO_MAP = new HashMap<String, String>();
		
	/**
	 * Fills the shared static map and returns that same instance, not a copy. The map starts empty
	 * and holds nothing until the first call. Each call puts the same two keys again, so repeated
	 * calls leave two entries: "1" maps to 同意 and "0" to 不同意. Any change a caller makes to the
	 * returned map is seen by every later caller.
	 */
	public static HashMap<String, String> getAgreeOrNoMap(){
		AGREEORNO_MAP.put(AGREEORNO_AGREE,AGREEORNO_AGREENNAME);
		AGREEORNO_MAP.put(AGREEORNO_NOAGREE,AGREEORNO_NOAGREENNAME);
		
		return AGREEORNO_MAP;
	}
	
	/**所属网关跳转模式设置**/
	@Description("所属网关跳转模式设置")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "progatewaysetid")
	private ProGateWaySet proGateWaySet;

	/**网关发出的线KEY**/
	@Description("网关发出的线KEY")
	@Column(name = "flowkey", length = 255)
	private String flowKey;

	/**网关发出的线上的是否同意**/
	@Description("网关发出的线上的是否同意")
	@Column(name = "agreeorno", length = 255)
	private String agreeOrNo;

	/**网关发出的线上的条件**/
	@Description("网关发出的线上的条件")
	@Column(name = "flowcond", length = 255)
	private String flowCond;

	/**网关之后的节点所属流程定义ID**/
	@Description("网关之后的节点所属流程定义ID")
	@Column(name = "afterprodefid", length = 255)
	private String afterProDefId;

	/**网关之后的任务节点类型**/
	@Description("网关之后的任务节点类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "afternodetype")
	private NodeType afterNodeType;

	/**网关之后的节点KEY**/
	@Description("网关之后的节点KEY")
	@Column(name = "afternodekey", length = 255)
	private String afterNodeKey;

	/**网关之后的节点名称**/
	@Description("网关之后的节点名称")
	@Column(name = "afternodename", length = 255)
	private String afterNodeName;

	/**网关之后的任务KEY**/
	@Description("网关之后的任务KEY")
	@Column(name = "aftertaskkey", length = 255)
	private String afterTaskKey;

	/**网关之后的任务名称**/
	@Description("网关之后的任务名称")
	@Column(name = "aftertaskname", length = 255)
	private String afterTaskName;

	public ProGateWaySet getProGateWaySet() {
		return proGateWaySet;
	}

	/**
	 * This side owns the foreign key, so setting the gateway here is what attaches the row to it.
	 * The gateway's own condition list is not updated in memory.
	 */
	public void setProGateWaySet(ProGateWaySet proGateWaySet) {
		this.proGateWaySet = proGateWaySet;
	}
	
	public String getFlowKey() {
		return flowKey;
	}
	
	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}
	
	/**
	 * Holds one of the AGREEORNO string codes. The entity does not check which value is stored.
	 */
	public String getAgreeOrNo() {
		return agreeOrNo;
	}

	public void setAgreeOrNo(String agreeOrNo) {
		this.agreeOrNo = agreeOrNo;
	}

	public String getFlowCond() {
		return flowCond;
	}

	public void setFlowCond(String flowCond) {
		this.flowCond = flowCond;
	}

	public String getAfterProDefId() {
		return afterProDefId;
	}

	public void setAfterProDefId(String afterProDefId) {
		this.afterProDefId = afterProDefId;
	}

	/**
	 * Stored by NodeType ordinal, so the order of the enum's constants must stay fixed for
	 * existing rows to keep their meaning.
	 */
	public NodeType getAfterNodeType() {
		return afterNodeType;
	}

	public void setAfterNodeType(NodeType afterNodeType) {
		this.afterNodeType = afterNodeType;
	}

	public String getAfterNodeKey() {
		return afterNodeKey;
	}

	public void setAfterNodeKey(String afterNodeKey) {
		this.afterNodeKey = afterNodeKey;
	}

	public String getAfterNodeName() {
		return afterNodeName;
	}

	public void setAfterNodeName(String afterNodeName) {
		this.afterNodeName = afterNodeName;
	}

	public String getAfterTaskKey() {
		return afterTaskKey;
	}

	public void setAfterTaskKey(String afterTaskKey) {
		this.afterTaskKey = afterTaskKey;
	}

	public String getAfterTaskName() {
		return afterTaskName;
	}

	public void setAfterTaskName(String afterTaskName) {
		this.afterTaskName = afterTaskName;
	}

	/**
	 * Same RCS contract as the other settings entities: the field name is "id", and the key and
	 * value are both the entity id.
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
	 * Writes its own columns and the inherited audit fields. proGateWaySet is written through its
	 * toJSONString, which includes its proDefSet but not its condition list. The nesting therefore
	 * runs condition, then gateway, then definition set, and never loops back to this entity.
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("proGateWaySet", proGateWaySet);
			jsonObject.put("flowKey", flowKey);
			jsonObject.put("agreeOrNo", agreeOrNo);
			jsonObject.put("flowCond", flowCond);
			jsonObject.put("afterProDefId", afterProDefId);
			jsonObject.put("afterNodeType", afterNodeType);
			jsonObject.put("afterNodeKey", afterNodeKey);
			jsonObject.put("afterNodeName", afterNodeName);
			jsonObject.put("afterTaskKey", afterTaskKey);
			jsonObject.put("afterTaskName", afterTaskName);
			jsonObject.put("deleted", deleted);
			// Same nested value-and-label form as the parent entities: true is labelled 有效 and
			// false 无效.
			jsonObject.put("isValid", RESTUtil.newObject()
					.put("value", isValid)
					.put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);

		} catch (JSONException e) {
			// Logged under the same process-definition message as the other entities. Whatever was
			// put before the failure is still returned.
			LoggerBox.EXCEPTION_LOGGER.record("流程定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
