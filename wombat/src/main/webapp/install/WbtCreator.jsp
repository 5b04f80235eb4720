<%@ page session="false" import="ch.garlevan.app.wombat.DBTEST.WbtCreator, ch.garlevan.tpf.dbcreator.JdbcUri, ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed, it.garlevan.tpf.presentation.html.XssFilter, java.util.*, javax.servlet.http.HttpServletRequestWrapper" %><%
    // Creates the database, its account and its rows from the schema file that ships with the application.
    JdbcUri cfg = JdbcUri.buildFromSystemFiles(application);
    final String schema = application.getRealPath("/WEB-INF/sql/wombat-schema.sql");
%><html><head><title>Create the database</title></head><body>
<h1>Create the database</h1>
<%
    if ("POST".equalsIgnoreCase(request.getMethod())) {
        WbtCreator creator = new WbtCreator();
        creator.setContext(new HttpServletRequestWrapper(request) {
            public String getParameter(String name) {
                return "schema".equals(name) ? schema : super.getParameter(name);
            }
            public Enumeration<String> getParameterNames() {
                Set<String> names = new LinkedHashSet<String>(Collections.list(super.getParameterNames()));
                names.add("schema");
                return Collections.enumeration(names);
            }
        });
        for (UpdatePerformed u : creator.doUpdateAll()) {
%><p><b><%= u.success %></b> <%= XssFilter.encodeToHtml(u.updater) %>: <%= XssFilter.encodeToHtml(u.description) %></p>
<%
        }
%><p>Restart the application to start it on the new database.</p>
<%
    }
%><form method="post">
<table>
<tr><td>Database server (host:port)</td><td><input name="CDB_address" value="<%= XssFilter.encodeToHtml(cfg.server) %>"></td></tr>
<tr><td>Administrator account</td><td><input name="CDB_rootuser" value="root"></td></tr>
<tr><td>Administrator password</td><td><input name="CDB_rootpass" type="password"></td></tr>
<tr><td>Database to create</td><td><input name="CDB_qmDb" value="<%= XssFilter.encodeToHtml(cfg.database) %>"></td></tr>
<tr><td>Account to create</td><td><input name="CDB_qmUser" value="<%= XssFilter.encodeToHtml(cfg.user) %>"></td></tr>
<tr><td>Its password</td><td><input name="CDB_qmPass" value="<%= XssFilter.encodeToHtml(cfg.pass) %>"></td></tr>
</table>
<p>The database and account must match JDBC_URL in WEB-INF/tpf.properties.</p>
<input type="submit" value="Create">
</form>
</body></html>
