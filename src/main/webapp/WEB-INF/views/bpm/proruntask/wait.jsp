<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/proruntask/wait</title></head><body>
<h1>bpm/proruntask/wait</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
