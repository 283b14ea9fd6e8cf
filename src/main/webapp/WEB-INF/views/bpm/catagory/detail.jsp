<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>bpm/catagory/detail</title></head><body>
<h1>bpm/catagory/detail</h1>
<%@ include file="/WEB-INF/views/common/model.jspf" %>
</body></html>
