<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>分类 detail</title></head><body>
<h1>分类 detail</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
