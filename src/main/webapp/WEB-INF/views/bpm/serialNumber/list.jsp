<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/serialNumber/list</title></head><body>
<h1>bpm/serialNumber/list</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
