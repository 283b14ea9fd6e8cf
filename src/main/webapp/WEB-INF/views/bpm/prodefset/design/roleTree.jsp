<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/prodefset/design/roleTree</title></head><body>
<h1>bpm/prodefset/design/roleTree</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
