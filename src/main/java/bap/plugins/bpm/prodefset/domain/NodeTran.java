/*
 * Plain mutable holder for one node of a process definition. It keeps the definition id, node id,
 * name, type string and an assignee id, each behind its own getter and setter.
 */
package bap.plugins.bpm.prodefset.domain;

/**
 * 流程节点走向信息（前环节/后环节节点），由流程定义实时计算得出，不做持久化
 */
public class NodeTran {

	/**节点所属流程定义ID**/
	private String proDefId;
	/**节点ID（任务定义KEY）**/
	private String nodeId;
	/**节点名称**/
	private String nodeName;
	/**节点类型（userTask、exclusiveGateway、callActivity等，见NodeType的description）**/
	private String nodeType;
	/**节点办理人ID**/
	private String assigneeID;

	/**
	 * Leaves every field null; NodeTranUser fills the first four through the setters and never
	 * sets assigneeID.
	 */
	public NodeTran() {
	}

	public String getProDefId() {
		return proDefId;
	}

	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getAssigneeID() {
		return assigneeID;
	}

	public void setAssigneeID(String assigneeID) {
		this.assigneeID = assigneeID;
	}
}
