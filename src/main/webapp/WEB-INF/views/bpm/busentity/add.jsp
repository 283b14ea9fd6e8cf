<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busentity/add</title></head><body>
<h1>bpm/busentity/add</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
