<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/proruntask/complete</title></head><body>
<h1>bpm/proruntask/complete</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
