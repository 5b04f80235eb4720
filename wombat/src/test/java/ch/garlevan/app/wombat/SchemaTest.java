/*
 * Checks the schema that TestDb installs from the shipped SQL, in four ways: the installer's
 * results, the database tester, the Hibernate mappings and the web session factory. setUp installs
 * the database once per run and writes the tpf.properties that BaseHibernateUtil reads, so each
 * test can rely on both. The licence test changes shared state: once it has approved the licence,
 * runCheck answers OK.
 */
package ch.garlevan.app.wombat;

import ch.garlevan.app.wombat.DBTEST.WbtDbTester;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbTester;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;
import ch.garlevan.tpf.gwt.srvHib.containers.LHLicense;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import it.garlevan.tpf.common.containers.LUser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SchemaTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The install happens once per run; later calls, here or in other classes, return the
        // stored results.
        TestDb.install();
        // Sets the system property that points BaseHibernateUtil at this folder, so the web
        // factory used below reaches the test database.
        TestDb.tpfDir();
    }

    @Test
    public void installerLoadsTheShippedSchema() throws Exception {
        // Returns the stored results of the one install, so this checks that run.
        List<UpdatePerformed> results = TestDb.install();
        // Four modules: the creator's suite less the two that TestDb leaves out.
        assertEquals(4, results.size());
        for (UpdatePerformed u : results) {
            // The message names the failing updater and its description.
            assertEquals(u.updater + ": " + u.description, UpdatePerformed.State.OK, u.success);
        }
    }

    @Test
    public void newSystemIsCurrentAndAsksToApproveTheLicence() throws Exception {
        final File dir = TestDb.tpfDir();
        // A context that answers only getRealPath, resolved under the tpf folder; any other call
        // throws, so the test fails if the tester needs more.
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getRealPath")) {
                        return new File(dir, (String) args[0]).getPath();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        WbtDbTester tester = new WbtDbTester();
        // A new system is otherwise current but waits for the licence to be approved; after
        // approval the same check returns OK.
        assertEquals(BaseDbTester.Results.APPROVE_LICENSE, tester.runCheck(ctx));
        tester.approveLicense(ctx);
        assertEquals(BaseDbTester.Results.OK, tester.runCheck(ctx));
    }

    /**
     * Every table and column of the 22 mappings exists in the shipped schema. HopperEP and
     * HopperTrunk are never stored and have no table.
     */
    @Test
    public void everyMappedColumnIsInTheSchema() throws Exception {
        // Loads the configuration WombatHibUtils uses and builds its mappings without a session
        // factory, so tables and columns can be listed.
        Configuration cfg = WombatHibUtils.loadConfiguration();
        cfg.buildMappings();
        List<String> missing = new ArrayList<String>();
        int nTables = 0;
        try (Connection cnx = TestDb.connect();
             PreparedStatement ps = cnx.prepareStatement(
                     "SELECT LOWER(COLUMN_NAME) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            for (Iterator<?> it = cfg.getTableMappings(); it.hasNext(); ) {
                Table t = (Table) it.next();
                // The check is case-sensitive: only tables whose names begin with Hopper are
                // skipped, so hop_calls and the like are still checked.
                if (t.getName().startsWith("Hopper")) {
                    continue;
                }
                nTables++;
                // One statement serves every table, so both parameters are set again for each.
                ps.setString(1, TestDb.DB);
                ps.setString(2, t.getName());
                Set<String> cols = new HashSet<String>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cols.add(rs.getString(1));
                    }
                }
                for (Iterator<?> ci = t.getColumnIterator(); ci.hasNext(); ) {
                    // Both sides are lower-cased, so case differences between mapping and schema
                    // do not count.
                    String col = ((Column) ci.next()).getName().toLowerCase();
                    if (!cols.contains(col)) {
                        missing.add(t.getName() + "." + col);
                    }
                }
            }
        }
        // Counting the checked tables makes the test fail as well if a table mapping is added or
        // dropped.
        assertEquals(28, nTables);
        // Comparing the string puts the missing table.column names in the failure message.
        assertEquals("[]", missing.toString());
    }

    /**
     * The web factory, on a connection of its own as a web request has, finds the administrator
     * and the placeholder licence row of a new system.
     */
    @Test
    public void webFactoryFindsTheAdministrator() throws Exception {
        try (Connection cnx = TestDb.connect()) {
            // Opened on the given connection, as a web request's session is.
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            try {
                List<?> res = s.createCriteria(LHUser.class)
                        .add(Restrictions.eq("login", "admin")).list();
                assertEquals(1, res.size());
                LHUser admin = (LHUser) res.get(0);
                assertEquals("admin", admin.getPassword());
                assertEquals(1, admin.getPversion());
                // The user that asLUser builds carries the ADMIN class, master key 1 and keys that
                // include OPHR.
                LUser lu = admin.asLUser();
                assertEquals("ADMIN", lu.getNomeClasse());
                assertEquals("1", lu.getMasterkey());
                assertTrue(lu.getChiavi().contains("OPHR"));

                // Joins each user's classe and filters on its nome_classe; on a new system only
                // the admin is in ADMIN.
                res = s.createCriteria(LHUser.class).createAlias("classe", "cls")
                        .add(Restrictions.eq("cls.nome_classe", "ADMIN")).list();
                assertEquals(1, res.size());

                // A new system has exactly one licence row.
                List<?> lix = s.createCriteria(LHLicense.class).list();
                assertEquals(1, lix.size());
                assertEquals("", ((LHLicense) lix.get(0)).getEk());
            } finally {
                s.close();
            }
        }
    }
}
