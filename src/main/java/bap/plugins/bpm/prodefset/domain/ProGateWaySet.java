/*
 * Persists how one gateway in a configured process routes: the task before it, the gateway key and
 * node type, and the transition mode, linked many-to-one to its ProDefSet. Its ProFlowCondSet rows
 * point back through their proGateWaySet field and load lazily, filtered only on deleted=0.
 * ProDefSet's lists also require isValid=1, so conditions that are invalid but not deleted still
 * appear here. Removing or refreshing a gateway cascades to its conditions; saving does not. The
 * string constants "1", "2" and "3" name the agree-or-not, select and flow-condition modes.
 */
package bap.plugins.bpm.prodefset.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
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

import org.hibernate.annotations.Where;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程定义配置信息-网关跳转模式设置
 */
@Entity
@Description("网关跳转模式设置")
@Table(name = "bpm_set_gateway")
public class ProGateWaySet extends AuditEntity implements RcsEntity, JSONString {

	/**网关跳转策略：是否同意**/
	public static final String GATEWAYTRANMODE_AGREEORNO = "1";
	/**网关跳转策略：选择跳转**/
	public static final String GATEWAYTRANMODE_SELECTTRAN = "2";
	/**网关跳转策略：流条件**/
	public static final String GATEWAYTRANMODE_FLOWCOND = "3";

	/**网关之前的任务KEY**/
	@Description("网关之前的任务KEY")
	@Column(name = "beforetaskkey", length = 255)
	private String beforeTaskKey;
	/**网关之前的任务名称**/
	@Description("网关之前的任务名称")
	@Column(name = "beforetaskname", length = 255)
	private String beforeTaskName;
	/**网关KEY**/
	@Description("网关KEY")
	@Column(name = "gatewaykey", length = 255)
	private String gateWayKey;
	/**网关类型**/
	@Description("网关类型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "nodetype")
	private NodeType nodeType;

	/**网关跳转模型**/
	@Description("网关跳转模型")
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "gatewaytranmode")
	private GateWayTranMode gateWayTranMode;

	/**所属流程定义设置**/
	@Description("所属流程定义设置")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "prodefsetid")
	private ProDefSet proDefSet;

	/**网关跳转的条件设置集合**/
	@Description("网关跳转的条件设置集合")
	@OneToMany(mappedBy = "proGateWaySet", fetch = FetchType.LAZY, cascade = {
			CascadeType.REMOVE, CascadeType.REFRESH })
	@Where(clause = "deleted=0")
	private List<ProFlowCondSet> proFlowCondSetList;
	
	public String getBeforeTaskKey() {
		return beforeTaskKey;
	}

	public void setBeforeTaskKey(String beforeTaskKey) {
		this.beforeTaskKey = beforeTaskKey;
	}

	public String getBeforeTaskName() {
		return beforeTaskName;
	}

	public void setBeforeTaskName(String beforeTaskName) {
		this.beforeTaskName = beforeTaskName;
	}

	public String getGateWayKey() {
		return gateWayKey;
	}

	public void setGateWayKey(String gateWayKey) {
		this.gateWayKey = gateWayKey;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * Stored as a GateWayTranMode ordinal. The GATEWAYTRANMODE string codes are separate values,
	 * and this entity does not convert between them.
	 */
	public GateWayTranMode getGateWayTranMode() {
		return gateWayTranMode;
	}

	public void setGateWayTranMode(GateWayTranMode gateWayTranMode) {
		this.gateWayTranMode = gateWayTranMode;
	}

	public ProDefSet getProDefSet() {
		return proDefSet;
	}

	/**
	 * This side owns the prodefsetid column. The parent's proGateWaySetList is not updated in
	 * memory by this setter.
	 */
	public void setProDefSet(ProDefSet proDefSet) {
		this.proDefSet = proDefSet;
	}

	/**
	 * A lazy list, so reading it may need an open persistence session. New conditions are not
	 * saved through it, because the cascade covers only REMOVE and REFRESH.
	 */
	public List<ProFlowCondSet> getProFlowCondSetList() {
		return proFlowCondSetList;
	}

	public void setProFlowCondSetList(List<ProFlowCondSet> proFlowCondSetList) {
		this.proFlowCondSetList = proFlowCondSetList;
	}
	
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
	 * Serializes its own columns, the parent proDefSet through its toJSONString, and the inherited
	 * audit fields. The condition list is left out, which keeps ProFlowCondSet's output, embedding
	 * this gateway, from recursing.
	 */
	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("beforeTaskKey", beforeTaskKey);
			jsonObject.put("beforeTaskName", beforeTaskName);
			jsonObject.put("gateWayKey", gateWayKey);
			jsonObject.put("nodeType", nodeType);
			jsonObject.put("gateWayTranMode", gateWayTranMode);
			jsonObject.put("proDefSet", proDefSet);
			jsonObject.put("deleted", deleted);
			jsonObject.put("isValid", RESTUtil.newObject()
					.put("value", isValid)
					.put("description", isValid ? "有效" : "无效"));
			jsonObject.put("chuangJR", chuangJR);
			jsonObject.put("chuangJShJ", chuangJShJ);
			jsonObject.put("xiuGR", xiuGR);
			jsonObject.put("xiuGShJ", xiuGShJ);
		} catch (JSONException e) {
			// Logged and swallowed as in the other entities; the partly filled object is still
			// returned.
			LoggerBox.EXCEPTION_LOGGER.record("流程定义转JSON发生异常。", e);
		}
		return jsonObject.toString();
	}
}
