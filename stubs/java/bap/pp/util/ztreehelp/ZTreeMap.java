package bap.pp.util.ztreehelp;

/** Platform stand-in: an object that can be shown as a node of a zTree (departments, roles, staff). */
public interface ZTreeMap {

	/** The node's id. */
	String getId();

	/** The node's label. */
	String getName();

	/** The id of the parent node. */
	String getNodePid();

	/** The kind of object the node shows ("department", "role", "staff"). */
	String getNodeType();

	/** Whether the node can be expanded; null leaves it to the nodes below it. */
	Boolean getIsParent();

	/** Whether the node is shown expanded; null leaves it to the tree. */
	Boolean getOpen();

	/** The node's icon, relative to the context path; null for the tree's own icon. */
	String getIcon();
}
