<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/prodefset/config</title></head><body>
<h1>bpm/prodefset/config</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
