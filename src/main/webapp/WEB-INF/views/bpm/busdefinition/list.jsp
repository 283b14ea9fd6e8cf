<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busdefinition/list</title></head><body>
<h1>bpm/busdefinition/list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
