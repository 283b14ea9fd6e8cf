<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>数据字典 list</title></head><body>
<h1>数据字典 list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
<p>数据：<a href="${pageContext.request.contextPath}/rest/datadict">/rest/datadict</a></p>
</body></html>
