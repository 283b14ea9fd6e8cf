<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busform/preView</title></head><body>
<h1>bpm/busform/preView</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
