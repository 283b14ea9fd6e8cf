package bap.plugins.bpm.prodefset.domain;

/**
 * 流程节点走向及该节点的人员设置信息，由流程定义实时计算得出，不做持久化
 */
public class NodeTranUser extends NodeTran {

	/**节点的任务人员设置（结束节点等非任务节点为空）**/
	private ProTaskSet proTaskSet;

	/**
	 * @param proDefId
	 *            节点所属流程定义ID
	 * @param nodeId
	 *            节点ID
	 * @param nodeName
	 *            节点名称
	 * @param nodeType
	 *            节点类型
	 * @param proTaskSet
	 *            节点的任务人员设置
	 */
	public NodeTranUser(String proDefId, String nodeId, String nodeName, String nodeType, ProTaskSet proTaskSet) {
		setProDefId(proDefId);
		setNodeId(nodeId);
		setNodeName(nodeName);
		setNodeType(nodeType);
		this.proTaskSet = proTaskSet;
	}

	public ProTaskSet getProTaskSet() {
		return proTaskSet;
	}
}
