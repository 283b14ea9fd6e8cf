<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/proruntask/finish</title></head><body>
<h1>bpm/proruntask/finish</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
