/*
 * Builds the tracking table for a process instance as Object[] rows. Each row holds sequence
 * number, activity name, assignee name, pending or done state, start and end time, approval
 * comment, task type label, a row-span value, check date and check status name. getProInstTrack
 * collects the instance and its chain of super-process instances. Then, from the top-most parent
 * down, it fetches each instance's historic tasks and has getHisTaskInstList_delegate turn them
 * into rows. That method sorts the tasks and groups consecutive tasks of one multi-instance
 * activity, using getRowspanOfHisTaskInst_delegate to size each group so its rows share one
 * sequence number.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.OptionType;
import bap.plugins.bpm.prorun.service.task.ProTaskService;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.task.Comment;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Title: ProRunLabelService.java<br>
 * Description: 流程运行Label 操作层<br>
 */
@Service
public class ProRunLabelService extends BaseService {

	/** 流程执行实例Service */
	@Autowired
	private BPInstanceService bpInstanceService;

	/** 流程任务Service */
	@Autowired
	private BPTaskService bpTaskService;

	/** 流程执行任务Service */
	@Autowired
	private ProTaskService proTaskService;

	/** 流程定义Service */
	@Autowired
	private BPDefinitionService bpDefinitionService;

	/** 流程活动Service */
	@Autowired
	private BPActivityService bpActivityService;

	/** 流程用户身份Service */
	@Autowired
	private BPIdentityService bpIdentityService;


	/**
	 * Title: getHisProInstIds<br>
	 * Description: 根据流程执行实例ID,查询历史流程执行实例ID列表（含上级流程实例）
	 * 
	 * @param proInstId 流程执行实例ID
	 * @param hisProInstIds 历史流程执行实例ID列表
	 */
	@Transactional
	public void getHisProInstIds(String proInstId, List<String> hisProInstIds) {

		// 加入当前流程实例ID
		hisProInstIds.add(proInstId);
		// The id is added before recursing, so the list runs from the given instance up to its
		// top-most parent; recursion stops when history has no record or no super-process id.
		HistoricProcessInstance hisProInst = bpInstanceService
				.getHisProInstByProInstId(proInstId);
		String superProcessInstanceId=null;
		if (hisProInst != null) {
		     superProcessInstanceId = hisProInst
				.getSuperProcessInstanceId();
		if (superProcessInstanceId != null) {
			getHisProInstIds(superProcessInstanceId, hisProInstIds);
		}
		}
	}

	/**
	 * Title: getProInstTrack<br>
	 * Description: 获取流程执行实例跟踪信息
	 * 
	 * @param proInstID 流程执行实例ID
	 * @return 流程跟踪列表
	 */
	@Transactional
	public List<Object[]> getProInstTrack(String proInstID) {

		// 参数初始化
		List<String> hisProInstIds = new ArrayList<String>();
		List<Object[]> bpmWorkFlowTrackLists = new ArrayList<Object[]>();

		// 根据流程执行实例ID,查询历史流程执行实例ID列表
		getHisProInstIds(proInstID, hisProInstIds);

		// Walks the list backwards so parent rows come first, e.g. child C of parent P gives [C,
		// P] and P's rows are emitted before C's. Numbering restarts at 1 for each instance,
		// because each getHisTaskInstList_delegate call starts its own counter.
		for (int i = hisProInstIds.size() - 1; i >= 0; i--) {

			// 读取任务实例列表
			String hisProInstId = hisProInstIds.get(i);
			// The list is reversed in place next and sorted again inside
			// getHisTaskInstList_delegate; Collections.sort is stable, so the reversal only
			// decides the order of tasks the comparator ranks equal.
			List<HistoricTaskInstance> historicTaskInstanceList = bpTaskService
					.getHisTaskInstsByProInstId(hisProInstId);

			// 反转任务实例顺序
			Collections.reverse(historicTaskInstanceList);

			// 根据历史任务列表生成跟踪信息
			List<Object[]> bpmWorkFlowTrackList = getHisTaskInstList_delegate(historicTaskInstanceList);
			bpmWorkFlowTrackLists.addAll(bpmWorkFlowTrackList);
			
	
		}
		return bpmWorkFlowTrackLists;
	}



	/**
	 * Title: getHisTaskInstList_delegate<br>
	 * Description: 根据历史任务列表生成流程跟踪信息
	 * 
	 * @param historicTaskInstanceList 历史任务列表
	 * @return 流程跟踪列表
	 */
	@Transactional
	public List<Object[]> getHisTaskInstList_delegate(
			List<HistoricTaskInstance> historicTaskInstanceList) {
				// i is the shown sequence number, j the index of the current task in the sorted
				// list, and rowspan the rows still owed to the current group, with 0 meaning the
				// next task opens a new group.
				int i=1,j=0,rowspan=0;
				
		// 排序历史任务
		Collections.sort(historicTaskInstanceList, BPSingleton.getComparatorHisProInst());

		// 参数初始化
		List<Object[]> histTaskInstList = new ArrayList<Object[]>();
		

		for (HistoricTaskInstance historicTaskInstance : historicTaskInstanceList) {
			// 任务基本信息
			ProTask proTask = proTaskService.getProTask(
					historicTaskInstance.getProcessInstanceId(),
					historicTaskInstance.getExecutionId(),
					historicTaskInstance.getId());
			
			// The type label defaults to the ordinary label; a multiInstance property of
			// sequential selects the serial label and any other non-null value selects the
			// parallel label.
			String userTaskType="普通";
			ActivityImpl activityImpl = bpDefinitionService
			.getProDefEntityByProDefId(
					historicTaskInstance.getProcessDefinitionId())
			.findActivity(historicTaskInstance.getTaskDefinitionKey());
			
			String activityName=(String) activityImpl.getProperty("name");
			//判断多实例节点
			String multiInstanceType=(String) activityImpl.getProperty("multiInstance");
			if (multiInstanceType!=null) {
				if ("sequential".equals(multiInstanceType)) {
					userTaskType="串行会签";
				}else {
					userTaskType="并行会签";
				}
			}else {//获取上级多实例节点
				// When the task's own activity is not multi-instance, the multi-instance activity
				// returned for its parent, if any, supplies both the row's activity name and its
				// type label.
				activityImpl=bpActivityService.getMultiInstanceActivityImpl(activityImpl.getParentActivity());
				if (activityImpl != null) {
					activityName=(String) activityImpl.getProperty("name");
					multiInstanceType=(String) activityImpl.getProperty("multiInstance");
					if (multiInstanceType!=null) {
						if ("sequential".equals(multiInstanceType)) {
							userTaskType="串行会签";
						}else {
							userTaskType="并行会签";
						}
					}
				
				}
			
			}

			// 任务处理人
			String userName = null;
			String assignee = historicTaskInstance.getAssignee();
			// An empty assignee shows as an empty name instead of being looked up.
			if (StringUtil.isNotEmpty(assignee)) {
				userName = bpIdentityService.getUserByUserId(assignee).getFirstName();
			}else {
				userName="";
			}
			// 任务审批信息
			String taskState = historicTaskInstance.getEndTime() == null ? "待办"
					: "已办";
			List<Comment> taskComments = bpTaskService.getTaskComments(
					historicTaskInstance.getId(), OptionType.APPROVE.name());
			String taskComment = null;
			String taskCheckDate=null;
			// A first approval comment whose trimmed text is the literal null counts as absent.
			// When one is present, a CHECKDATE comment must exist too, because its first entry is
			// read without a size check.
			if (taskComments.size() > 0&&!taskComments.get(0).getFullMessage().trim().equals("null"))
			{	
				taskComment = taskComments.get(0).getFullMessage().trim();
				List<Comment> taskCheckDates = bpTaskService.getTaskComments(
						historicTaskInstance.getId(), OptionType.CHECKDATE.name());
				taskCheckDate=taskCheckDates.get(0).getFullMessage().trim();
				
			} 
			else
			{
				taskComment = "";
				taskCheckDate="";
			}
			
			//审核状态名称
			List<Comment> taskCheckStatusNames = bpTaskService.getTaskComments(
					historicTaskInstance.getId(), OptionType.CHECKSTATUSNAME.name());
			String taskCheckStatusName = null;
			// Same literal-null rule as the approval comment.
			if(taskCheckStatusNames.size() > 0&&!taskCheckStatusNames.get(0).getFullMessage().trim().equals("null")) {
				taskCheckStatusName = taskCheckStatusNames.get(0).getFullMessage().trim();
			} else {
				taskCheckStatusName = "";
			}

			
			if (rowspan == 0) {
				
				// A task on the process instance's own execution stands alone with span 1; a task
				// on any other execution is measured as a possible multi-instance group starting
				// at index j.
				Boolean firstIsDelegateTask = false;

				//判断多实例节点（rowspan）
				if (historicTaskInstanceList.get(j).getExecutionId().equals(historicTaskInstanceList.get(j).getProcessInstanceId())) {
					rowspan=1;
				}else {
					List<Object> objects=getRowspanOfHisTaskInst_delegate(j, historicTaskInstanceList, rowspan);
					// The span and flag come back as list entries and are parsed back from their
					// text form.
					rowspan=Integer.parseInt(String.valueOf((objects.get(0))));
					firstIsDelegateTask=Boolean.parseBoolean(String.valueOf(objects.get(1)));
				}
				

					
				if (rowspan == 1) {
					
					// Single rows carry span "1" and consume their sequence number at once.
					histTaskInstList.add(new Object[] {
							i++,
							activityName,
							userName,
							taskState,
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(historicTaskInstance.getStartTime())
									.toString(),
							historicTaskInstance.getEndTime() != null ? new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").format(
									historicTaskInstance.getEndTime()).toString()
									: "", taskComment,userTaskType,"1",taskCheckDate,taskCheckStatusName });
					rowspan = 0;
					
				} else {

					// 获取代理任务信息列表
					if (firstIsDelegateTask) {

						// 获取代理任务信息
						addBpmProTaskDelegateList(histTaskInstList, rowspan, i,
								proTask, activityName);

					} else {

						// 获取非委托任务信息
						histTaskInstList.add(new Object[] {
								i,
								activityName,
								userName,
								taskState,
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
										.format(
												historicTaskInstance
														.getStartTime())
										.toString(),
								historicTaskInstance.getEndTime() != null ? new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss").format(
										historicTaskInstance.getEndTime()).toString()
										: "", taskComment,userTaskType,String.valueOf(rowspan),taskCheckDate,taskCheckStatusName });
						// The group's first row shows the full span, e.g. "3" for three tasks,
						// leaving 2 rows owed.
						rowspan--;

					}
					if (rowspan == 0)
						i++;
					
				}
				
			} else {
				// Later rows of a group reuse the number i with span "0"; when the last one brings
				// rowspan to 0, i advances, so three grouped tasks show spans 3, 0, 0 under one
				// number.
				histTaskInstList.add(new Object[] {
						i,
						activityName,
						userName,
						taskState,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(historicTaskInstance.getStartTime())
								.toString(),
						historicTaskInstance.getEndTime() != null ? new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(
								historicTaskInstance.getEndTime()).toString()
								: "", taskComment,userTaskType,"0",taskCheckDate,taskCheckStatusName });
				rowspan--;
				if (rowspan == 0)
					i++;
				
			}
			// Kept in step with the loop so get(j) is the current task whenever a new group is
			// measured.
			j++;
		}
		return histTaskInstList;
	}



/**
 * Title: getRowspanOfHisTaskInst_delegate<br>
 * Description: 获取此多实例节点的合并行数
 * 
 * @param j 起始历史任务下标
 * @param historicTaskInstanceList 历史任务列表
 * @param rowspan 初始合并行数
 * @return 合并行数及首任务是否为委托任务
 */
@Transactional
public List<Object>  getRowspanOfHisTaskInst_delegate(int j,List<HistoricTaskInstance> historicTaskInstanceList,int rowspan) {
	// Counts forward from index j: a task on j's execution, or one with j's task definition key on
	// a non-main execution, adds one, and the first task matching neither stops the count. Task j
	// matches itself, so the result is at least rowspan plus 1; e.g. with rowspan 0, two such
	// tasks followed by an unrelated one give 2.
	List<Object> objects=new ArrayList<Object>();
	Boolean firstIsDelegateTask = false;
	HistoricTaskInstance historicTaskInstance=historicTaskInstanceList.get(j);
	ProTask proTask = proTaskService.getProTask(
			historicTaskInstance.getProcessInstanceId(),
			historicTaskInstance.getExecutionId(),
			historicTaskInstance.getId());
	
	for (int i = j; i < historicTaskInstanceList.size(); i++) {
		
		//判断是否同属于一个多实例节点
			if (historicTaskInstanceList.get(j).getExecutionId().equals(historicTaskInstanceList.get(i).getExecutionId())) {
				historicTaskInstance=historicTaskInstanceList.get(i);
				proTask = proTaskService.getProTask(
				historicTaskInstance.getProcessInstanceId(),
				historicTaskInstance.getExecutionId(),
				historicTaskInstance.getId());
				rowspan++;
								
			}else if (historicTaskInstanceList.get(j).getTaskDefinitionKey().equals(historicTaskInstanceList.get(i).getTaskDefinitionKey())
					&& !historicTaskInstanceList.get(i).getExecutionId().equals(historicTaskInstanceList.get(i).getProcessInstanceId())){
				rowspan++;
			}else {
				break;
			}
		
	}	

	// Returned in this order, span then flag, which the caller reads by position.
	objects.add(rowspan);
	objects.add(firstIsDelegateTask);
	return objects;
}



	/**
	 * Title: addBpmProTaskDelegateList<br>
	 * Description: 委托任务信息处理，当前不添加任何记录
	 * 
	 * @param histTaskInstList 历史任务信息列表
	 * @param rowspan 合并行数
	 * @param i 序号
	 * @param proTask 流程任务
	 * @param bpActivityName 流程任务活动节点名称
	 */
	private void addBpmProTaskDelegateList(List<Object[]> histTaskInstList,
			int rowspan, int i, ProTask proTask, String bpActivityName) {
	}

}
