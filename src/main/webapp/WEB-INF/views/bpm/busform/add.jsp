<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busform/add</title></head><body>
<h1>bpm/busform/add</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
