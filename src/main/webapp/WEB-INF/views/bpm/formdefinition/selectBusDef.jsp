<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/formdefinition/selectBusDef</title></head><body>
<h1>bpm/formdefinition/selectBusDef</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
