/*
 * Builds native SQL text over the process engine's ACT_ tables, plus SYS_STAFF, SYS_DEPARTMENT and
 * BPM_RUN_INST, for lists of process instances, tasks, models and definitions; it never runs the
 * SQL. Most families pair a list method with a size method that shares the same FROM clause and
 * predicates. The size method returns COUNT(DISTINCT id) without ordering, so edits must be
 * mirrored in both or totals drift from page contents. A searchCondition beginning with "[" goes
 * to CTProcesser, any other to BpmUtil, together with the fixed join predicates. The driver class
 * from dataBaseInfo then picks dialect tweaks: TOP 100 PERCENT for SQL Server, to_date rewriting
 * for Oracle, and cast and str stripping elsewhere in some methods.
 */
package bap.plugins.bpm.core.service.query;

import bap.core.config.util.persistence.DataBaseInfo;
import bap.core.ct.CTProcesser;
import bap.core.service.BaseService;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.util.workflow.BpmUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 不依赖ACT 的PO ，只依赖表名字段的 NATIVE QUERY
 */
@Service
public class BPMNativeQuerySql extends BaseService{

	/**
	 * Only getDBDriver() is read from this bean. Every dialect branch compares it with a full JDBC
	 * driver class name by exact string equality, so any other class name falls into the generic
	 * branch of each method.
	 */
	@Autowired
	private DataBaseInfo dataBaseInfo;
	
	// ----------------------All ProInsts--------------------
	/**
	 * 获取正在运行中的流程列表SQL
	 */
	@Transactional
	public String getProInst_SQLSearch_UNFinishList(String searchCondition, String orderCondition) {
		// The text starts after the SELECT keyword so the dialect prefix can be added below. The
		// comma-separated FROM items have no ON clause between them; the predicate string passed
		// as the second argument is their only link, so dropping a term multiplies rows instead of
		// filtering them. ACT_RU_EXECUTION meets ACT_RU_TASK by EXECUTION_ID_ equality, so only
		// executions holding a task appear. The variable LEFT JOIN can add a row per matching
		// variable, which is why DISTINCT is used. A null searchCondition fails at startsWith with
		// a NullPointerException.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("DISTINCT ACT_RU_EXECUTION.* FROM (ACT_RU_EXECUTION LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("')), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\ton ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ ")
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ ")
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		// SQL Server rejects ORDER BY inside a derived table, subquery or view unless TOP is
		// present. TOP 100 PERCENT keeps the ordered text valid if a caller nests it, and it still
		// returns every row.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_UNFinish = "SELECT TOP 100 PERCENT " + SQLSearch_UNFinish;
		}else{
			// Other databases get a plain SELECT; the builder above began at DISTINCT, so this
			// prefix is what turns the text into a complete statement.
			SQLSearch_UNFinish = "SELECT " + SQLSearch_UNFinish;
		}
		return SQLSearch_UNFinish;
	}

	/**
	 * 获取正在运行中的流程的SQL大小
	 */
	@Transactional
	public String getProInst_SQLSearch_UNFinishSize(String searchCondition) {
		// Uses the same FROM list and join predicates as getProInst_SQLSearch_UNFinishList and
		// counts distinct ACT_RU_EXECUTION.ID_, so the total matches the distinct executions the
		// list returns. No order string is built because ordering cannot change a count. The text
		// already begins with SELECT and needs no TOP prefix for an aggregate.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_RU_EXECUTION.ID_) FROM (ACT_RU_EXECUTION LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\ton ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ "))
			.toString();
		return SQLSearch_UNFinish;
	}

	// ----------------------Attended ProInsts--------------------
	/**
	 * 获取正在运行中的任务流程请求的SQL 带参与节点
	 */
	@Transactional
	public String getProInst_SQLSearch_UNFinishListByUserId(String userId, String searchCondition, String orderCondition) {
		// Uses the same tables as the unfiltered running list and adds a user clause to the fixed
		// predicates. A row qualifies when ACT_RU_IDENTITYLINK links the user directly to the
		// current task, when one of the user's ACT_ID_MEMBERSHIP groups is linked to that task, or
		// when the user is its assignee or owner. The four OR terms share one parenthesis, so they
		// are ANDed as a unit with the joins, and userId is inserted in four places. Example: a
		// task assigned to someone else but offered to the user's group still matches through the
		// second EXISTS.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("DISTINCT ACT_RU_EXECUTION.* FROM (ACT_RU_EXECUTION LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\ton ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ( EXISTS(select LINK.USER_ID_ from ACT_RU_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.TASK_ID_ = ACT_RU_TASK.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ( EXISTS(select LINK.USER_ID_ from ACT_RU_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.TASK_ID_ = ACT_RU_TASK.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		// Applies the same dialect prefix as the unfiltered list: TOP 100 PERCENT on SQL Server, a
		// plain SELECT everywhere else.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_UNFinish = "SELECT TOP 100 PERCENT " + SQLSearch_UNFinish;
		}else{
			SQLSearch_UNFinish = "SELECT " + SQLSearch_UNFinish;
		}
		return SQLSearch_UNFinish;
	}
	
	/**
	 * 获取正在运行中的任务请求列表SQL大小 带参与节点
	 */
	@Transactional
	public String getProInst_SQLSearch_UNFinishSizeByUserId(String userId, String searchCondition) {
		// Count twin of getProInst_SQLSearch_UNFinishListByUserId, with an identical FROM list and
		// user clause. It counts distinct execution IDs, so an execution reachable both through a
		// candidate link and through assignment is counted once.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_RU_EXECUTION.ID_) FROM (ACT_RU_EXECUTION LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\ton ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ( EXISTS(select LINK.USER_ID_ from ACT_RU_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.TASK_ID_ = ACT_RU_TASK.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_EXECUTION.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ( EXISTS(select LINK.USER_ID_ from ACT_RU_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.TASK_ID_ = ACT_RU_TASK.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
			.toString();
		return SQLSearch_UNFinish;
	}
	
	/**
	 * 获取已参与的未结束流程请求SQL
	 */
	@Transactional
	public String getProInst_SQLSearch_AttendedUNFinishList(String searchCondition, String orderCondition) {
		// Lists unfinished instances (END_TIME_ IS NULL) that have a running task. Each
		// ACT_HI_PROCINST alias carries its own outer join, and predicates equating its ID_ with
		// ACT_HI_PROCINST.ID_ pin all aliases to one instance. Requiring PROC_INST_ID_ to equal
		// both ACT_RU_EXECUTION.ID_ and ACT_RU_EXECUTION.PROC_INST_ID_ selects the one execution
		// whose ID_ equals its own instance id. The RIGHT JOIN starts from ACT_RU_TASK, and the
		// ID_ match then discards tasks with no history row. This text already includes SELECT and
		// receives no dialect prefix.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_RU_EXECUTION, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK RIGHT JOIN ACT_RU_TASK   ")
			.append("\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_), ")
			.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ ")
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ ")
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			return SQLSearch_UNFinish;
		}
		return SQLSearch_UNFinish;
	}

	/**
	 * 获取已参与的未结束流程请求SQL大小
	 */
	@Transactional
	public String getProInst_SQLSearch_AttendedUNFinishSize(String searchCondition) {
		// Counts distinct ACT_HI_PROCINST.ID_ over the attended joins. The fixed predicates here
		// add ACT_RU_TASK.ID_ = RU_TASK_USER.ID_, tying the assignee-user alias to the task row
		// from the RIGHT JOIN. An instance with several running tasks still counts once.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_RU_EXECUTION, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK RIGHT JOIN ACT_RU_TASK   ")
			.append("\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_), ")
			.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ "))
			.toString();
		return SQLSearch_UNFinish;
	}
	
	/**
	 * 获取已参与自己审核，但并未审核完成的任务列表SQL
	 */
	@Transactional
	public String getProInst_SQLSearch_AttendedUNFinishListByUserId(String userId, String searchCondition, String orderCondition) {
		// Builds an inner query of unfinished instances whose instance-level execution has
		// SUSPENSION_STATE_ '1' and that the user appears in through ACT_HI_IDENTITYLINK. The
		// starter must resolve to a SYS_STAFF row with a SYS_DEPARTMENT, because these are inner
		// comma joins. HI_PROCINST_VAR outer-joins the variable named by
		// ProRun.BUSENTITYFIELDVALUECODE, so instances without it remain. The text opens a derived
		// table with "FROM(" that is closed and aliased A only by the next statement, so the two
		// must stay together.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT DISTINCT A.* FROM(SELECT DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_RU_EXECUTION, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK RIGHT JOIN ACT_RU_TASK   ")
			.append("\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_), ")
			.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString()))
			.toString();
		// Closes derived table A and inner-joins the ACT_HI_TASKINST rows of the same instance
		// that the user completed (END_TIME_ set and ASSIGNEE_ equal to userId). An instance
		// therefore appears only if the user has finished at least one of its tasks. Three such
		// tasks would give three joined rows, and the outer DISTINCT A.* folds them back to one.
		SQLSearch_UNFinish += ")A  INNER JOIN ACT_HI_TASKINST ON A.PROC_INST_ID_=ACT_HI_TASKINST.PROC_INST_ID_  AND ACT_HI_TASKINST.END_TIME_  IS NOT NULL  AND ACT_HI_TASKINST.ASSIGNEE_='"+ userId +"'";
		// Ordering is fixed here on the outer query by A.START_TIME_ newest first. It sits outside
		// the derived table, so no TOP prefix is needed for SQL Server.
		SQLSearch_UNFinish += " ORDER BY\tA.START_TIME_ DESC";
				
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			return SQLSearch_UNFinish;
		}
		return SQLSearch_UNFinish;
	}
	
	/**
	 * 获取已参与自己审核，但并未审核完成的任务列表SQL大小
	 */
	@Transactional
	public String getProInst_SQLSearch_AttendedUNFinishSizeByUserId(String userId, String searchCondition) {
		// Count twin of the previous method, with the same inner query closed the same way below.
		// It counts distinct A.ID_, so an instance with several tasks completed by the user counts
		// once.
		String SQLSearch_UNFinish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT A.ID_) FROM(SELECT DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_RU_EXECUTION, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK RIGHT JOIN ACT_RU_TASK   ")
			.append("\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_), ")
			.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ AND ACT_HI_PROCINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString()))
			.toString();
		// This closing text must match the join in
		// getProInst_SQLSearch_AttendedUNFinishListByUserId exactly, otherwise the count and the
		// list filter different rows.
		SQLSearch_UNFinish = SQLSearch_UNFinish
				+ ")A  INNER JOIN ACT_HI_TASKINST ON A.PROC_INST_ID_=ACT_HI_TASKINST.PROC_INST_ID_  AND ACT_HI_TASKINST.END_TIME_  IS NOT NULL  AND ACT_HI_TASKINST.ASSIGNEE_='"
				+ userId + "'";
		return SQLSearch_UNFinish;
	}

	
	// ----------------------Finish ProInsts--------------------
	/**
	 * Finish Process
	 * @param searchCondition
	 * @param orderCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishList(String searchCondition, String orderCondition) {
		// Lists finished instances: the fixed predicates require ACT_HI_PROCINST.END_TIME_ IS NOT
		// NULL and a starter with SYS_STAFF and SYS_DEPARTMENT rows. HITASK holds one row per
		// instance and assignee, so an instance handled by three assignees joins three HITASK
		// rows, each outer-joined to ACT_ID_USER as HITASKUSER. DISTINCT ACT_HI_PROCINST.* reduces
		// them to one output row while filters can still test any of those assignees. The
		// HITASKUSER join sits after the closing parenthesis but before the comma, so it belongs
		// to the same FROM item.
		String SQLSearch_Finish = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			// 按流程实例和执行人分组取最大任务ID，用于查询流程最后一个任务的执行人
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		// The dialect prefix is added only after the order string is already in place, so TOP sits
		// in front of the whole ordered select.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = "SELECT TOP 100 PERCENT " + SQLSearch_Finish;
		}else{
			SQLSearch_Finish = "SELECT " + SQLSearch_Finish;
		}
		return SQLSearch_Finish;
	}

	/**
	 * Finish Process
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishSize(String searchCondition) {
		// Counts distinct ACT_HI_PROCINST.ID_ over the finished-instance joins, so the several
		// HITASK rows an instance can have do not inflate the total.
		String SQLSearch_Finish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID "))
			.toString();
		return SQLSearch_Finish;
	}

	/**
	 * Finish Process by UserId
	 * @param userId
	 * @param searchCondition
	 * @param orderCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishListByUserId(String userId, String searchCondition, String orderCondition) {
		// Lists finished instances the user took part in. It uses the same joins as
		// getProInst_SQLSearch_FinishList plus an EXISTS over ACT_HI_IDENTITYLINK rows linking
		// userId to the instance. Group membership is not consulted in this family; only a direct
		// history link to the user counts.
		String SQLSearch_Finish = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = "SELECT TOP 100 PERCENT " + SQLSearch_Finish;
		}else{
			SQLSearch_Finish = "SELECT " + SQLSearch_Finish;
		}
		// On drivers other than Oracle, the fragments "cast(" and "as string)" are deleted and
		// "str(" becomes a bare parenthesis. An expression written as cast(X as string) in the
		// generated filter is thus reduced to X, and str(X) to (X). String.replace affects every
		// occurrence anywhere in the text.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = SQLSearch_Finish.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		// For Oracle, date values given for ACT_HI_PROCINST.START_TIME_ or END_TIME_ in the
		// condition become to_date calls; formatOracleDateCompare holds the length rules. That
		// step needs searchCondition to be JSON array text.
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = formatOracleDateCompare(SQLSearch_Finish, searchCondition);
		}
		// Applies the str( rewrite for every driver, Oracle included. On other drivers the earlier
		// pass has already removed every occurrence, so this changes nothing there.
		SQLSearch_Finish = SQLSearch_Finish.replace("str(", "(");
		return SQLSearch_Finish;
	}
		
	/**
	 * Variant of getProInst_SQLSearch_FinishListByUserId that also outer-joins a business table
	 * named by tableName on ACT_HI_PROCINST.BUSINESS_KEY_ = tableName.tableIdName and selects its
	 * columns beside the instance columns. Both names are inserted into the SQL verbatim, so they
	 * must be valid identifiers for the target database. An instance without a business row keeps
	 * null business columns. Unlike the non-table variant, no cast, str or Oracle date
	 * post-processing is applied.
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishListByUserId_Table(String userId, String searchCondition, String orderCondition, String tableName, String tableIdName) {
		// HI_PROCINST_USERTABLE is one more ACT_HI_PROCINST alias, pinned to the main row by an
		// ID_ predicate. If two business rows share one key value, the instance is listed once per
		// business row, because DISTINCT now also covers the business columns.
		String SQLSearch_Finish = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.*, ").append(tableName).append(".*")
			.append("FROM ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   ")
			.append("\t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USERTABLE LEFT JOIN ").append(tableName)
			.append("\t\tON HI_PROCINST_USERTABLE.BUSINESS_KEY_ = ").append(tableName).append(".").append(tableIdName).append("), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = "SELECT TOP 100 PERCENT " + SQLSearch_Finish;
		}else{
			SQLSearch_Finish = "SELECT " + SQLSearch_Finish;
		}
		return SQLSearch_Finish;
	}


	/**
	 * Finish Process by UserId
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishSizeByUserId(String userId, String searchCondition) {
		// Count twin of getProInst_SQLSearch_FinishListByUserId, with the same direct-link EXISTS.
		// Post-processing runs in the same order: non-Oracle stripping, then Oracle date
		// rewriting, then the final str( replacement.
		String SQLSearch_Finish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString()))
			.toString();
		// Strips cast and str wrappers for non-Oracle drivers exactly as the list method does, so
		// count and list see the same filter text.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Finish = SQLSearch_Finish.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			// The Oracle date rewrite must match the list's rewrite, otherwise the count would
			// compare dates differently from the page it totals.
			SQLSearch_Finish = formatOracleDateCompare(SQLSearch_Finish, searchCondition);
		}
		SQLSearch_Finish = SQLSearch_Finish.replace("str(", "(");
		return SQLSearch_Finish;
	}
	
	/**
	 * Count twin of the business-table finished list. The business table is joined so filters can
	 * use its columns, but only distinct instance IDs are counted, so several business rows under
	 * one key still count once.
	 */
	@Transactional
	public String getProInst_SQLSearch_FinishSizeByUserId_Table(String userId, String searchCondition, String tableName, String tableIdName) {
		String SQLSearch_Finish = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\ton HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USERTABLE LEFT JOIN ").append(tableName)
			.append("\t\tON HI_PROCINST_USERTABLE.BUSINESS_KEY_ = ").append(tableName).append(".").append(tableIdName).append("), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN (SELECT PROC_INST_ID_,ASSIGNEE_,MAX(ID_) from ACT_HI_TASKINST GROUP BY PROC_INST_ID_,ASSIGNEE_ ) HITASK ")
			.append("\t\ton HI_PROCINST_TASK.PROC_INST_ID_ = HITASK.PROC_INST_ID_) LEFT JOIN ACT_ID_USER HITASKUSER ON HITASK.ASSIGNEE_=HITASKUSER.ID_, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' and LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)").append(")").toString()))
			.toString();
		
		return SQLSearch_Finish;
	}


	// ----------------------Involved ProInsts--------------------
	/**
	 * Involved Process
	 * @param searchCondition
	 * @param orderCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedList(String searchCondition, String orderCondition) {
		// Lists involved instances without a user filter: instances still running (END_TIME_ IS
		// NULL), with the instance-level execution and the running tasks attached through LEFT
		// JOINs. Missing execution or task rows therefore do not remove an instance. Each running
		// task also left-joins ACT_ID_USER as TASK_USER, which exposes assignee columns to
		// filters. An instance with several running tasks yields several joined rows, which
		// DISTINCT collapses.
		String SQLSearch_Involved = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		// Applies the same dialect prefix as the other list builders once the ORDER BY is already
		// appended.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Involved = "SELECT TOP 100 PERCENT " + SQLSearch_Involved;
		}else{
			SQLSearch_Involved = "SELECT " + SQLSearch_Involved;
		}
		return SQLSearch_Involved;
	}

	/**
	 * Involved Process
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedSize(String searchCondition) {
		// Counts distinct instance IDs over the same involved joins, so an instance with several
		// running tasks is counted once.
		String SQLSearch_Involved = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID "))
			.toString();
		return SQLSearch_Involved;
	}

	/**
	 * Involved Process
	 * @param userId
	 * @param searchCondition
	 * @param orderCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedListByUserId(String userId, String searchCondition, String orderCondition) {
		// Lists involved instances for one user. There is no END_TIME_ predicate, so running and
		// finished instances both qualify. A row matches through a history identity link between
		// user and instance, a history group link on the current running task for one of the
		// user's groups, or the user being that task's assignee or owner. For a finished instance
		// the ACT_RU_TASK columns are null after the LEFT JOIN, so only the first EXISTS can match
		// it.
		String SQLSearch_Involved = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Involved = "SELECT TOP 100 PERCENT " + SQLSearch_Involved;
		}else{
			SQLSearch_Involved = "SELECT " + SQLSearch_Involved;
		}
		return SQLSearch_Involved;
	}
	
	/**
	 * Adds a business table to the user's involved list the same way the finished variant does. It
	 * uses a LEFT JOIN on BUSINESS_KEY_ = tableName.tableIdName through alias
	 * HI_PROCINST_USERTABLE, selects tableName.* and inserts both names verbatim.
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedListByUserId_Table(String userId, String searchCondition, String orderCondition, String tableName, String tableIdName) {
		// The select list starts at DISTINCT without SELECT because the dialect prefix is added
		// below. DISTINCT spans the business columns too, so several business rows for one key
		// remain separate rows.
		String SQLSearch_Involved = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.*, ").append(tableName).append(".*")
			.append("FROM ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   ")
			.append("\t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USERTABLE LEFT JOIN ").append(tableName)
			.append("\t\tON HI_PROCINST_USERTABLE.BUSINESS_KEY_ = ").append(tableName).append(".").append(tableIdName).append("), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
			.toString();
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Involved = "SELECT TOP 100 PERCENT " + SQLSearch_Involved;
		}else{
			SQLSearch_Involved = "SELECT " + SQLSearch_Involved;
		}
		return SQLSearch_Involved;
	}

	/**
	 * Involved Process
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedSizeByUserId(String userId, String searchCondition) {
		// Count twin of getProInst_SQLSearch_InvolvedListByUserId, with the same three-way user
		// clause. No cast, str or Oracle date handling is applied to the result.
		String SQLSearch_Involved = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
			.toString();
		return SQLSearch_Involved;
	}

	/**
	 * Business-table count for involved instances. It counts distinct instance IDs, so extra
	 * business rows under one key do not raise the total.
	 */
	@Transactional
	public String getProInst_SQLSearch_InvolvedSizeByUserId_Table(String userId, String searchCondition, String tableName, String tableIdName) {
		String SQLSearch_Involved = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USERTABLE LEFT JOIN ").append(tableName)
			.append("\t\tON HI_PROCINST_USERTABLE.BUSINESS_KEY_ = ").append(tableName).append(".").append(tableIdName).append("), ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USERTABLE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(SELECT LINK.USER_ID_ from ACT_HI_IDENTITYLINK LINK WHERE USER_ID_ = '")
							.append(userId).append("' AND LINK.PROC_INST_ID_ = ACT_HI_PROCINST.ID_)")
							.append(" OR EXISTS(select GROUP_ID_ FROM ACT_HI_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
			.toString();
		return SQLSearch_Involved;
	}

	
	//--------------------Start/Apply ProInsts--------------------
	/**
	 * StartOrApply Process by UserId
	 * @param userId
	 * @param searchCondition
	 * @param orderCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_StartedListByUserId(String userId, String searchCondition, String orderCondition) {
		// Lists instances started by the user. The only user test is
		// ACT_HI_PROCINST.START_USER_ID_ equal to userId, with no identity links and no staff or
		// department join, so a starter missing from SYS_STAFF still sees their instances. Running
		// and finished instances both qualify unless the filter restricts state, which the
		// replacements below turn into END_TIME_ tests.
		String SQLSearch_Started = new StringBuilder()
			.append("DISTINCT ACT_HI_PROCINST.* FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ =  '"
							+ userId + "'")
						+ CTProcesser.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ =  '"
							+ userId + "'")
						+ BpmUtil.rewriteOrderStr(orderCondition, " ACT_HI_PROCINST.START_TIME_ DESC "))
			.toString();
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Started = "SELECT TOP 100 PERCENT " + SQLSearch_Started ;
		}else{
			SQLSearch_Started = "SELECT " + SQLSearch_Started;
		}
		// Applies the same non-Oracle stripping of cast( and as string) and the same str( rewrite
		// as the finished-by-user list.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Started = SQLSearch_Started.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			// The Oracle date rewrite uses the same JSON condition that built the where clause, so
			// quoted date values match the filter text exactly.
			SQLSearch_Started = formatOracleDateCompare(SQLSearch_Started, searchCondition);
		}
		// This str( pass must run before the state replacements below, because they look for the
		// already-rewritten form.
		SQLSearch_Started = SQLSearch_Started.replace("str(", "(");
		// A state filter written as str(state) ='1' has become (state) ='1' by this point and is
		// matched here. '1' maps to a finished instance (END_TIME_ set) and '0' to a running one.
		// The spacing must match exactly, so (state) = '1', with a space after the equals sign, is
		// left unchanged.
		SQLSearch_Started = SQLSearch_Started.replace("(state) ='1'", "ACT_HI_PROCINST.END_TIME_ IS NOT NULL")
				.replace("(state) ='0'", "ACT_HI_PROCINST.END_TIME_ IS NULL");
		return SQLSearch_Started;
	}

	/**
	 * StartOrApply Process by UserId
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProInst_SQLSearch_StartedSizeByUserId(String userId, String searchCondition) {
		// Count twin of the started list. It carries the same post-processing and the same state
		// replacements, so list and total filter identically.
		String SQLSearch_Started = new StringBuilder()
			.append("SELECT COUNT(DISTINCT ACT_HI_PROCINST.ID_) FROM (ACT_HI_PROCINST LEFT JOIN ACT_HI_VARINST   \t\ton ACT_HI_PROCINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_VAR LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton HI_PROCINST_VAR.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("(ACT_HI_PROCINST HI_PROCINST_EXE LEFT JOIN ACT_RU_EXECUTION   ")
			.append("\t\tON (HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.ID_ ")
			.append("\t\t\tAND HI_PROCINST_EXE.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_)), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_TASK LEFT JOIN ACT_RU_TASK   ")
			.append("\t\t\tON HI_PROCINST_TASK.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_")
			.append("\t\tLEFT JOIN ACT_ID_USER TASK_USER ON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("(ACT_HI_PROCINST HI_PROCINST_USER LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON HI_PROCINST_USER.START_USER_ID_ = HIPROCINST_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ =  '"
							+ userId + "'")
					: BpmUtil.rewriteWhereStr(searchCondition,
							"ACT_HI_PROCINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_EXE.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_TASK.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_USER.ID_  AND ACT_HI_PROCINST.ID_ = HI_PROCINST_VAR.ID_  AND ACT_HI_PROCINST.START_USER_ID_ =  '"
							+ userId + "'"))
			.toString();
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Started = SQLSearch_Started.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Started = formatOracleDateCompare(SQLSearch_Started, searchCondition);
		}
		SQLSearch_Started = SQLSearch_Started.replace("str(", "(");
		// These state replacements must stay identical to the list's; any difference makes the
		// count disagree with the rows listed.
		SQLSearch_Started = SQLSearch_Started.replace("(state) ='1'", "ACT_HI_PROCINST.END_TIME_ IS NOT NULL")
				.replace("(state) ='0'", "ACT_HI_PROCINST.END_TIME_ IS NULL");
		return SQLSearch_Started;
	}

	/**
	 * 日期比较格式化函数：将开始/结束时间条件中的日期字面量替换为 Oracle 的 to_date 表达式
	 * @param SQLSearch
	 * @param searchCondition
	 * @return
	 */
	private String formatOracleDateCompare(String SQLSearch, String searchCondition){
		// Parses searchCondition with org.json, so it must be JSON array text of objects with
		// string searchPro and searchVal keys. getString throws a JSONException when a key is
		// missing. Each entry is examined on its own, and the SQL text is rewritten once per
		// matching entry.
		JSONArray jsonArray = new JSONArray(searchCondition); 
		for (int i = 0; i < jsonArray.length(); i++) {
			// Only entries filtering on ACT_HI_PROCINST.START_TIME_ or END_TIME_ are converted;
			// date filters on any other column keep their plain quoted literal.
			if("ACT_HI_PROCINST.START_TIME_".equals(jsonArray.getJSONObject(i).getString("searchPro"))
			|| "ACT_HI_PROCINST.END_TIME_".equals(jsonArray.getJSONObject(i).getString("searchPro"))){
				// The trimmed value is kept apart as orSearchVal because the final replacement
				// searches for it in quoted form, while searchVal may be padded below.
				String orSearchVal = jsonArray.getJSONObject(i).getString("searchVal").trim();
				String searchVal = orSearchVal;
				// Starts from the full 21-character Oracle mask. The branches below cut it with
				// substring to 7 (yyyy-MM), 10 (yyyy-MM-dd), 15 (yyyy-MM-dd hh24), 18 (yyyy-MM-dd
				// hh24:mi) or 21 characters, matching the length the value is padded to.
				String forMatter = "yyyy-MM-dd hh24:mi:ss";
				// Values shorter than four characters carry no full year, so the current year from
				// Calendar plus "-01" is used, giving seven characters and mask yyyy-MM. The
				// checks are sequential ifs, not else-ifs, so after padding the seven-character
				// test below also fires and keeps the same mask.
				if(searchVal.length() >=0 && searchVal.length() < 4){
					searchVal = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + "-01";
					forMatter = forMatter.substring(0, 7);
				}
				// For four to six characters, the first four are kept as the year and "-01" is
				// appended. A five-character input thus becomes seven characters with mask
				// yyyy-MM, and any month digits already typed are discarded.
				if(searchVal.length() >=4 && searchVal.length() < 7){
					searchVal = searchVal.substring(0, 4) + "-01";
					forMatter = forMatter.substring(0, 7);
				}
				// A value of exactly seven characters is taken as a complete year and month.
				if(searchVal.length() == 7){
					forMatter = forMatter.substring(0, 7);
				}
				// For eight or nine characters, the year-month part is kept and day "-01" is
				// appended. A nine-character partial date thus becomes ten characters with mask
				// yyyy-MM-dd.
				if(searchVal.length() > 7 && searchVal.length() < 10){
					searchVal = searchVal.substring(0, 7) + "-01";
					forMatter = forMatter.substring(0, 10);
				}
				// A ten-character value is used as a complete date with mask yyyy-MM-dd.
				if(searchVal.length() == 10){
					forMatter = forMatter.substring(0, 10);
				}
				// For eleven or twelve characters, the date part plus " 00" gives thirteen
				// characters, read with mask yyyy-MM-dd hh24, so a partial hour becomes hour 00.
				if(searchVal.length() > 10 && searchVal.length() < 13){
					searchVal = searchVal.substring(0, 10) + " 00";
					forMatter = forMatter.substring(0, 15);
				}
				// Thirteen characters are taken as date plus a full hour.
				if(searchVal.length() == 13){
					forMatter = forMatter.substring(0, 15);
				}
				// For fourteen or fifteen characters, everything up to the hour is kept and ":00"
				// minutes are added, giving sixteen characters and mask yyyy-MM-dd hh24:mi.
				if(searchVal.length() > 13 && searchVal.length() < 16){
					searchVal = searchVal.substring(0, 13) + ":00";
					forMatter = forMatter.substring(0, 18);
				}
				// Sixteen characters already hold the minutes.
				if(searchVal.length() == 16){
					forMatter = forMatter.substring(0, 18);
				}
				// For seventeen or eighteen characters, ":00" seconds are appended after the
				// minutes, giving nineteen characters and the full mask.
				if(searchVal.length() > 16 && searchVal.length() < 19){
					searchVal = searchVal.substring(0, 16) + ":00";
					forMatter = forMatter.substring(0, 21);
				}
				// Nineteen characters or more use the full mask, and the value itself is not cut.
				if(searchVal.length() >= 19){
					forMatter = forMatter.substring(0, 21);
				}
				// Replaces every occurrence of the original quoted value in the SQL with a to_date
				// call. A ten-character value becomes to_date('<value>','yyyy-MM-dd'), and a
				// five-character one becomes to_date('<first four>-01','yyyy-MM'). The match needs
				// the SQL to contain the trimmed value wrapped in single quotes. Any other quoted
				// literal equal to it is rewritten as well.
				SQLSearch = SQLSearch.replace("'"+orSearchVal+"'", "to_date('"+searchVal+"','"+forMatter+"')");
			}
		}
		return SQLSearch;
	}

	// -----------------------Model--------------------------------
	/**
	 * model大小SQL
	 */
	@Transactional
	public String getModel_SQLSearch_Size(String searchCondition) {
		// searchCondition is appended directly after the table name, so a filter must bring its
		// own leading space and WHERE keyword. An empty string counts every model, and null
		// becomes the text null through string concatenation.
		String sql = "SELECT COUNT(*) FROM ACT_RE_MODEL"+ searchCondition;
		return sql;
	}

	/**
	 * model列表SQL
	 */
	@Transactional
	public String getModel_SQLSearch(String searchCondition, String orderCondition) {
		// StringUtils.isBlank treats null, empty and whitespace-only strings alike, so each falls
		// back to newest-updated first. A supplied orderCondition is appended verbatim and must
		// carry its own leading space and ORDER BY keyword.
		if(StringUtils.isBlank(orderCondition)){
			orderCondition = " ORDER BY LAST_UPDATE_TIME_ DESC";
		}
		// The text starts at the column list so the dialect prefix below can complete it.
		String sql = " * FROM ACT_RE_MODEL" + searchCondition + orderCondition;
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			sql = "SELECT TOP 100 PERCENT " + sql;
		}else{
			sql = "SELECT " + sql;
		}
		return sql;
	}

	// -----------------------ProDef--------------------------------
	/**
	 * ProDef大小SQL
	 * 只统计每个流程的最新版本
	 */
	@Transactional
	public String getProDef_SQLSearch_Size(String searchCondition) {
		// Counts only the highest version of each definition key: joining RES1 keeps rows whose
		// VERSION_ equals the MAX(VERSION_) for their KEY_. A key deployed as versions 1, 2 and 3
		// therefore counts once, as version 3. ACT_RE_DEPLOYMENT is outer-joined as D so the
		// verbatim searchCondition, which brings its own WHERE, can filter on deployment columns.
		String sql = "SELECT COUNT(P.ID_) FROM( "
				   + "\tSELECT RES.* "
				   + "\tFROM ACT_RE_PROCDEF RES, "
				   + "\t\t\t(SELECT KEY_,MAX(VERSION_) AS MAX_VERSION FROM ACT_RE_PROCDEF  GROUP BY KEY_) RES1 "
				   + "\tWHERE RES.KEY_=RES1.KEY_ AND RES.VERSION_ = RES1.MAX_VERSION "
				   + ")P  LEFT JOIN ACT_RE_DEPLOYMENT D ON P.DEPLOYMENT_ID_ = D.ID_ " + searchCondition;
		return sql;
	}

	/**
	 * proDef列表SQL 参数列表orderCondition包含了升序和降序,
	 * 只返回每个流程的最新版本
	 */
	@Transactional
	public String getProDef_SQLSearch(String searchCondition, String orderCondition) {
		
		// Uses the same latest-version derived table P as the size query. The version cut runs
		// before searchCondition, so a filter that excludes a key's newest version drops the key
		// entirely rather than falling back to an older one. Ordering always goes through
		// CTProcesser, with P.NAME_ as the default.
		String sql = " P.*  FROM( "
			       + "\tSELECT RES.* "
				   + "\tFROM ACT_RE_PROCDEF RES, "
				   + "\t\t\t(SELECT KEY_,MAX(VERSION_) AS MAX_VERSION FROM ACT_RE_PROCDEF  GROUP BY KEY_) RES1 "
				   + "\tWHERE RES.KEY_=RES1.KEY_ AND RES.VERSION_ = RES1.MAX_VERSION "
				   + ")P  LEFT JOIN ACT_RE_DEPLOYMENT D ON P.DEPLOYMENT_ID_ = D.ID_ " + searchCondition
				   + CTProcesser.rewriteOrderStr(orderCondition, "P.NAME_");
			
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			sql = "SELECT TOP 100 PERCENT " + sql;
		}else{
			sql = "SELECT " + sql;
		}
		return sql;
	}

	/**
	 * 根据userID来获取的ProDef大小sql
	 * 默认获取的流程为最大的version_，也就是最新版本的流程
	 * 同时过滤了没有权限的和已挂起的流程
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getProDef_SQLSearch_SizeByUserId(String userId, String searchCondition) {
		// Counts definitions the user may start. The correlated subquery picks, for RES.KEY_, the
		// highest VERSION_ among definitions that also pass the search filter, because the filter
		// is merged inside it with P.KEY_ = RES.KEY_. For versions 1 to 3 where the filter keeps
		// only 1 and 2, version 2 is chosen. RES must also have SUSPENSION_STATE_ 1 and an
		// ACT_RU_IDENTITYLINK row for the user or one of the user's groups. If the chosen version
		// is suspended, that key contributes nothing.
		String sql = new StringBuilder()
				.append("select count(distinct RES.ID_) from ACT_RE_PROCDEF RES,ACT_RU_IDENTITYLINK  IDN WHERE  RES.VERSION_ = (select max(VERSION_) from ACT_RE_PROCDEF P LEFT JOIN ACT_RE_DEPLOYMENT D on P.DEPLOYMENT_ID_ = D.ID_ ")
				.append(searchCondition.startsWith("[") ? CTProcesser.rewriteWhereStr(searchCondition, "P.KEY_ = RES.KEY_"): BpmUtil.rewriteWhereStr(searchCondition, "P.KEY_ = RES.KEY_"))
				.append(") ")
				.append("AND RES.SUSPENSION_STATE_ = 1 ")
				.append("AND IDN.PROC_DEF_ID_ = RES.ID_ ")
				.append("AND (IDN.USER_ID_ = '").append(userId).append("'")
				.append(" OR GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
				.append(userId).append("' ))")
			.toString();
		return sql;
	}

	/**
	 * 根据UserId来获取ProDef列表sql 默认获取的流程为最大的version_，也就是最新版本的流程 
	 * 同时过滤了没有权限的和已挂起的流程 
	 * @param userId
	 * @return
	 */
	@Transactional
	public String getProDef_SQLSearch_ByUserId(String userId, String searchCondition, String orderCondition) {
		// List twin of the size query, with the same latest-matching-version rule, suspension test
		// and identity-link check. RES is also outer-joined to ACT_RE_DEPLOYMENT as DEPL for the
		// default ordering. DISTINCT removes repeats when the user is linked both directly and
		// through groups, or through several groups.
		String sql = new StringBuilder()
			.append(" distinct RES.* ")
			.append("from ACT_RU_IDENTITYLINK IDN, ")
			.append("ACT_RE_PROCDEF RES LEFT JOIN ACT_RE_DEPLOYMENT DEPL on RES.DEPLOYMENT_ID_ = DEPL.ID_ ")
			.append(" WHERE  RES.VERSION_ = (select max(VERSION_) from ACT_RE_PROCDEF P LEFT JOIN ACT_RE_DEPLOYMENT D on P.DEPLOYMENT_ID_ = D.ID_ ")
			.append(searchCondition.startsWith("[") ? CTProcesser.rewriteWhereStr(searchCondition, "P.KEY_ = RES.KEY_"): BpmUtil.rewriteWhereStr(searchCondition, "P.KEY_ = RES.KEY_"))
			.append(") ")
			.append("AND RES.SUSPENSION_STATE_ = 1 ")
			.append("AND IDN.PROC_DEF_ID_ = RES.ID_ ")
			.append("AND (IDN.USER_ID_ = '")
			.append(userId).append("'")
			.append(" OR GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
			.append(userId)
			.append("' )) ")
			.toString();
		// Only non-Oracle drivers get an ORDER BY appended, defaulting to newest deployment first
		// and then key. The same "[" prefix test picks CTProcesser or BpmUtil for it.
		if (!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())) {
			sql += searchCondition.startsWith("[")?CTProcesser.rewriteOrderStr(orderCondition, "DEPL.DEPLOY_TIME_ DESC,RES.KEY_")
					:BpmUtil.rewriteOrderStr(orderCondition, "DEPL.DEPLOY_TIME_ DESC,RES.KEY_");
		}
		// For Oracle the date rewrite runs over the whole text, including the filter nested in the
		// version subquery.
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			sql = formatOracleDateCompare(sql, searchCondition);
		}
		// The dialect prefix is added last, after ordering and date rewriting have been applied to
		// the body.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			sql = "SELECT TOP 100 PERCENT " + sql;
		}else{
			sql = "SELECT " + sql;
		}
		return sql;
	}

	/**
	 *
	 * 待领取&待办理的Size,前者与userId关联
	 *
	 */
	@Transactional
	public String getTask_SQLSearch_WaitForHandlerSizeByUserId(String userId, String searchCondition) {
		// Counts running tasks the user can claim or handle: a candidate-user link, a candidate
		// group via ACT_ID_MEMBERSHIP, assignee or owner. Tasks whose execution lacks
		// SUSPENSION_STATE_ '1' are excluded, and the starter must resolve to SYS_STAFF and
		// SYS_DEPARTMENT rows. BPM_RUN_INST is outer-joined on PROINSTID through alias
		// HIPROINST_BPM. RU_TASK_BIANHAO carries the ProRun.BUSENTITYFIELDVALUECODE variable.
		// Filters can use both without removing tasks that lack them.
		String  SQLSearch_WaitForHandler =new StringBuilder()
				.append("SELECT COUNT(distinct ACT_RU_TASK.ID_) FROM (ACT_RU_TASK LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
				.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
				.append("(ACT_RU_TASK RU_TASK_BIANHAO LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
				.append("\t\ton RU_TASK_BIANHAO.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
				.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
				.append("ACT_RE_PROCDEF, ")
				.append("ACT_RU_EXECUTION, ")
				.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
				.append("\t\tON ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
				.append("(ACT_HI_PROCINST HIPROINST_BPM LEFT JOIN BPM_RUN_INST   ")
				.append("\t\tON HIPROINST_BPM.PROC_INST_ID_ = BPM_RUN_INST.PROINSTID), ")
				.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
				.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
				.append("SYS_STAFF, ")
				.append("SYS_DEPARTMENT  ")
				.append(searchCondition.startsWith("[")
						? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
								.append("ACT_RU_TASK.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.ID_ = HIPROINST_BPM.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select USER_ID_ FROM ACT_RU_IDENTITYLINK WHERE USER_ID_ = '")
								.append(userId).append("' and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ")
								.append("EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
								.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
								.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
								.append("ACT_RU_TASK.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.ID_ = HIPROINST_BPM.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select USER_ID_ FROM ACT_RU_IDENTITYLINK WHERE USER_ID_ = '")
								.append(userId).append("' and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ")
								.append("EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
								.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
								.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
				.toString();
		// Post-processing runs in the same order as for the instance lists: cast and str stripping
		// for non-Oracle drivers, then Oracle date rewriting, then str( for all drivers.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_WaitForHandler = SQLSearch_WaitForHandler.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_WaitForHandler = formatOracleDateCompare(SQLSearch_WaitForHandler, searchCondition);
		}
		// This final str( pass is the only one that affects Oracle text, where the earlier
		// stripping step is skipped.
		SQLSearch_WaitForHandler = SQLSearch_WaitForHandler.replace("str(", "(");
		return SQLSearch_WaitForHandler;
	}
	
	/**
	 *
	 * 待领取&待办理,前者与userId关联
	 */
	@Transactional
	public String getTask_SQLSearch_WaitForHandlerByUserId(String userId, String searchCondition, String orderCondition) {
		// List twin of the pending-task count, with the same joins and user clause, ordered by
		// default with the newest-created task first. The text already begins with SELECT and gets
		// no TOP prefix.
		String  SQLSearch_WaitForHandler =new StringBuilder()
			.append("SELECT distinct ACT_RU_TASK.* FROM (ACT_RU_TASK LEFT JOIN ACT_HI_VARINST   \t\ton ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ), ")
			.append("(ACT_RU_TASK RU_TASK_BIANHAO LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton RU_TASK_BIANHAO.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_RU_EXECUTION, ")
			.append("(ACT_HI_PROCINST LEFT JOIN ACT_ID_USER HIPROCINST_USER   ")
			.append("\t\tON ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_), ")
			.append("(ACT_HI_PROCINST HIPROINST_BPM LEFT JOIN BPM_RUN_INST   ")
			.append("\t\tON HIPROINST_BPM.PROC_INST_ID_ = BPM_RUN_INST.PROINSTID), ")
			.append("(ACT_RU_TASK RU_TASK_USER LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON RU_TASK_USER.ASSIGNEE_ = TASK_USER.ID_), ")
			.append("SYS_STAFF, ").append("SYS_DEPARTMENT  ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_TASK.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.ID_ = HIPROINST_BPM.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select USER_ID_ FROM ACT_RU_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ")
							.append("EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, "ACT_RU_TASK.CREATE_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_RU_TASK.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_  AND ACT_RU_EXECUTION.PROC_INST_ID_ = ACT_RU_TASK.PROC_INST_ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.ID_ = HIPROINST_BPM.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_USER.ID_ AND ACT_RU_TASK.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_RU_EXECUTION.SUSPENSION_STATE_ = '1' AND ACT_RU_TASK.PROC_INST_ID_ = ACT_HI_PROCINST.PROC_INST_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS(select USER_ID_ FROM ACT_RU_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ")
							.append("EXISTS(select GROUP_ID_ FROM ACT_RU_IDENTITYLINK WHERE GROUP_ID_ IN (SELECT GROUP_ID_ FROM ACT_ID_MEMBERSHIP WHERE USER_ID_ = '")
							.append(userId).append("') and TASK_ID_ = ACT_RU_TASK.ID_)").append(" OR ACT_RU_TASK.ASSIGNEE_ = '")
							.append(userId).append("'OR ACT_RU_TASK.OWNER_ = '").append(userId).append("')").toString()))
			.toString();
		
		// Post-processing must stay identical to the pending-task count so that the list and its
		// total filter the same rows.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_WaitForHandler = SQLSearch_WaitForHandler.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_WaitForHandler = formatOracleDateCompare(SQLSearch_WaitForHandler, searchCondition);
		}
		SQLSearch_WaitForHandler = SQLSearch_WaitForHandler.replace("str(", "(");
		return SQLSearch_WaitForHandler;
	}
	
	/**
	 *
	 * 已办理的Size,与userId关联
	 * @param userId
	 * @param searchCondition
	 * @return
	 */
	@Transactional
	public String getHisTask_SQLSearch_CompletedSizeByUserId(String userId, String searchCondition) {
		// Counts finished historic tasks (ACT_HI_TASKINST.END_TIME_ set) in instances still
		// running (ACT_HI_PROCINST.END_TIME_ IS NULL) that are linked to the user. The link can be
		// a history identity link, a group link for one of the user's groups, assignment or
		// ownership. Starter and assignee join ACT_ID_USER as inner comma joins, so a task without
		// an assignee in ACT_ID_USER is left out. Matching ACT_RU_EXECUTION by instance and then
		// ACT_RU_TASK by EXECUTION_ID_ requires the instance to still hold a running task.
		String SQLSearch_Completed = new StringBuilder()
			.append(" SELECT COUNT(distinct ACT_HI_TASKINST.ID_) FROM ( ACT_HI_TASKINST LEFT JOIN ACT_HI_VARINST \t\ton ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ")
			.append("), ")
			.append("(ACT_HI_TASKINST RU_TASK_BIANHAO LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton RU_TASK_BIANHAO.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RU_EXECUTION, ")
			.append("ACT_HI_PROCINST, ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_ID_USER HIPROCINST_USER, ")
			.append("ACT_ID_USER HITASK_USER, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT,  ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString()))
			.toString();
		
		// Uses the same three-step dialect post-processing as the pending-task methods.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Completed = SQLSearch_Completed.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Completed = formatOracleDateCompare(SQLSearch_Completed, searchCondition);
		}
		// Leaves no "str(" for any driver; on Oracle this is the only pass that removes it.
		SQLSearch_Completed = SQLSearch_Completed.replace("str(", "(");
		return SQLSearch_Completed;
	}
	
	/**
	 *
	 * 已办理,与userId关联
	 */
	@Transactional
	public String getHisTask_SQLSearch_CompletedByUserId(String userId, String searchCondition, String orderCondition) {
		// List twin of the handled-task count. It selects distinct ACT_HI_TASKINST rows, so the
		// many execution and running-task combinations per instance collapse to one row per task.
		// The default order is task start time, newest first.
		String SQLSearch_Completed = new StringBuilder()
			.append(" SELECT distinct ACT_HI_TASKINST.* FROM ( ACT_HI_TASKINST LEFT JOIN ACT_HI_VARINST \t\ton ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("')")
			.append("), ")
			.append("(ACT_HI_TASKINST RU_TASK_BIANHAO LEFT JOIN ACT_HI_VARINST ACT_HI_VARINST_BIANHAO  ")
			.append("\t\ton RU_TASK_BIANHAO.PROC_INST_ID_ = ACT_HI_VARINST_BIANHAO.PROC_INST_ID_ AND (ACT_HI_VARINST_BIANHAO.NAME_='")
			.append(ProRun.BUSENTITYFIELDVALUECODE.getDescription()).append("') ), ")
			.append("ACT_RU_EXECUTION, ")
			.append("ACT_HI_PROCINST, ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_ID_USER HIPROCINST_USER, ")
			.append("ACT_ID_USER HITASK_USER, ")
			.append("SYS_STAFF, ")
			.append("SYS_DEPARTMENT,  ")
			.append("(ACT_RU_TASK LEFT JOIN ACT_ID_USER TASK_USER   ")
			.append("\t\tON ACT_RU_TASK.ASSIGNEE_ = TASK_USER.ID_) ")
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, "ACT_HI_TASKINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.ID_ = RU_TASK_BIANHAO.ID_ AND ACT_HI_PROCINST.END_TIME_ IS NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_RU_EXECUTION.PROC_INST_ID_ AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ACT_RU_EXECUTION.ID_ = ACT_RU_TASK.EXECUTION_ID_ AND ACT_HI_PROCINST.START_USER_ID_ = SYS_STAFF.ID AND SYS_STAFF.DEPARTMENTID = SYS_DEPARTMENT.ID AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, "ACT_HI_TASKINST.START_TIME_ DESC "))
			.toString();
		
		// Post-processing must match the handled-task count so page contents and totals agree.
		if(!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Completed = SQLSearch_Completed.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		if("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch_Completed = formatOracleDateCompare(SQLSearch_Completed, searchCondition);
		}
		SQLSearch_Completed = SQLSearch_Completed.replace("str(", "(");
		return SQLSearch_Completed;
	}
	
	
	/**
	 *
	 * 已结束,与userId关联
	 */
	@Transactional
	public String getHisTask_SQLSearch_FinishedSizeByUserId(String userId, String searchCondition) {
		// Counts finished tasks in instances that have also ended. No runtime tables are involved,
		// so the user clause uses only ACT_HI_IDENTITYLINK, group membership, and the assignee and
		// owner of the historic task. The assignee and the starter must both exist in ACT_ID_USER.
		// No cast, str or Oracle date post-processing is applied to this text.
		String SQLSearch_Finished = new StringBuilder()
			.append(" SELECT COUNT(distinct ACT_HI_TASKINST.ID_) FROM ( ACT_HI_TASKINST LEFT JOIN ACT_HI_VARINST \t\ton ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("')")
			.append("), ")
			.append("ACT_HI_PROCINST, ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_ID_USER HIPROCINST_USER, ") 
			.append("ACT_ID_USER HITASK_USER ")	
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString()))
			.toString();
		return SQLSearch_Finished;
	}
	
	/**
	 *
	 * 已结束,与userId关联
	 */
	@Transactional
	public String getHisTask_SQLSearch_FinishedByUserId(String userId, String searchCondition, String orderCondition) {
		// List twin of the ended-task count, one row per historic task, ordered by default on task
		// start time descending. Like its count, it skips the dialect post-processing that the
		// handled-task list applies.
		String SQLSearch_Finished = new StringBuilder()
			.append(" SELECT distinct ACT_HI_TASKINST.* FROM ( ACT_HI_TASKINST LEFT JOIN ACT_HI_VARINST \t\ton ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_VARINST.PROC_INST_ID_ AND (ACT_HI_VARINST.NAME_='task_desc' OR ACT_HI_VARINST.NAME_='")
			.append(ProInfo.PROINSTDESC.getDescription()).append("') ")
			.append("), ")
			.append("ACT_HI_PROCINST, ")
			.append("ACT_RE_PROCDEF, ")
			.append("ACT_ID_USER HIPROCINST_USER, ") 
			.append("ACT_ID_USER HITASK_USER ")	
			.append(searchCondition.startsWith("[")
					? CTProcesser.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
						+ CTProcesser.rewriteOrderStr(orderCondition, "ACT_HI_TASKINST.START_TIME_ DESC ")
					: BpmUtil.rewriteWhereStr(searchCondition, new StringBuilder()
							.append("ACT_HI_TASKINST.END_TIME_ IS NOT NULL AND ACT_HI_PROCINST.END_TIME_ IS NOT NULL AND ACT_HI_TASKINST.PROC_INST_ID_ = ACT_HI_PROCINST.ID_ AND ACT_HI_TASKINST.PROC_DEF_ID_ = ACT_RE_PROCDEF.ID_ AND ACT_HI_PROCINST.START_USER_ID_ = HIPROCINST_USER.ID_ AND ACT_HI_TASKINST.ASSIGNEE_ = HITASK_USER.ID_ AND ( EXISTS ( SELECT USER_ID_ FROM ACT_HI_IDENTITYLINK WHERE USER_ID_ = '")
							.append(userId).append("' ").append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ")
							.append("OR EXISTS ( ").append("SELECT ").append("GROUP_ID_ ").append("FROM ")
							.append("ACT_HI_IDENTITYLINK ").append("WHERE ").append("GROUP_ID_ IN ( ").append("SELECT ")
							.append("GROUP_ID_ ").append("FROM ").append("ACT_ID_MEMBERSHIP ").append("WHERE ")
							.append("USER_ID_ = '").append(userId).append("' ").append(") ")
							.append("AND TASK_ID_ = ACT_HI_TASKINST.ID_ ").append(") ").append("OR ACT_HI_TASKINST.ASSIGNEE_ = '")
							.append(userId).append("' ").append("OR ACT_HI_TASKINST.OWNER_ = '").append(userId).append("' ")
							.append(") ").toString())
						+ BpmUtil.rewriteOrderStr(orderCondition, "ACT_HI_TASKINST.START_TIME_ DESC "))
			.toString();
		return SQLSearch_Finished;
	}
}
