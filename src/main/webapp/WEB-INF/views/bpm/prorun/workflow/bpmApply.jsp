<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/prorun/workflow/bpmApply</title></head><body>
<h1>bpm/prorun/workflow/bpmApply</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
<%-- 提交、打回再办、任务跳转：选择下一任务的页面，带上本页的业务标题与编号 --%>
<% String applyParams = "";
	for (String[] name : new String[][] {{"bizEntityTitle", "busEntityTitle"}, {"busEntityTitle", "busEntityTitle"},
			{"busEntityFieldNameCode", "busEntityFieldNameCode"}, {"busEntityFieldValueCode", "busEntityFieldValueCode"}}) {
		Object value = request.getAttribute(name[1]);
		applyParams += "&" + name[0] + "=" + java.net.URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
	}
	for (String url : new String[] {"selectNextTaskURL", "showTaskReturnAgainURL", "showTaskJumpURL"}) {
		Object address = request.getAttribute(url);
		if (address != null && !"".equals(address)) { %>
<p><a href="<%= (request.getContextPath() + "/" + address + applyParams).replace("&", "&amp;") %>"><%= url %></a></p>
<% } } %>
</body></html>
