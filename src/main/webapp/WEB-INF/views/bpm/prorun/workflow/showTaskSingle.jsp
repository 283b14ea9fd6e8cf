<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/prorun/workflow/showTaskSingle</title></head><body>
<h1>bpm/prorun/workflow/showTaskSingle</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
