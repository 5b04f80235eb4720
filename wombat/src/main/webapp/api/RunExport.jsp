<%@ include file="/WEB-INF/jspf/api.jspf" %>
<% controller.process(request, new ch.garlevan.app.wombat.ui.shared.msg.api.RunExportMsg(), response); %>
