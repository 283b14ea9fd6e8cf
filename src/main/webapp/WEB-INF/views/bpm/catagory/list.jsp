<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>分类 list</title></head><body>
<h1>分类 list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
<p>数据：<a href="${pageContext.request.contextPath}/rest/catagory">/rest/catagory</a></p>
</body></html>
