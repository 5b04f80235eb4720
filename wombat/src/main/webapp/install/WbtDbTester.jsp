<%@ page session="false" import="ch.garlevan.app.wombat.DBTEST.WbtDbTester" %><%
    // Checks the database named in tpf.properties; a POST approves the licence first.
    WbtDbTester tester = new WbtDbTester();
    if ("POST".equalsIgnoreCase(request.getMethod())) {
        tester.approveLicense(application);
    }
    WbtDbTester.Results result = tester.runCheck(application);
%><html><head><title>Database check</title></head><body>
<h1>Database check</h1>
<p>Result: <b><%= result %></b> (database version required: <%= tester.getCurrentDbVersion() %>)</p>
<% if (result == WbtDbTester.Results.NO_DB) { %><p><a href="WbtCreator.jsp">Create the database</a></p><% } %>
<% if (result == WbtDbTester.Results.DB_NEEDS_UPGRADE) { %><p><a href="WbtUpdater.jsp">Update the database</a></p><% } %>
<% if (result == WbtDbTester.Results.APPROVE_LICENSE) { %><form method="post"><input type="submit" value="Approve the licence"></form><% } %>
</body></html>
