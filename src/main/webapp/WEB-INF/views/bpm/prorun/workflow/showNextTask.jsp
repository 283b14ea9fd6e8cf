<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*,bap.plugins.bpm.prorun.domain.BpmNextTaskUserGroupForm" %>
<%!
	static String attr(Object value) {
		return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	static String hidden(String name, Object value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + attr(value) + "\">";
	}
%>
<html><head><title>bpm/prorun/workflow/showNextTask</title></head><body>
<h1>bpm/prorun/workflow/showNextTask</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
<%
	// 下一任务：页面的 nextTaskList，单一任务页面时为页面本身的下一任务
	List<Map<String, Object>> nextTasks = (List<Map<String, Object>>) request.getAttribute("nextTaskList");
	if (nextTasks == null) {
		Map<String, Object> single = new HashMap<String, Object>();
		for (String name : new String[] {"nextTaskDefKey", "nextTaskName", "nextProDefId", "nextNodeType"}) {
			single.put(name, request.getAttribute(name));
		}
		nextTasks = Collections.singletonList(single);
	}
	Map<String, String> userTypes = (Map<String, String>) request.getAttribute("nextTaskUserSetMap");
	Map<String, BpmNextTaskUserGroupForm> users = (Map<String, BpmNextTaskUserGroupForm>) request.getAttribute("bpmNextTaskUserGroupFormMap");
	String showTaskType = String.valueOf(request.getAttribute("showTaskType"));
	// 并行网关、条件设置、包容网关：所有下一任务一起提交；其它：每个选择一个表单
	List<List<Map<String, Object>>> forms = new ArrayList<List<Map<String, Object>>>();
	if (Arrays.asList("showTaskParallelGateway", "showTaskFlowCond", "showTaskInclusive").contains(showTaskType)) {
		forms.add(nextTasks);
	} else {
		for (Map<String, Object> nextTask : nextTasks) {
			forms.add(Collections.singletonList(nextTask));
		}
	}
	Object businessKey = request.getAttribute("businessKey");
	for (List<Map<String, Object>> form : forms) {
%>
<form method="post" action="<%= request.getContextPath() %>/prorun/main/completeTask">
<% for (String name : new String[] {"pro_id", "pro_defKey", "proInst_id", "execution_id", "task_id", "businessKey", "currentTaskDefKey",
		"currentNeedCompleteTaskDefKey", "curProRunState", "gateWayTranMode", "startUserId"}) { %>
<%= hidden(name, request.getAttribute(name)) %>
<% } %>
<%= hidden("bizEntityId", businessKey) %><%= hidden("currentBusinessKey", businessKey) %>
<% for (String name : new String[] {"bizEntityTitle", "busEntityTitle", "busEntityFieldNameCode", "busEntityFieldValueCode"}) { %>
<%= hidden(name, request.getParameter(name)) %>
<% } %>
<% if (form.size() == 1 && form.get(0).get("key") != null) { %>
<p>选择：<%= attr(form.get(0).get("value")) %></p><%= hidden("BPM_flowCondVar_", form.get(0).get("key")) %>
<% } %>
<% for (Map<String, Object> nextTask : form) {
	BpmNextTaskUserGroupForm user = users.get(nextTask.get("nextTaskDefKey"));
	if (user == null) { %>
<p>下一步：<%= attr(nextTask.get("nextTaskName")) %></p>
<% continue; } %>
<fieldset><legend>下一任务：<%= attr(nextTask.get("nextTaskName")) %></legend>
<%= hidden("nextTaskDefKey", nextTask.get("nextTaskDefKey")) %><%= hidden("nextTaskName", nextTask.get("nextTaskName")) %>
<%= hidden("nextProDefId", nextTask.get("nextProDefId")) %><%= hidden("nextNodeType", nextTask.get("nextNodeType")) %>
<%= hidden("userType", userTypes.get(nextTask.get("nextTaskDefKey"))) %>
<label>人员 <input name="userIds" value="<%= attr(user.getUserIds()) %>"></label>
<label>人员名称 <input name="userNames" value="<%= attr(user.getUserNames()) %>"></label>
<label>角色 <input name="groupIds" value="<%= attr(user.getGroupIds()) %>"></label>
<label>角色名称 <input name="groupNames" value="<%= attr(user.getGroupNames()) %>"></label>
<% if (user.getDynamicUserIds() != null || user.getDynamicGroupIds() != null) { %>
<p>可选人员：<%= attr(user.getDynamicUserIds()) %>（<%= attr(user.getDynamicUserNames()) %>），角色：<%= attr(user.getDynamicGroupIds()) %>（<%= attr(user.getDynamicGroupNames()) %>）</p>
<% } %>
</fieldset>
<% } %>
<% if (!Boolean.TRUE.equals(request.getAttribute("noShowOpinion"))) { %>
<label>意见 <textarea name="BPM_commentType_approve"><%= attr(request.getAttribute("userOpinion")) %></textarea></label>
<% } %>
<button type="submit">提交</button>
</form>
<% } %>
</body></html>
