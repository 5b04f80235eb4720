package ch.garlevan.tpf.gwt.srvHib.testers;

import ch.garlevan.tpf.gwt.srvHib.BaseHibernateUtil;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLDialect;
import org.junit.After;

/**
 * Helper class for testing with Junit and Hibernate.
 * <br>
 * Remember to create a <code>@BeforeClass</code> method in your test,
 * where you should call the <code>checkDB</code> method
 * of this class, like in this example:
 * { @code
     @BeforeClass
     public static void setUpClass() throws Exception {
         HibernateTester.checkDB("myDbName", new MySQLDialect(), HibernateUtil);
     }
   }
 */
public abstract class AbstractHibernateDatabaseTester extends Junit4TestHelper {

    /**
     * Static so the factory built in checkDB from a BeforeClass method is shared by every test
     * instance.
     */
    public static SessionFactory sf       = null;
    public Session  hibSess         = null;

    public Transaction tx = null;

    // Añadir esta línea en la clase derivada
    public BaseIntegrationLib integrationLib = null;

    // Used to keep track of object creations across tests.
    int lastObjectCounter = 1;

    /**
     * Allows a developer to regenerate a fresh test database. <br>
     * The test database is dropped, created again and filled
     * with the schema generated from the hibernate configuration.
     *
     * <br>
     * Remember: Your user must have schema creation rights!
     *
     * @param dbName The name of the database; the test database name is derived from it
     * @param dialect The hibernate dialect, for example "new MySQLDialect()"
     * @param utils The hibernate helper for your everyday persistence
     * @throws java.lang.Exception
     */
    public static void checkDB(String dbName, Dialect dialect, BaseHibernateUtil utils)
        throws Exception {

        // Get the session factory
        sf = utils.forceSessionfactoryForDebug();
        // Schema scripts are generated from this configuration; the creation script always uses
        // MySQL syntax whatever dialect is passed.
        Configuration c = utils.getCurrentHibernateConfiguration();

        // Create script
        String[] sqlCreate = c.generateSchemaCreationScript(new MySQLDialect());

        // Connect to the DB
        Session builderSession = sf.openSession();
        // The raw JDBC connection is used because DROP, CREATE and USE DATABASE are plain SQL, not
        // mapped entities.
        Connection conn = builderSession.connection(); // open the connection


        long now = System.currentTimeMillis();
        // The test database name is the given name plus "_test", so "shop" rebuilds "shop_test"
        // and leaves "shop" alone.
        SQL.execSql(conn, "DROP DATABASE IF EXISTS " + getTestDbName(dbName));
        SQL.execSql(conn, "CREATE DATABASE " + getTestDbName(dbName));
        SQL.execSql(conn, "USE " + getTestDbName(dbName));
        // Statements run one by one in generated order, so tables exist before the constraints
        // that refer to them.
        runStatements(conn,sqlCreate);

        long took = System.currentTimeMillis()-now;

        System.out.println("Database rebuilt from scratch in: " + took + " ms (" + sqlCreate.length + " statemets)");

        builderSession.close();
    }

    /**
     * Utility to run the whole series of SQL commands
     * @param conn
     * @param sqlStatements
     * @throws TechException
     */
    private static void runStatements(Connection conn, String[] sqlStatements)
        throws TechException {

        String statetmetsAll = "";

        for(int i=0; i<sqlStatements.length;i++) {
            SQL.execSql(conn, sqlStatements[i]);
        }
    }

    public static void tearDownClass() throws Exception {
        sf.close();
    }

    /**
     * Mantener el SetUp y el TearDown de esta manera!!!
     */

    public void setUp(String dbName, BaseIntegrationLib inteLib) {
        // Each test gets its own session and open transaction; reSession commits and replaces
        // them.
        hibSess         = sf.openSession();

        tx = hibSess.beginTransaction();

        try {
            Connection conn = hibSess.connection();
            // Switches this connection to the test database; a failure stops the test, so it
            // never runs against whatever database the connection already uses.
            SQL.execSql(conn, "USE " + getTestDbName(dbName));
        } catch (TechException e) {
            throw new RuntimeException(U.stringifyException(e), e);
        }

        // The integration helper is reset with the new session and the counter kept from earlier
        // tests, so generated names stay unique across tests.
        integrationLib = inteLib;

        // Reset the IntegrationLib
        integrationLib.init(hibSess, lastObjectCounter);

        // Init things that must be done before test.
        initBeforeTest();
    }


    @After
    public void tearDown() {
        markTestEnded();
        cleanupAfterTest();

        // The counter is copied back before the helper is dropped; otherwise the next test would
        // restart numbering and may repeat names.
        lastObjectCounter = integrationLib.objcounter;
        integrationLib = null;

        // This closes only the test's session; the shared static factory stays open for later
        // tests in the same class.
        hibSess.close();
    }


    /**
     * Override the following methods if you need to pull database
     * data that must be available for your tests.
     */
    public void initBeforeTest() {}
    public void cleanupAfterTest()  {}

    /**
     * Commits the current transaction if needed, then opens a new
     * session with a new transaction.
     */
    public void reSession() {
        // A transaction already committed by the test is not committed twice.
        if (!tx.wasCommitted()) tx.commit();
        hibSess.close();

        // Force to read data chatch
        hibSess         = sf.openSession();
        tx              = hibSess.beginTransaction();
    }


     public static String getTestDbName(String in) {
         return in +"_test";
     }
}
