/*
 * Works out which user ids should act on a workflow task. Its other business hooks return fixed
 * defaults: no business object, title or code, the staff list unchanged, no action for jobs or
 * SMS, and form data always accepted. getUserIdList loads the task, looks up the saved next-step
 * selection for it, and expands saved groups into member ids through BPIdentityService.
 */
package bap.plugins.bpm.prorun.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prorun.domain.ProTaskHisUserSet;
import bap.plugins.bpm.prorun.service.BPMBusinessService;
import bap.plugins.bpm.prorun.service.ProTaskHisUserSetService;
import bap.pp.core.staff.domain.Staff;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.activiti.engine.identity.User;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BPMBusinessServiceImpl extends BaseService implements
		BPMBusinessService {
	@Autowired
	private BPIdentityService bpIdentityService;
	@Autowired
	private BPTaskService bpTaskService;
	@Autowired
	private ProTaskHisUserSetService proTaskHisUserSetService;

	@Override
	public Object getBusObject(String businessKey) {
		return null;
	}

	@Override
	public List<Staff> getAssigneeFromBus(String otherNodeAssigneeId,
			List<Staff> staffs) {
		return staffs;
	}

	@Override
	@Transactional
	public void waitJobManager(String taskId, String hisProInstId,
			String currentuserid) {
		return;
	}

	/**
	 * Returns the task's assignee when no selection was saved. Otherwise it returns the saved
	 * users plus the members of saved groups. When the selection names several next tasks, it
	 * returns only the one user paired with this task, or an empty list if none pairs.
	 */
	@Override
	@Transactional
	public List<String> getUserIdList(String taskId,String currentUserId) {
		Staff staff = (Staff) baseDao.get(Staff.class, currentUserId);
		Task task = bpTaskService.getTask(taskId);
		String[] userIds = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] groupIds = ArrayUtils.EMPTY_STRING_ARRAY;
		ProTaskHisUserSet proTaskHisUserSet = proTaskHisUserSetService
				.getProTaskHisUserSet(task.getProcessDefinitionId(),task.getProcessInstanceId(), task.getExecutionId(), task.getId());
		// With no saved selection the result is just whatever getAssignee returns, null included.
		if (proTaskHisUserSet == null) {
			userIds = (String[]) ArrayUtils.add(userIds, task.getAssignee());
		} else {
			String[] taskIds = proTaskHisUserSet.getNextTaskId().split(",");
			if (taskIds.length == 1) {
				userIds = proTaskHisUserSet.getUserIds().split(",");
				if (StringUtil.isNotEmpty(proTaskHisUserSet.getGroupIds())) {
					groupIds = proTaskHisUserSet.getGroupIds().split(",");
				}
			} else if (taskIds.length > 1) {
				// Several next tasks: group members come first, then saved users not already
				// present, and ids pair with task ids by position. For example, nextTaskId
				// "t1,t2", group members [a,b] and userIds "b,c" give [a,b,c], so taskId t2 yields
				// [b].
				List<String> multipleUserlList = new ArrayList<String>();
				if (StringUtil.isNotEmpty(proTaskHisUserSet.getGroupIds())) {
					for (String groupId : proTaskHisUserSet.getGroupIds()
							.split(",")) {
						multipleUserlList.addAll(bpIdentityService
								.getUserIdsByGroupId(groupId));
					}
				}
				if (StringUtil.isNotEmpty(proTaskHisUserSet.getUserIds())) {
					for (String userId : proTaskHisUserSet.getUserIds().split(
							",")) {
						if (!multipleUserlList.contains(userId)) {
							multipleUserlList.add(userId);
						}
					}
				}
				String[] userIds1 = multipleUserlList
						.toArray(new String[multipleUserlList.size()]);
				for (Integer i = 0; i < taskIds.length; i++) {
					// The length check stops a task id with no user at its position from indexing
					// past the list.
					if (taskId.equals(taskIds[i]) && i < userIds1.length) {
						userIds = (String[]) ArrayUtils.add(userIds,
								userIds1[i]);
						break;
					}
				}
			}
		}
		if (userIds != null || groupIds != null) {
			// groupIds is filled only when there is a single next task. Each group member is
			// appended unless already listed, so a user who is both saved and in a group appears
			// once.
			for (String groupId : groupIds) {
				List<User> users = bpIdentityService
						.getUsersByGroupId(groupId);
				for (User user : users) {
					if (ArrayUtils.contains(userIds, user.getId())) {
						continue;
					} else {
						userIds = (String[]) ArrayUtils.add(userIds,
								user.getId());
					}
				}
			}

		}
		List<String> userList = new ArrayList<String>();
		Collections.addAll(userList, userIds);

		return userList;
	}

	@Override
	public void sendSMS(String proInstId, String userlogid) {
		return;
	}

	@Override
	public String getBusTitle(Object object) {
		return null;
	}

	@Override
	public String getBusCode(Object object) {
		return null;
	}

	@Override
	public boolean validationUserFormData(Map<String, Object> userDataMap) {
		return true;
	}
}
