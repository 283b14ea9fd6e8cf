<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/prorun/onlinetable/ueditor/staffTree</title></head><body>
<h1>bpm/prorun/onlinetable/ueditor/staffTree</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
