<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/formdefinition/list</title></head><body>
<h1>bpm/formdefinition/list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
