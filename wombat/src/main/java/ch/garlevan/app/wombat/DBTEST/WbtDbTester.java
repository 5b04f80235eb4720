/*
 * Checks a database through a JDBC connection built from the servlet context's system files, and
 * can mark its license as approved. runCheck compares the highest dbversion row with the version
 * WbtUpdater requires, then checks the approval string stored in that row. approveLicense writes
 * that string into dbversion.
 */
package ch.garlevan.app.wombat.DBTEST;

import ch.garlevan.tpf.dbcreator.JdbcUri;
import ch.garlevan.tpf.dbcreator.dbtest.BaseDbTester;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WbtDbTester extends BaseDbTester {

    static Logger logger = LoggerFactory.getLogger(WbtDbTester.class);

    public Results runCheck(ServletContext ctx) {
        JdbcUri uri = JdbcUri.buildFromSystemFiles(ctx);
        // An empty server name returns NO_DB without any connection attempt.
        if ( uri.server.length() == 0) {
            logger.error("Missing TPF JDBC connection....");
            return Results.NO_DB;
        }
        Connection con = null;
        Results ret = Results.OK;

        int thisDbVersion;
        String licApproved;

        try {
            con = uri.getConnection();
            thisDbVersion = SQL.selectInt(con, "SELECT max(version_id) FROM dbversion");
            licApproved = SQL.selectScalare(con, "SELECT lic_approved FROM dbversion WHERE version_id ="+thisDbVersion );

            int current = getCurrentDbVersion();

            // A version behind the requirement, for example 40 found and 41 required, gives
            // DB_NEEDS_UPGRADE and the license is not examined; an equal or newer version goes on
            // to the license check.
            if ( thisDbVersion < current) {
                logger.error("DB needs updating: found version {} required {}",
                        thisDbVersion, current );
                ret = Results.DB_NEEDS_UPGRADE;
            } else {
                // The comparison ignores case; any other stored value gives APPROVE_LICENSE.
                if ( ! licApproved.equalsIgnoreCase("25.02.5")  ) {
                    logger.error("LIcense needs approval: found version {} required {}",
                        licApproved, "25.02.5" );
                    ret = Results.APPROVE_LICENSE;
                }
            }
            
        } catch ( TechException ex ) {
            // No database
            logger.error("NO_DB", ex);
            ret = Results.NO_DB;

        } finally {
            // Runs on every path, including when getConnection failed and con is still null.
            SQL.closeConnection(con);
        }
        return ret;
    }

    public int getCurrentDbVersion() {
        return WbtUpdater.getMaxUpdateVersion();
    }

    public void approveLicense(ServletContext ctx) {

        JdbcUri uri = JdbcUri.buildFromSystemFiles(ctx);
        // Unlike runCheck, an empty server is only logged here and the method still tries to
        // connect; every error is logged and swallowed, so callers get no failure signal.
        if ( uri.server.length() == 0) {
            logger.error("Missing TPF JDBC connection....");
        }

        Connection con = null;
        try {
            con = uri.getConnection();
            // The statement has no WHERE clause, so every dbversion row receives the same value.
            SQL.execSql(con, "UPDATE dbversion SET lic_approved = '" +
                    SQL.quoteString("25.02.5") + "'");
        } catch (Throwable ex) {
            logger.error("Error approving license", ex );
        } finally {
            SQL.closeConnection(con);
        }
    }

}
