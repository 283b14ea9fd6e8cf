/*
 * Moves a task user setting into history and looks history records up again. transferSave copies
 * each field of a ProTaskUserSet into a new ProTaskHisUserSet, saves the copy and then deletes the
 * source row by its id, all in one transaction. getProTaskHisUserSet finds a history record by its
 * next process definition, instance and execution, plus a substring match on the next task id.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.prorun.domain.ProTaskHisUserSet;
import bap.plugins.bpm.prorun.domain.ProTaskUserSet;

import java.io.Serializable;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程节点任务用户设置
 * 
 */
@Service

public class ProTaskHisUserSetService extends BaseService {

	@Transactional
	public ProTaskHisUserSet transferSave(ProTaskUserSet bpmProInstTaskUserSet) {
		ProTaskHisUserSet bpmHisProInstTaskUserSet = new ProTaskHisUserSet();
		// The source id is kept on the copy because the source row is deleted at the end of this
		// method, which leaves this field as the only link back to it.
		bpmHisProInstTaskUserSet.setBpmProInstTaskUserSetId(bpmProInstTaskUserSet.getId());
		bpmHisProInstTaskUserSet.setCurProDefId(bpmProInstTaskUserSet
				.getCurProDefId());
		bpmHisProInstTaskUserSet.setCurProInstId(bpmProInstTaskUserSet
				.getCurProInstId());
		bpmHisProInstTaskUserSet.setCurExecutionId(bpmProInstTaskUserSet
				.getCurExecutionId());
		bpmHisProInstTaskUserSet.setProTask(bpmProInstTaskUserSet
				.getProTask());
		bpmHisProInstTaskUserSet.setNextProDefId(bpmProInstTaskUserSet
				.getNextProDefId());
		bpmHisProInstTaskUserSet.setNextProInstId(bpmProInstTaskUserSet
				.getNextProInstId());
		bpmHisProInstTaskUserSet.setNextExecutionId(bpmProInstTaskUserSet
				.getNextExecutionId());
		bpmHisProInstTaskUserSet.setNextTaskId(bpmProInstTaskUserSet
				.getNextTaskId());
		bpmHisProInstTaskUserSet.setNextNodeType(bpmProInstTaskUserSet
				.getNextNodeType());
		bpmHisProInstTaskUserSet.setNextTaskDefKey(bpmProInstTaskUserSet
				.getNextTaskDefKey());
		bpmHisProInstTaskUserSet.setNextTaskName(bpmProInstTaskUserSet
				.getNextTaskName());
		bpmHisProInstTaskUserSet.setNextTaskUserType(bpmProInstTaskUserSet
				.getNextTaskUserType());
		bpmHisProInstTaskUserSet.setUserIds(bpmProInstTaskUserSet.getUserIds());
		bpmHisProInstTaskUserSet.setUserNames(bpmProInstTaskUserSet
				.getUserNames());
		bpmHisProInstTaskUserSet.setGroupIds(bpmProInstTaskUserSet.getGroupIds());
		bpmHisProInstTaskUserSet.setGroupNames(bpmProInstTaskUserSet
				.getGroupNames());
		bpmHisProInstTaskUserSet.setCreateDate(bpmProInstTaskUserSet
				.getCreateDate());
		bpmHisProInstTaskUserSet.setProTaskSet(bpmProInstTaskUserSet.getProTaskSet());
		// The copy is saved before the source is deleted. Because the method is @Transactional, a
		// failure in either step rolls both back, so a setting is not lost or left in both tables.
		baseDao.save(bpmHisProInstTaskUserSet);
		baseDao.delete(ProTaskUserSet.class, new Serializable[] { bpmProInstTaskUserSet.getId() });
		return bpmHisProInstTaskUserSet;
	}
	/**
	 * 获取下一个节点任务对象
	 * @param proDefId 流程定义id
	 * @param proInstId 流程实例id
	 * @param executionId 流程执行ID
	 * @param nextTaskId 下一个任务ID（taskDefKey）
	 * @return 匹配的历史任务用户设置
	 */
	@Transactional
	public ProTaskHisUserSet getProTaskHisUserSet(String proDefId, String proInstId,
			String executionId, String nextTaskId) {
		// The last parameter is wrapped in % on both sides, so the match is on a substring. For
		// example, a nextTaskId of "task1" also matches "task10", which means the query can match
		// more than one row.
		String hql = "from ProTaskHisUserSet where nextProDefId=? and nextProInstId=? and nextExecutionId=? and nextTaskId like ?";
		ProTaskHisUserSet bpmHisProInstTaskUserSet = (ProTaskHisUserSet) baseDao.getUniqueResultByHql(hql,
				new Object[] { proDefId, proInstId, executionId, "%" + nextTaskId + "%" });
		return bpmHisProInstTaskUserSet;
	}

}
