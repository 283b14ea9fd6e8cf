/*
 * Manages identity links and identity-store lookups for Activiti process definitions, process
 * instances and tasks. Links are read from the repository, runtime or task service, then turned
 * into group or user ids, or full Group and User objects, by four private helpers. Those helpers
 * skip links that lack the relevant id. Group and user records come from the identity service's
 * queries. Starter registration also writes the start user and business key straight into the
 * engine's history and runtime tables through baseDao.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.IdentityLinkType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程 身份服务类
 * 
 * 支持成员:
 * 1、流程组相关操作
 * 2、流程用户相关操作
 */
@Service
public class BPIdentityServiceImpl extends BaseService implements
		BPIdentityService {

	@Autowired
	private IdentityService identityService;

	@Autowired
	private RuntimeService runtimeService;

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private HistoryService historyService;

	@Override
	@Transactional
	public void addStarterGroupOfProDef(String proDefId, String groupId) {
		// Adds the group as a candidate starter of the definition; the link is read back by
		// getIdentityLinksByProDefId.
		repositoryService.addCandidateStarterGroup(proDefId, groupId);
	}

	@Override
	@Transactional
	public void addStarterUserOfProDef(String proDefId, String userId) {
		repositoryService.addCandidateStarterUser(proDefId, userId);
	}

	@Override
	@Transactional
	public List<Group> getGroupsByProDefId(String proDefId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProDefId(proDefId);
		List<Group> groups = getGroupsByIdentityLinks(identityLinks);
		return groups;
	}

	@Override
	@Transactional
	public List<String> getGroupIdsByProDefId(String proDefId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProDefId(proDefId);
		List<String> groupIds = getGroupIdsByIdentityLinks(identityLinks);
		return groupIds;
	}

	@Override
	@Transactional
	public List<User> getUsersByProDefId(String proDefId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProDefId(proDefId);
		List<User> users = getUsersByIdentityLinks(identityLinks);
		return users;
	}

	@Override
	@Transactional
	public List<String> getUserIdsByProDefId(String proDefId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProDefId(proDefId);
		List<String> userIds = getUserIdsByIdentityLinks(identityLinks);
		return userIds;
	}

	@Override
	@Transactional
	public void delIdentityLinksByProDefId(String proDefId) {
		// Each link is checked for both a group id and a user id, and whichever is non-empty is
		// removed as a candidate starter of the definition.
		List<IdentityLink> identityLinks = getIdentityLinksByProDefId(proDefId);
		for (IdentityLink identityLink : identityLinks) {
			String groupId = identityLink.getGroupId();
			if (StringUtil.isNotEmpty(groupId)) {
				repositoryService
						.deleteCandidateStarterGroup(proDefId, groupId);
			}
			String userId = identityLink.getUserId();
			if (StringUtil.isNotEmpty(userId)) {
				repositoryService.deleteCandidateStarterUser(proDefId, userId);
			}
		}
	}

	@Override
	@Transactional
	public void addUserOfProInst(String proInstId, String userId) {
		// Records the user as a PARTICIPANT of the running instance rather than as a candidate.
		runtimeService.addUserIdentityLink(proInstId, userId,
				IdentityLinkType.PARTICIPANT);
	}

	@Override
	@Transactional
	public List<Group> getGroupsByProInstId(String proInstId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProInstId(proInstId);
		List<Group> groups = getGroupsByIdentityLinks(identityLinks);
		return groups;
	}

	@Override
	@Transactional
	public List<String> getGroupIdsByProInstId(String proInstId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProInstId(proInstId);
		List<String> groupIds = getGroupIdsByIdentityLinks(identityLinks);
		return groupIds;
	}

	@Override
	@Transactional
	public List<User> getUsersByProInstId(String proInstId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProInstId(proInstId);
		List<User> users = getUsersByIdentityLinks(identityLinks);
		return users;
	}

	@Override
	@Transactional
	public List<String> getUserIdsByProInstId(String proInstId) {
		List<IdentityLink> identityLinks = getIdentityLinksByProInstId(proInstId);
		List<String> userIds = getUserIdsByIdentityLinks(identityLinks);
		return userIds;
	}

	@Override
	@Transactional
	public void addGroupOfTask(String taskId, String groupId) {
		// Adds a candidate-type group link; the overload below lets the caller choose the link
		// type instead.
		taskService.addCandidateGroup(taskId, groupId);
	}

	@Override
	@Transactional
	public void addGroupOfTask(String taskId, String groupId,
			String identityLinkType) {
		taskService.addGroupIdentityLink(taskId, groupId, identityLinkType);
	}

	@Override
	@Transactional
	public void addUserOfTask(String taskId, String userId) {
		taskService.addCandidateUser(taskId, userId);
	}
	
	@Override
	@Transactional
	public void delUserOfTask(String taskId, String userId) {
		// Removes only the user's candidate link on the task; links of other types stay.
		taskService.deleteCandidateUser(taskId, userId);
	}

	@Override
	@Transactional
	public void addUserOfTask(String taskId, String userId,
			String identityLinkType) {
		taskService.addUserIdentityLink(taskId, userId, identityLinkType);
	}

	@Override
	@Transactional
	public List<Group> getGroupsByTaskId(String taskId) {
		List<IdentityLink> identityLinks = getIdentityLinksByTaskId(taskId);
		List<Group> groups = getGroupsByIdentityLinks(identityLinks);
		return groups;
	}

	@Override
	@Transactional
	public List<String> getGroupIdsByTaskId(String taskId) {
		List<IdentityLink> identityLinks = getIdentityLinksByTaskId(taskId);
		List<String> groupIds = getGroupIdsByIdentityLinks(identityLinks);
		return groupIds;
	}

	@Override
	@Transactional
	public List<User> getUsersByTaskId(String taskId) {
		List<IdentityLink> identityLinks = getIdentityLinksByTaskId(taskId);
		List<User> users = getUsersByIdentityLinks(identityLinks);
		return users;
	}

	@Override
	@Transactional
	public List<String> getUserIdsByTaskId(String taskId) {
		List<IdentityLink> identityLinks = getIdentityLinksByTaskId(taskId);
		List<String> userIds = getUserIdsByIdentityLinks(identityLinks);
		return userIds;
	}

	@Override
	@Transactional
	public void delIdentityLinksByTaskId(String taskId) {
		// Each id found is removed through the candidate-deletion calls, whatever type the link
		// carried.
		List<IdentityLink> identityLinks = getIdentityLinksByTaskId(taskId);
		for (IdentityLink identityLink : identityLinks) {
			String groupId = identityLink.getGroupId();
			if (StringUtil.isNotEmpty(groupId)) {
				taskService.deleteCandidateGroup(taskId, groupId);
			}
			String userId = identityLink.getUserId();
			if (StringUtil.isNotEmpty(userId)) {
				taskService.deleteCandidateUser(taskId, userId);
			}
		}
	}

	@Override
	@Transactional
	public UserQuery getUserQuery() {
		UserQuery userQuery = identityService.createUserQuery();
		return userQuery;
	}

	@Override
	@Transactional
	public GroupQuery getGroupQuery() {
		GroupQuery groupQuery = identityService.createGroupQuery();
		return groupQuery;
	}

	@Override
	@Transactional
	public User getUserByUserId(String userId) {
		// singleResult yields null when no user has this id.
		User user = getUserQuery().userId(userId).singleResult();
		return user;
	}

	@Override
	@Transactional
	public Group getGroupByGroupId(String groupId) {
		Group group = getGroupQuery().groupId(groupId).singleResult();
		return group;
	}

	@Override
	@Transactional
	public List<Group> getGroupsByUserId(String userId) {
		List<Group> groups = getGroupQuery().groupMember(userId).list();
		return groups;
	}

	@Override
	@Transactional
	public Long getUsersSizeByGroupId(String groupId) {
		// Counts members in the identity store without loading the User objects.
		Long usersSize = getUserQuery().memberOfGroup(groupId).count();
		return usersSize;
	}

	@Override
	@Transactional
	public List<User> getUsersByGroupId(String groupId) {
		List<User> users = getUserQuery().memberOfGroup(groupId).list();
		return users;
	}

	@Override
	@Transactional
	public List<String> getUserIdsByGroupId(String groupId) {
		// Loads the full member list and keeps only the ids, so the result follows
		// getUsersByGroupId's order.
		List<String> userIds = new ArrayList<String>();
		List<User> users = getUsersByGroupId(groupId);
		for (User user : users) {
			userIds.add(user.getId());
		}
		return userIds;
	}

	@Override
	@Transactional
	public void setAuthenticatedUserId(String userId) {
		// Sets the engine's authenticated user for the current thread; later engine calls on the
		// same thread run as this user until it is changed.
		identityService.setAuthenticatedUserId(userId);
	}

	@Override
	@Transactional
	public List<IdentityLink> getIdentityLinksByProDefId(String proDefId) {
		List<IdentityLink> identityLinks = repositoryService
				.getIdentityLinksForProcessDefinition(proDefId);
		return identityLinks;
	}

	@Override
	@Transactional
	public void addStarterIdentityLinkByProInstId(String proInstId,
			String userId, String businessKey) {
		// Scans the instance's runtime links for any STARTER type. If one exists, nothing is
		// written, so repeated calls register only the first starter.
		List<IdentityLink> identityLinks = getIdentityLinksByProInstId(proInstId);
		Boolean haveStarterBoolean = false;
		for (IdentityLink identityLink : identityLinks) {
			if (IdentityLinkType.STARTER.equals(identityLink.getType())) {
				haveStarterBoolean = true;
				break;
			}
		}
		if (!haveStarterBoolean) {
			// The authenticated user is set before the link is added, so engine work done during
			// the insert is attributed to this user.
			setAuthenticatedUserId(userId);
			runtimeService.addUserIdentityLink(proInstId, userId,
					IdentityLinkType.STARTER);

			// In the history table the process-instance row is the one whose ID_ equals its
			// PROC_INST_ID_. Both columns are matched to proInstId so that only this row gets the
			// start user and business key.
			baseDao.execNoResultSql("UPDATE ACT_HI_PROCINST SET START_USER_ID_= ?, BUSINESS_KEY_= ?"
					+ " WHERE PROC_INST_ID_= ? AND ID_= ?",
					new Object[] { userId, businessKey, proInstId, proInstId });
			
			// Updates the root execution, whose id also equals the instance id, so the runtime
			// business key matches the history row written above.
			baseDao.execNoResultSql("UPDATE ACT_RU_EXECUTION SET BUSINESS_KEY_= ?"
					+ " WHERE PROC_INST_ID_= ? AND ID_= ?",
					new Object[] { businessKey, proInstId, proInstId });
		}
	}

	@Override
	@Transactional
	public List<IdentityLink> getIdentityLinksByProInstId(String proInstId) {
		List<IdentityLink> identityLinks = runtimeService
				.getIdentityLinksForProcessInstance(proInstId);
		return identityLinks;
	}

	@Override
	@Transactional
	public List<IdentityLink> getIdentityLinksByTaskId(String taskId) {
		List<IdentityLink> identityLinks = taskService
				.getIdentityLinksForTask(taskId);
		return identityLinks;
	}

	@Override
	@Transactional
	public List<HistoricIdentityLink> getHisIdentityLinksByProInstId(
			String proInstId) {
		List<HistoricIdentityLink> historicIdentityLinks = historyService
				.getHistoricIdentityLinksForProcessInstance(proInstId);
		return historicIdentityLinks;
	}

	@Override
	@Transactional
	public List<HistoricIdentityLink> getHisIdentityLinksByTaskId(String taskId) {
		List<HistoricIdentityLink> historicIdentityLinks = historyService
				.getHistoricIdentityLinksForTask(taskId);
		return historicIdentityLinks;
	}

	@Override
	@Transactional
	public boolean isExistsUser(String userId, String password) {
		// checkPassword is true only when the user exists and the password matches; an unknown
		// user gives false.
		boolean checkPassword = identityService.checkPassword(userId, password);
		return checkPassword;
	}

	private List<Group> getGroupsByIdentityLinks(
			List<IdentityLink> identityLinks) {
		// Each link with a group id is resolved through getGroupByGroupId. An id with no stored
		// group adds a null entry, and a group linked twice, for example under two link types,
		// appears twice.
		List<Group> groups = new ArrayList<Group>();
		for (IdentityLink identityLink : identityLinks) {
			String groupId = identityLink.getGroupId();
			if (StringUtil.isNotEmpty(groupId)) {
				Group group = getGroupByGroupId(groupId);
				groups.add(group);
			}
		}
		return groups;
	}

	private List<String> getGroupIdsByIdentityLinks(
			List<IdentityLink> identityLinks) {
		// Keeps order and duplicates from the link list. Links that carry only a user id are
		// skipped.
		List<String> groupIds = new ArrayList<String>();
		for (IdentityLink identityLink : identityLinks) {
			String groupId = identityLink.getGroupId();
			if (StringUtil.isNotEmpty(groupId)) {
				groupIds.add(groupId);
			}
		}
		return groupIds;
	}

	private List<User> getUsersByIdentityLinks(List<IdentityLink> identityLinks) {
		// Users are resolved one query per link, so a missing user adds null and a user holding
		// several links appears once per link.
		List<User> users = new ArrayList<User>();
		for (IdentityLink identityLink : identityLinks) {
			String userId = identityLink.getUserId();
			if (StringUtil.isNotEmpty(userId)) {
				User user = getUserByUserId(identityLink.getUserId());
				users.add(user);
			}
		}
		return users;
	}

	private List<String> getUserIdsByIdentityLinks(
			List<IdentityLink> identityLinks) {
		// Same filtering as the group-id helper, but on user ids. For example, a task with one
		// candidate group and two candidate users gives two ids.
		List<String> userIds = new ArrayList<String>();
		for (IdentityLink identityLink : identityLinks) {
			String userId = identityLink.getUserId();
			if (StringUtil.isNotEmpty(userId)) {
				userIds.add(userId);
			}
		}
		return userIds;
	}
}
