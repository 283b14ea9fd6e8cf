<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>流水号 list</title></head><body>
<h1>流水号 list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
<p>数据：<a href="${pageContext.request.contextPath}/rest/serialnumber">/rest/serialnumber</a></p>
</body></html>
