/*
 * Checks LogOn.autenticaUserRpc against the external sources chosen by auth.externalSource: an
 * in-memory LDAP directory, a JDK HttpServer answering JSON queries and an Apache XML-RPC server
 * exposing QMAuth. Class setup installs the database and seeds one local user, and every test
 * shares that connection. logon builds the settings from key=value strings, and refused expects a
 * LogonException. Each responder listens on a free port and is stopped in a finally block.
 */
package ch.garlevan.app.wombat.cfg;

import ch.garlevan.app.wombat.TestDb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.transaction.user.LogOn;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The external logon sources LogOn picks by auth.externalSource, each against a local responder.
 * LogOn.autenticaUserRpc takes the auth.* settings from its caller.
 */
public class ExternalLogonTest {

    /**
     * Shared by every test and closed once after the class.
     */
    static Connection conn;
    /**
     * Set by the JSON handler, so the test can inspect the query that LogOn sent.
     */
    static String lastJsonQuery = "";

    @BeforeClass
    public static void db() throws Exception {
        TestDb.install();
        conn = TestDb.connect();
        // The local password differs from the one in the directory, so each assertion shows which
        // source checked the password.
        SQL.execSql(conn, "INSERT INTO arch_users (login, `PASSWORD`, pversion, psalt, real_name, abilitato, email, masterkey, classe,"
                + " chiavi_utente, n_logon, commento, token, sys_optilock) VALUES ('alice', 'localpw', 1, '', 'Alice', 1, '', 0, 2, '', 0, '', '', 0)");
    }

    @AfterClass
    public static void close() {
        SQL.closeConnection(conn);
    }

    static LUser logon(String login, String pw, String... props) throws Exception {
        // "wbt-1" is the system id; the JSON test checks that it is forwarded, and QMAuth refuses
        // any other.
        return new LogOn(conn).autenticaUserRpc(login, pw, "wbt-1", LProperties.setup(props));
    }

    static void refused(String login, String pw, String... props) throws Exception {
        try {
            logon(login, pw, props);
            // fail throws AssertionError, not LogonException, so a logon that succeeds escapes the
            // empty catch and fails the test.
            fail(login + " logged on");
        } catch (LogonException expected) {
        }
    }

    @Test
    public void ldap() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        // The directory holds a base entry, an organizational unit and one person entry that has
        // its own password.
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
                "sn: A", "userPassword: ldappw");
        ds.startListening();
        try {
            // The bind DN template substitutes the login, and the admin account is on the ignore
            // list.
            String[] props = {"auth.externalSource=LDAP", "auth.ldapServerUrl=ldap://127.0.0.1:" + ds.getListenPort(),
                    "auth.ldapBind=uid=${login},ou=people,dc=example,dc=com", "auth.ldapBase=ou=people,dc=example,dc=com",
                    "auth.ldapQuery=(uid=${login})", "auth.ldapLoginAttr=uid", "auth.ldapIgnoreUsers=admin"};
            assertEquals("Alice", logon("alice", "ldappw", props).getRealName());
            // With LDAP configured, the local password is refused for a user the directory holds.
            refused("alice", "localpw", props);
            // Users the source ignores log on with their local password.
            assertEquals("1", logon("admin", "admin", props).getUserId());
            refused("admin", "wrong", props);
        } finally {
            ds.shutDown(true);
        }
    }

    @Test
    public void json() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/auth", ex -> {
            // The query parameter holds URL-encoded JSON; the "query=" prefix is stripped before
            // decoding.
            lastJsonQuery = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^query=", ""), StandardCharsets.UTF_8);
            JsonNode q = new ObjectMapper().readTree(lastJsonQuery);
            String login = q.get("login").asText();
            // The admin account gets "D", a password equal to the login plus "pw" gets "A", and
            // anything else gets "F".
            String type = login.equals("admin") ? "D" : q.get("password").asText().equals(login + "pw") ? "A" : "F";
            byte[] out = ("{\"response\":\"" + type + "\",\"realname\":\"Jane Doe\",\"email\":\"jane@x\","
                    + "\"classname\":\"USERS\",\"keys\":\"-RT\"}").getBytes(StandardCharsets.UTF_8);
            // The length is sent in advance, so the body must be exactly these bytes.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        try {
            String[] props = {"auth.externalSource=json", "auth.jsonServerUrl=http://127.0.0.1:" + http.getAddress().getPort() + "/auth"};
            // An authoritative answer enrols the user it names.
            LUser jane = logon("jane", "janepw", props);
            assertEquals("Jane Doe USERS -RT", jane.getRealName() + " " + jane.getNomeClasse() + " " + jane.getChiaviUtente());
            assertEquals("wbt-1", new ObjectMapper().readTree(lastJsonQuery).get("systemId").asText());
            // Exactly one row exists for the enrolled login, marked with the comment 'RPC auth'.
            assertEquals("1", SQL.selectScalare(conn, "SELECT COUNT(*) FROM arch_users WHERE login = 'jane' AND commento = 'RPC auth'"));
            refused("jane", "x", props);
            // The responder answers "D" for admin, and the logon still succeeds with the local
            // password.
            assertEquals("1", logon("admin", "admin", props).getUserId());
        } finally {
            http.stop(0);
        }
    }

    /** The XML-RPC method QMAuth.auth: status, real name, email, class, keys. */
    public static class QMAuth {
        /**
         * Public, with a no-argument constructor, so that PropertyHandlerMapping can build it; it
         * is called as QMAuth.auth. The profile fields are the same for every call; only the
         * status depends on the system id and password.
         */
        public Object[] auth(String systemId, String login, String pw) {
            boolean ok = systemId.equals("wbt-1") && pw.equals(login + "pw");
            return new Object[]{ok ? "A" : "F", "Rita Rpc", "rita@x", "ADMIN", ""};
        }
    }

    @Test
    public void xmlRpc() throws Exception {
        WebServer ws = new WebServer(0);
        PropertyHandlerMapping handlers = new PropertyHandlerMapping();
        handlers.addHandler("QMAuth", QMAuth.class);
        ws.getXmlRpcServer().setHandlerMapping(handlers);
        ws.start();
        try {
            // The server URL is given under default.authRpcServerUrl, not under an auth.* key.
            String[] props = {"auth.externalSource=xmlrpc", "default.authRpcServerUrl=http://127.0.0.1:" + ws.getPort() + "/RPC2"};
            LUser rita = logon("rita", "ritapw", props);
            assertEquals("Rita Rpc ADMIN", rita.getRealName() + " " + rita.getNomeClasse());
            refused("rita", "x", props);
        } finally {
            ws.shutdown();
        }
    }
}
