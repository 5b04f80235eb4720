<%@ include file="/WEB-INF/jspf/json.jspf" %>
<% controller.process(request, controller.checkLogin(request, new ch.garlevan.app.wombat.ui.svr.api.json.adaptor.OpeningHourAdaptor()), response); %>
