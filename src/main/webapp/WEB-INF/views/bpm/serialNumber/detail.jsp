<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>流水号 detail</title></head><body>
<h1>流水号 detail</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
