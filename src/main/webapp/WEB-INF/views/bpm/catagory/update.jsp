<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>分类 update</title></head><body>
<h1>分类 update</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
