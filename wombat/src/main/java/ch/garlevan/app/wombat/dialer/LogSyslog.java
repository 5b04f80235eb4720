/*
 * Inserts a row into the arch_syslog table over its own short-lived MariaDB connection, with
 * session '-', the creation time from NOW() and a NULL creating user. Every failure is logged and
 * swallowed, so a call to log never throws.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.tpf.gwt.shared.GU;

import it.garlevan.tpf.SQL;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes log lines straight to the arch_syslog table
 * of the database.
 */
public class LogSyslog {

    private static final Logger logger = LoggerFactory.getLogger(LogSyslog.class);

    private LogSyslog() {

    }

    private void logMe(String jdbcURI, int action, String text1, String text2, String text3, String text4) {
        Connection jdbc = null;

        // Each message is also written to the application error log before the insert is
        // attempted.
        logger.error("Write Syslog:" + text1 + "|" + text2 + "|" + text3 + "|" + text4);

        try {
            // A new connection is opened for every line and closed in finally, whether or not the
            // insert succeeds.
            jdbc = SQL.openConnection("org.mariadb.jdbc.Driver", jdbcURI);
            SQL.execSql(jdbc, "INSERT INTO `arch_syslog`"
                + "( `session`, `action`,"
                + " `text1`, `text2`,"
                + "   `text3`, `text4`,"
                + " `sys_user_creazione`, `sys_dt_creazione`"
                + ") VALUES ( '-', " + action + ","
                + " " + SQL.qq(text1) + ", " + SQL.qq(text2) + ","
                + " " + SQL.qq(text3) + ", " + SQL.qq(text4) + ","
                + "  NULL, NOW()"
                + " )"
            );

        } catch (Throwable e) {
            logger.error("Error logging error msg:" + text1, e);
        } finally {
            SQL.closeConnection(jdbc);
        }

    }


    /**
     * text1 and text2 go through GU.sl with a limit of 250, while text3 and text4 are always
     * stored empty.
     */
    public static void log(String jdbcURI, int action, String text1, String text2) {
        try {
            new LogSyslog().logMe(jdbcURI, action,
                GU.sl(text1,250), GU.sl(text2,250),
                "", ""
            );
        } catch (Throwable e) {
            // Nothing else can be done here
            logger.error("Error (static) log: " + text1, e);
        }

    }

}
