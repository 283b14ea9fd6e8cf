/*
 * Keeps a local ProTask record for each engine task and fills in its approval details. The
 * four-argument saveProTask reads the engine task for its node key and name, takes the business
 * key from the historic process variables, and passes the record to the two-argument saveProTask.
 * That method attaches the node's configured settings and persists the record. getProTask finds a
 * record by process instance, execution and task id. updateProTask loads that record, writes the
 * approval fields, end time and duration, and stores it again. Every public method runs in a
 * transaction.
 */
package bap.plugins.bpm.prorun.service.task;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.ProRun;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程任务
 *
 */
@Service
public class ProTaskService  extends BaseService{

	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private BPInstanceService bpInstanceService;
	@Autowired
	private ProDefSetService proDefSetService;
	
	/****加载 任务****/
	/**
	 * 初始化流程任务(通过执行ID)
	 * @param proDefId
	 * @param proInstId
	 * @param executionId
	 * @param taskId
	 * @return
	 */
	@Transactional
	public ProTask saveProTask(String proDefId,String proInstId, String executionId, String taskId) {
		// The engine task supplies the node definition key and display name that are stored with
		// the new record.
		Task task=bpTaskService.getTask(taskId);
		ProTask bpmProTask=new ProTask(proDefId,proInstId,executionId,taskId,task.getTaskDefinitionKey(),task.getName());
		// The business key is read from historic process variables, so a value set earlier in the
		// instance is still found.
		HistoricVariableInstanceEntity hisProInstVarValue=bpInstanceService.getHisProInstVar(proInstId, ProRun.BUSINESSKEY.getDescription());
		String businessKey = hisProInstVarValue!=null?(hisProInstVarValue.getValue()!=null?hisProInstVarValue.getValue().toString():""):"";//没有历史业务变量时为空串
		// The overload below adds the node settings and business key and then writes the record.
		bpmProTask=saveProTask(bpmProTask,businessKey);
		return bpmProTask;
	}
	
	/*****查询 任务*****/
	/**
	 * 查询流程任务(通过执行ID)
	 * @param proInstId
	 * @param executionId
	 * @param taskId
	 * @return
	 */
	@Transactional
	public ProTask getProTask(String proInstId,String executionId, String taskId) {
		// All three ids must match. updateProTask treats a null result as no record and does
		// nothing.
		ProTask proTask=(ProTask) baseDao.getUniqueResultByHql("from ProTask  where proInstId = ? and executionId = ? and taskId = ?" ,new Object[]{proInstId,executionId,taskId});
		return proTask;
	}
	
	/**
	 * 查询任务是否是多实例任务(当前固定返回false)
	 */
	@Transactional
	public Boolean isMultiInstTask(String proInstId,String executionId,String taskId){
	     return false;
	}
	
	/***更新 任务***/
	/**
	 * 保存流程任务
	 * @param proTask
	 * @param businessKey
	 * @return
	 */
	@Transactional
	public ProTask saveProTask(ProTask proTask,String businessKey){
		// Node settings are looked up by process definition id plus node key, so the same node key
		// in another definition gets its own settings.
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proTask.getProDefId(), proTask.getTaskDefKey());
		proTask.setProTaskSet(proTaskSet);
		proTask.setBusinessKey(businessKey);
		// saveOrUpdate inserts a new record or updates one that is already persistent.
		baseDao.saveOrUpdate(proTask);
		return proTask;
	}

	/**
	 * 设置流程任务审批信息
	 * @param proInstId
	 * @param executionId
	 * @param taskId
	 * @param checkPerson
	 * @param checkDate
	 * @param checkStatusNo
	 * @param checkStatusName
	 * @param selectTran
	 * @param approve
	 * @param currentThreadLocalUUID
	 * @return
	 */
	@Transactional
	public ProTask updateProTask(String proInstId,
			String executionId, String taskId,String checkPerson, String checkDate,
			Short checkStatusNo, String checkStatusName, String selectTran,
			String approve,String currentThreadLocalUUID) {
		// Only an existing record is changed. If none is found, null is returned and nothing is
		// written.
		ProTask bpmProTask=getProTask(proInstId,executionId,taskId);
		if(bpmProTask!=null){
			bpmProTask.setCheckStatusNo(checkStatusNo);
			bpmProTask.setCheckStatusName(checkStatusName);
			bpmProTask.setCurrentThreadLocalUUID(currentThreadLocalUUID);
			bpmProTask.setBPM_commentType_checkPerson(checkPerson);
			bpmProTask.setBPM_commentType_approve(approve);
			bpmProTask.setBPM_commentType_checkDate(checkDate);
			// There are two lookups: the status number maps to a flow condition, and that
			// condition maps to the agree or disagree value.
			bpmProTask.setBPM_commentType_agree(ProFlowCondSet.AGREEORNO_MAP.get(ProTask.getTaskStatus_FlowCond().get(checkStatusNo)));//选择同意或不同意
			bpmProTask.setBPM_commentType_selectTran(selectTran);//选择的流转
			// End time is stored as a "yyyy-MM-dd HH:mm:ss" string in the same form as the start
			// time, so both can be parsed below.
			bpmProTask.setEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			try {
				// Both strings have whole-second precision. A start of 10:00:00 and an end of
				// 10:01:30 on the same day give 90000 ms.
				bpmProTask.setDurTime(sdf.parse(bpmProTask.getEndTime()).getTime()-sdf.parse(bpmProTask.getStartTime()).getTime());//毫秒时长
			} catch (ParseException e) {
				// If parsing fails, the duration keeps its previous value and the record is still
				// updated.
				e.printStackTrace();
			}
			baseDao.update(bpmProTask);
		}
		return bpmProTask;
	}
	
}
