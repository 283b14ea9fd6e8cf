/*
 * Builds list views of workflow process instances for a UI: instances a user started, a general
 * searchable instance listing, and the handling track of one instance. The started-instance
 * methods get their SQL from bpmNativeQuerySql, run it through bpInstanceService, and flatten the
 * returned ProcessInfo objects into ordered maps. The general search assembles native SQL by hand,
 * adjusts it to the configured JDBC driver, runs it through baseDao and pages the full result in
 * memory. The track listing pages Object[] rows from proRunLabelService the same way.
 */
package bap.plugins.bpm.proruntask.service;

import bap.core.config.util.persistence.DataBaseInfo;
import bap.core.ct.CTProcesser;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.query.BPMNativeQuerySql;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.service.BPMProcessInfoService;
import bap.plugins.bpm.prorun.service.ProRunLabelService;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.plugins.bpm.util.workflow.ListPageUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are only injected collaborators, so calls share no mutable state.
 */
@Service
public class ProRunInstService extends BaseService {

	@Autowired
	private DataBaseInfo dataBaseInfo;
	@Autowired
	private BPMNativeQuerySql bpmNativeQuerySql;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private BPMProcessInfoService bpmProcessInfoService;
	/**
	 * Two separate pagers because the general search pages Map rows while the track listing pages
	 * Object[] rows.
	 */
	@Autowired
	private ListPageUtil<Map<String, Object>> listPageUtil;
	@Autowired
	private ListPageUtil<Object[]> listPageUtilTrack;
	@Autowired
	private ProRunLabelService proRunLabelService;
	
	
	/**
	 * @param userId 当前用户Id
	 * @param searchCondition 查询条件
	 * @return 查询到发起的任务的个数
	 */
	public Long getProInfoStartSizeBySearch(String userId, String searchCondition) {
		// Uses its own count SQL, so the total covers every match rather than one page, and pairs
		// with getProInfoStartBySearch for paging.
		String SQLSearch_Started = bpmNativeQuerySql.getProInst_SQLSearch_StartedSizeByUserId(userId, searchCondition);
		return bpInstanceService.getNativeHisProInstQuerySize(SQLSearch_Started);
	}
	
	/**
	 * @param userId 当前用户Id
	 * @param searchCondition 查询条件
	 * @param orderCondition 排序条件
	 * @return 查找用户发起的任务
	 */
	public List<Map<String, Object>> getProInfoStartBySearch(Integer page, Integer pageSize, String userId, String searchCondition,String orderCondition) {
		String SQLSearch_Started = bpmNativeQuerySql.getProInst_SQLSearch_StartedListByUserId(userId, searchCondition,orderCondition);
		// Paging is pushed into the native query here, unlike getProInstBySearch, which fetches
		// everything and slices in memory.
		List<HistoricProcessInstance> historicProcessInstances = bpInstanceService.getNativeHisProInstQuery(SQLSearch_Started,page,pageSize);
		
		List<ProcessInfo> processInfoList = bpmProcessInfoService.getProInst_ProInfoStartList(historicProcessInstances);
		
		List<Map<String, Object>> proInstStartList = new ArrayList<Map<String, Object>>();
		for (ProcessInfo processInfo : processInfoList) {
			//发起的任务
			Map<String, Object> proInstStart = new ListOrderedMap();
			proInstStart.put("busCode", processInfo.getBusCode());
			// The title is read from the stored text of the historic variable, and an instance
			// without that variable gets an empty title.
			proInstStart.put("busTitle", processInfo.getTask_desc()==null ? "":((HistoricVariableInstanceEntity)processInfo.getTask_desc()).getTextValue());
			proInstStart.put("proDefName", processInfo.getProcessDefinition().getName());
			proInstStart.put("proInstID", processInfo.getHistoricProcessInstance().getId());
			proInstStart.put("id", processInfo.getHistoricProcessInstance().getBusinessKey());
			// Handlers are the keys of the current task map joined with commas, so no current task
			// gives "".
			proInstStart.put("curHandleUser", StringUtils.join(processInfo.getCurrentTaskMap().keySet().toArray(), ","));
			
			List<Task> taskList = processInfo.getTaskList();
			StringBuilder stringBuilder = new StringBuilder();
			for (Task task:taskList) {
				stringBuilder.append(task.getName()).append(",");
			}
			// Drops the trailing separator: tasks "A" and "B" build "A,B," and become "A,B", while
			// no tasks leave "".
			if (stringBuilder.length() > 0){
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
			proInstStart.put("curTaskName", stringBuilder.toString());
			
			proInstStart.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(processInfo.getHistoricProcessInstance().getStartTime()));
			// Uses the same 'nofinish'/'finish' values as the SQL-computed state in
			// getProInstBySearch, based on whether the instance has an end time.
			proInstStart.put("state", processInfo.getHistoricProcessInstance().getEndTime() == null ? "nofinish" : "finish");
			proInstStart.put("businessKey", processInfo.getHistoricProcessInstance().getBusinessKey());
			
			proInstStartList.add(proInstStart);
		}
		return proInstStartList;
	}

	/**
	 * 流程实例信息
	 */
	public Map<String,Object> getProInstBySearch(Integer page, Integer pageSize,String searchCondition,String orderCondition){
		// Select list and joins without the SELECT keyword, which is prefixed later per driver.
		// Left joins keep finished instances, which have no running task, with null task and
		// handler columns.
		String SQLSearch = " \tact_re_procdef.NAME_ proDefName, \tbpm_run_proinst.busEntityFieldValueCode busCode, "
				+ "\tbpm_run_proinst.busEntityTitle busTitle, \ta.PROC_INST_ID_ proInstID, "
				+ "\ta.END_TIME_ endtime, \ta.BUSINESS_KEY_ businessKey,"
				+ "\tb.NAME_ curTaskName, \tact_id_user.FIRST_ curHandleUser, "
				+ "\tbpm_run_protask.BPM_commentType_checkDate preHandleDate, \td.FIRST_ preHandleUser "
				+ "FROM \tact_re_procdef, \tBPM_Run_Inst bpm_run_proinst, \tact_hi_procinst a LEFT JOIN act_ru_task b ON a.PROC_INST_ID_ = b.PROC_INST_ID_ "
				+ "LEFT JOIN act_id_user ON act_id_user.ID_ = b.ASSIGNEE_ "
				+ "LEFT JOIN BPM_Run_Task_HisUser bpm_user_set_hisproinst ON b.ID_ = bpm_user_set_hisproinst.nextTaskId "
				+ "LEFT JOIN BPM_Run_Task bpm_run_protask ON bpm_user_set_hisproinst.proTaskId = bpm_run_protask.id "
				+ "LEFT JOIN act_id_user d ON d.ID_ = bpm_run_protask.BPM_commentType_checkPerson ";
		// Conditions starting with "[" go to CTProcesser, all others to BpmUtil. Both branches add
		// the definition and run-instance join predicates and default to newest-started first.
		SQLSearch = SQLSearch + (searchCondition.startsWith("[")
				? CTProcesser.rewriteWhereStr(searchCondition,
					" a.PROC_DEF_ID_ = act_re_procdef.ID_ AND "
					+ "a.PROC_INST_ID_ = bpm_run_proinst.proInstId ")
						+ CTProcesser.rewriteOrderStr(orderCondition,
							" a.START_TIME_ DESC ")
				: BpmUtil.rewriteWhereStr(searchCondition,
					" a.PROC_DEF_ID_ = act_re_procdef.ID_ AND "
					+ "a.PROC_INST_ID_ = bpm_run_proinst.proInstId ")
						+ BpmUtil.rewriteOrderStr(orderCondition,
						" a.START_TIME_ DESC ")
				);
		// SQL Server needs TOP in a derived table that has an ORDER BY, and this query later
		// becomes the inner table e.
		if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo.getDBDriver())){
			SQLSearch = "SELECT TOP 100 PERCENT " +  SQLSearch;
		}else{
			SQLSearch = "SELECT " + SQLSearch;
		}
		// On drivers other than Oracle, cast and str wrappers are removed from the rewritten
		// condition text, leaving the bare expressions.
		if (!"oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo.getDBDriver())) {
			SQLSearch = SQLSearch.replace("cast(", "").replace("as string)", "").replace("str(", "(");
		}
		// Applied for every driver, Oracle included.
		SQLSearch=SQLSearch.replace("str(", "(");
		// The UI's state filter has no column, so '1' is translated to a finished instance (end
		// time set) and '0' to a running one.
		SQLSearch=SQLSearch.replace("(state) ='1'","a.END_TIME_ IS NOT NULL").replace("(state) ='0'", "a.END_TIME_ IS NULL");
		String sqlString = "select e.proDefName,e.busCode,e.busTitle,e.proInstID,e.businessKey,"
				+ "e.curTaskName,e.curHandleUser,e.preHandleDate,e.preHandleUser,"
				+ "(case when e.endtime is NULL then 'nofinish'            else 'finish'   end)"
				+ " state  from("+SQLSearch+") e";
		// The whole result is loaded, so totalCount below is the full match count taken before the
		// page is cut.
		List<Map<String, Object>> proInstList = baseDao.findBySql2Map(sqlString);
		long totalCount = proInstList.size();//获取正常集合数据总数
		List<Map<String, Object>> returnList = new ArrayList<>();
		// List equality makes this true for any empty result, which then skips paging and returns
		// totalCount 0 with an empty list.
		if(!Collections.EMPTY_LIST.equals(proInstList)){
			proInstList  =  listPageUtil.getList(proInstList, pageSize, page);	//处理分页数据
			for(Map<String, Object> mapList:proInstList){
				// Output maps always carry all ten keys, with "" for missing values.
				Map<String, Object> map = new HashMap<>();
				map.put("proDefName", getMapValue(mapList, "proDefName"));
				map.put("busCode", getMapValue(mapList, "busCode"));
				map.put("busTitle", getMapValue(mapList, "busTitle"));
				map.put("proInstID", getMapValue(mapList, "proInstID"));
				map.put("businessKey", getMapValue(mapList, "businessKey"));
				map.put("curTaskName", getMapValue(mapList, "curTaskName"));
				map.put("curHandleUser", getMapValue(mapList, "curHandleUser"));
				map.put("preHandleDate", getMapValue(mapList, "preHandleDate"));
				map.put("preHandleUser", getMapValue(mapList, "preHandleUser"));
				map.put("state", getMapValue(mapList, "state"));
				returnList.add(map);
			}
		}
		Map<String, Object> map = new HashMap<>();
		map.put("totalCount", totalCount);
		map.put("list", returnList);
		return map;
	}
	/**
	 * Falls back to the upper-case key because some drivers return column labels in upper case.
	 * For example, proDefName may come back as PRODEFNAME, and a key absent in both forms yields
	 * "".
	 */
	private String getMapValue(Map<String,Object> mapList,String key){
		return mapList.get(key) == null ? (mapList.get(key.toUpperCase()) == null ? "" : mapList.get(key.toUpperCase()).toString()) : mapList.get(key).toString();
	}
	/**
	 * 获取流程实例轨迹信息
	 * @return proInstTrackList 流程实例轨迹list
	 */
	public List<Map<String,Object>> proInstTrackList(Integer page, Integer pageSize,String proInstID) throws UnsupportedEncodingException{
		List<Map<String,Object>> proInstTrackList = new ArrayList<>();
		// Each row is positional, and the indexes below follow the column order of
		// getProInstTrack. Positions 4, 8 and 9 are not shown, and agreeOrNo comes from index 10.
		List<Object[]> proInstTrack = proRunLabelService.getProInstTrack(proInstID);
		if (!Collections.EMPTY_LIST.equals(proInstTrack)) {
			// The full track is fetched and then sliced to the requested page, with no total count
			// returned.
			proInstTrack  =  listPageUtilTrack.getList(proInstTrack, pageSize, page);	//处理分页数据
			for (Object[] objects : proInstTrack) {
				Map<String, Object> map = new ListOrderedMap();
				map.put("SN", objects[0].toString());
				map.put("taskName", objects[1].toString());
				map.put("handleUser", objects[2].toString());
				map.put("handleState", objects[3].toString());
				map.put("handleDate", objects[5].toString());
				map.put("agreeOrNo", objects[10].toString());
				map.put("opinion", objects[6].toString());
				map.put("handleType", objects[7].toString());
				proInstTrackList.add(map);
			}
		}
		return proInstTrackList;
	}
	
}
