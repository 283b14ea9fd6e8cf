<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busdefinition/add</title></head><body>
<h1>bpm/busdefinition/add</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
