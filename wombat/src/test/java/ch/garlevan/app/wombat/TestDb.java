package ch.garlevan.app.wombat;

import ch.garlevan.app.wombat.DBTEST.ActivateLLMv2;
import ch.garlevan.app.wombat.DBTEST.WbtCreator;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.tpf.dbcreator.JdbcUri;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbMaintModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.CreateLocalUser;
import ch.garlevan.tpf.gwt.srvHib.BaseHibernateUtil;

import it.garlevan.tpf.SQL;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The test database wombat_test on a local MariaDB, made once per test run from the shipped
 * schema through the installer's own modules. Host, user and password come from the system
 * properties wombat.test.dbhost, wombat.test.dbuser and wombat.test.dbpass (127.0.0.1, root and
 * an empty password by default).
 */
public final class TestDb {

    public static final String HOST = System.getProperty("wombat.test.dbhost", "127.0.0.1");
    public static final String USER = System.getProperty("wombat.test.dbuser", "root");
    public static final String PASS = System.getProperty("wombat.test.dbpass", "");
    public static final String DB = System.getProperty("wombat.test.db", "wombat_test");
    public static final String SCHEMA = "src/main/webapp/WEB-INF/sql/wombat-schema.sql";

    private static List<UpdatePerformed> installResults = null;
    private static File tpfDir = null;

    private TestDb() {
    }

    public static String jdbcUri() {
        return JdbcUri.build(HOST, DB, USER, PASS).toUri();
    }

    /**
     * Drops any old test database and makes a new one the way the installer does, once per run.
     * CreateLocalUser (server accounts) and ActivateLLMv2 (licence check) are left out.
     */
    public static synchronized List<UpdatePerformed> install() throws Exception {
        if (installResults == null) {
            Connection master = SQL.openConnection("", JdbcUri.build(HOST, "mysql", USER, PASS).toUri());
            try {
                SQL.execSql(master, "DROP DATABASE IF EXISTS " + SQL.qfld(DB));
            } finally {
                SQL.closeConnection(master);
            }

            Map<String, String> parms = new HashMap<String, String>();
            parms.put("CDB_address", HOST);
            parms.put("CDB_rootuser", USER);
            parms.put("CDB_rootpass", PASS);
            parms.put("CDB_qmDb", DB);
            parms.put("schema", new File(SCHEMA).getAbsolutePath());

            WbtCreator creator = new WbtCreator();
            creator.setContext(request(parms));
            List<BaseDbMaintModule> modules = new ArrayList<BaseDbMaintModule>();
            for (BaseDbMaintModule m : creator.getUpdateSuite()) {
                if (!(m instanceof CreateLocalUser) && !(m instanceof ActivateLLMv2)) {
                    modules.add(m);
                }
            }
            installResults = creator.doUpdate(modules);
        }
        return installResults;
    }

    /**
     * A request that only answers the installer's parameters.
     */
    private static HttpServletRequest request(final Map<String, String> parms) {
        return (HttpServletRequest) Proxy.newProxyInstance(TestDb.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterNames":
                            return Collections.enumeration(parms.keySet());
                        case "getParameter":
                            return parms.get((String) args[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * A folder holding the tpf.properties that BaseHibernateUtil and the database tester read,
     * pointing at the test database.
     */
    public static synchronized File tpfDir() throws Exception {
        if (tpfDir == null) {
            tpfDir = Files.createTempDirectory("wombat-tpf").toFile();
            File webInf = new File(tpfDir, "WEB-INF");
            webInf.mkdirs();
            for (File f : new File[]{new File(tpfDir, "tpf.properties"), new File(webInf, "tpf.properties")}) {
                try (Writer w = new FileWriter(f)) {
                    w.write("JDBC_URL=" + jdbcUri() + "\n");
                }
                f.deleteOnExit();
            }
            webInf.deleteOnExit();
            tpfDir.deleteOnExit();
            System.setProperty(BaseHibernateUtil.SYSPROP_PATH_TO_TPF_PROPERTIES, tpfDir.getAbsolutePath());
        }
        return tpfDir;
    }

    /**
     * The dialer's session factory (Hibernate opens its own connections) on the test database.
     */
    public static SessionFactory dialerFactory() throws Exception {
        install();
        tpfDir();
        return WombatHibUtils.getSessionFactoryForJdbc(jdbcUri());
    }

    /** Saves entities in one transaction on a connection of its own, as the web editors do. */
    public static void save(Object... entities) throws Exception {
        try (Connection cnx = connect()) {
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            for (Object e : entities) {
                s.save(e);
            }
            tx.commit();
            s.close();
        }
    }

    public static Connection connect() throws Exception {
        return SQL.openConnection("", jdbcUri());
    }
}
