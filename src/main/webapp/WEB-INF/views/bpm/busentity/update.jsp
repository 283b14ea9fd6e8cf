<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busentity/update</title></head><body>
<h1>bpm/busentity/update</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
