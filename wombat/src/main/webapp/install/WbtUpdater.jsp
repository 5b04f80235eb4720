<%@ page session="false" import="ch.garlevan.app.wombat.DBTEST.WbtUpdater, ch.garlevan.tpf.dbcreator.JdbcUri, ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed, it.garlevan.tpf.presentation.html.XssFilter" %><html><head><title>Update the database</title></head><body>
<h1>Update the database</h1>
<%
    // Brings the database named in tpf.properties up to the latest version.
    if ("POST".equalsIgnoreCase(request.getMethod())) {
        WbtUpdater updater = new WbtUpdater();
        updater.setJdbcUri(JdbcUri.buildFromSystemFiles(application).toUri());
        for (UpdatePerformed u : updater.doUpdateAll()) {
%><p><b><%= u.success %></b> <%= XssFilter.encodeToHtml(u.updater) %>: <%= XssFilter.encodeToHtml(u.description) %></p>
<%
        }
%><p>Restart the application to start it on the updated database.</p>
<%
    }
%><form method="post"><p>Database version required: <%= WbtUpdater.getMaxUpdateVersion() %></p><input type="submit" value="Update"></form>
</body></html>
