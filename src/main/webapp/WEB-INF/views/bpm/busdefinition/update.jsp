<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busdefinition/update</title></head><body>
<h1>bpm/busdefinition/update</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
