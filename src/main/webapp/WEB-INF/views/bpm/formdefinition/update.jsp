<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/formdefinition/update</title></head><body>
<h1>bpm/formdefinition/update</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
