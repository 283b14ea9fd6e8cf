<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>流水号 update</title></head><body>
<h1>流水号 update</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
