<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busentity/detail</title></head><body>
<h1>bpm/busentity/detail</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
