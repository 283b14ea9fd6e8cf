<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>数据字典 add</title></head><body>
<h1>数据字典 add</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
