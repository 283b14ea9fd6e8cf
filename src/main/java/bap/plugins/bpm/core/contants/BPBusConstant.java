/*
 * Holds shared string keys for process business components: field names, process instance variable
 * names, keys for task name and user and group settings, assignee keys, and "1"/"0" flags for
 * whether a process is started and run.
 */
package bap.plugins.bpm.core.contants;

/**
 * 
 * @action	流程相关业务组件constant
 */
public class BPBusConstant {

	/** 主键 id **/
	public static final String id = "id";

	/** 编号 code **/
	public static final String code = "code";

	/** 描述 desc **/
	public static final String desc = "desc";

	/** ISTRAN **/
	public static final String isTran = "ISTRAN";

	/** proInstVarName **/
	public static final String proInstVarName = "proInstVarName";

	/** proInstVarValue **/
	public static final String proInstVarValue = "proInstVarValue";

	/** proInstVars **/
	public static final String proInstVars = "proInstVars";

	/** proInstVar **/
	public static final String proInstVar = "proInstVar";

	/**
	 * Unlike isTran above, whose value is "ISTRAN", these values match their field names letter
	 * for letter.
	 */
	public static final String taskName_busSet = "taskName_busSet";

	public static final String userIds_busSet = "userIds_busSet";

	public static final String groupIds_busSet = "groupIds_busSet";

	public static final String userAssignees = "userAssignees";

	public static final String userAssignee = "userAssignee";
	
	//启动并运行流程
	public static final String startBpmRun1 = "1";
	
	//不启动流程
	public static final String startBpmRun0 = "0";
}
