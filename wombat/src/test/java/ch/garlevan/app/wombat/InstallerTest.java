/*
 * Runs the installer's database checker and updater against the shared test database the way the
 * install pages do. The checker test points a fake web root at a database that is not there and
 * expects NO_DB. The updater tests first roll the installed schema back so that only some updates
 * are pending. They then check what the updater runs, what it leaves behind, and that running it
 * again does nothing.
 */
package ch.garlevan.app.wombat;

import ch.garlevan.app.wombat.DBTEST.WbtDbTester;
import ch.garlevan.app.wombat.DBTEST.WbtUpdater;
import ch.garlevan.app.wombat.DBTEST.update.Ver0_6_9_hopLists;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbMaintModule;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbTester;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;
import it.garlevan.tpf.SQL;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The installer's checker and updater, as the install pages run them.
 */
public class InstallerTest {

    @Test
    public void checkerTellsThatTheDatabaseIsMissing() throws Exception {
        // A fresh temporary web root, so the checker reads only the tpf.properties written below.
        File root = Files.createTempDirectory("wombat-nodb").toFile();
        new File(root, "WEB-INF").mkdirs();
        try (Writer w = new FileWriter(new File(root, "WEB-INF/tpf.properties"))) {
            // The URL keeps the test server and credentials but names the database wombat_missing,
            // so what the checker finds missing is the database, not the server.
            w.write("JDBC_URL=jdbc:mariadb://" + TestDb.HOST + ":3306/wombat_missing?user=" + TestDb.USER + "&password=" + TestDb.PASS + "\n");
        }
        assertEquals(BaseDbTester.Results.NO_DB, new WbtDbTester().runCheck(new WebFakes(root).context));
    }

    @Test
    public void updaterAppliesTheLastUpdateOnceAndThenNothing() throws Exception {
        TestDb.install();
        try (Connection cnx = TestDb.connect()) {
            // Narrows the type enum to PHONE and QUEUE, undoing what the last update adds, so the
            // column check below can see the update put API back.
            SQL.execSql(cnx, "ALTER TABLE endpoints CHANGE `type` `type` ENUM('PHONE','QUEUE') NOT NULL DEFAULT 'PHONE'");
            // With the version at 39, the update that brings it to 40 is the only one pending.
            SQL.execSql(cnx, "UPDATE dbversion SET version_id = 39");

            WbtUpdater updater = new WbtUpdater();
            updater.setJdbcUri(TestDb.jdbcUri());
            List<UpdatePerformed> done = updater.doUpdateAll();
            assertEquals(1, done.size());
            assertEquals(UpdatePerformed.State.OK, done.get(0).success);
            assertEquals(40, SQL.selectInt(cnx, "SELECT max(version_id) FROM dbversion"));
            // Exactly one endpoints column has API in its type, which shows that the update's
            // ALTER ran, not just its version row.
            assertEquals(1, SQL.selectInt(cnx, "SELECT count(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'endpoints' AND COLUMN_TYPE LIKE '%API%'"));

            // A second run finds the version already at 40, returns an empty list and leaves the
            // version unchanged.
            assertEquals(0, updater.doUpdateAll().size());
            assertEquals(40, SQL.selectInt(cnx, "SELECT max(version_id) FROM dbversion"));
        }
    }

    @Test
    public void updaterClosesItsConnectionWhenDone() throws Exception {
        TestDb.install();
        try (Connection cnx = TestDb.connect()) {
            SQL.execSql(cnx, "ALTER TABLE endpoints CHANGE `type` `type` ENUM('PHONE','QUEUE') NOT NULL DEFAULT 'PHONE'");
            SQL.execSql(cnx, "UPDATE dbversion SET version_id = 39");

            WbtUpdater updater = new WbtUpdater();
            updater.setJdbcUri(TestDb.jdbcUri());
            // The suite is fetched first so the test holds the very module objects doUpdate runs
            // and can inspect their connections afterwards.
            List<BaseDbMaintModule> suite = updater.getUpdateSuite();
            assertEquals(1, updater.doUpdate(suite).size());
            // The last module is the one that ran, as the version was 39; its connection must be
            // closed once doUpdate returns.
            assertTrue(suite.get(suite.size() - 1).getConnection().isClosed());
        }
    }

    @Test
    public void hopListsUpdateRunsAgainOnATableAlreadyThere() throws Exception {
        TestDb.install();
        try (Connection cnx = TestDb.connect()) {
            // Remembers the current version so the finally block can put it back for the other
            // tests sharing the database.
            int version = SQL.selectInt(cnx, "SELECT max(version_id) FROM dbversion");
            // Setting 11 makes the hop lists update, which writes version 12, pending again
            // although its table already exists from the install.
            SQL.execSql(cnx, "UPDATE dbversion SET version_id = 11");
            try {
                WbtUpdater updater = new WbtUpdater();
                updater.setJdbcUri(TestDb.jdbcUri());
                updater.runSingleUpdater(new Ver0_6_9_hopLists());
                assertEquals(12, SQL.selectInt(cnx, "SELECT max(version_id) FROM dbversion"));
            } finally {
                SQL.execSql(cnx, "UPDATE dbversion SET version_id = " + version);
            }
        }
    }
}
