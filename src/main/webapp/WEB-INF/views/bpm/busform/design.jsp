<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/busform/design</title></head><body>
<h1>bpm/busform/design</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
