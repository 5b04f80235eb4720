/*
 * Server-side helpers driven by a ResourceConsole. buildLogOn builds a LogOn on the console's
 * database connection, with password levels read from WEB-INF/tpf.properties. logArchSyslog writes
 * one event row into arch_syslog, filling it from the console's connection, session id and user.
 * The two methods share only the static logger.
 */
package ch.garlevan.tpf.gwt.srv.tools;

import ch.garlevan.tpf.gwt.srv.servlets.ResourceConsole;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.user.LogOn;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Logger;

/**
 * Tool di utilità per il LogOn e il registro degli eventi.
 */
public class Tools {

    public static Logger logger = Logger.getLogger(Tools.class.toString());


    /**
     * Ritorna un buon LogOn per il progetto. Carica la coppia di valori DEFAULT e MINIMUM per le password
     */
    public static LogOn buildLogOn(ResourceConsole resourceConsole) {
        Connection conn = resourceConsole.dbConnection;
        String webInfDir = resourceConsole.httpContext.getRealPath("/WEB-INF");

        // Default is 1
        int loginLvlOnSave = LogOn.PASSWD_LVL_PLAINTEXT;
        // Both levels start at LogOn.PASSWD_LVL_PLAINTEXT, so a missing or unreadable file still
        // yields a usable LogOn.
        int minAllowedLogin = LogOn.PASSWD_LVL_PLAINTEXT;

        // Try to load from tpf.properties
        LProperties tpfProps = new LProperties();
        try {
            tpfProps.load(new File(webInfDir + "/tpf.properties"));
            // A key absent from the file falls back to "1", the same as the starting value above.
            loginLvlOnSave = U.cint(tpfProps.getS("pwd.defaultLevel", "1"));
            minAllowedLogin = U.cint(tpfProps.getS("pwd.minAllowedLevel", "1"));
        } catch (TechException ex) {
            // The exception is swallowed here, so the caller always receives a LogOn.
            logger.warning("tpf.properties file cannot be opened, setting default values for password security level");
        }

        // The minimum allowed level comes first and the level on save second; both are ints, so
        // swapping them compiles but changes the policy.
        return new LogOn(conn, minAllowedLogin, loginLvlOnSave);
    }



    /**
     * Esegue una funzione di scrittura sul registro degli eventi.
     * La funzione è tollerante ai fallimenti.
     */
    public static void logArchSyslog(ResourceConsole rc, int action, String text1, String text2, String text3, String text4) {
        // Any Throwable, including a failed INSERT, is only logged, so the caller's request goes
        // on either way.
        try {
            Connection conn = rc.dbConnection;
            String session = rc.httpSession.getId();
            LUser ou = rc.getLUser();
            // With no user on the console an empty id is passed on.
            String userId = ou == null ? "" : ou.getUserId();
            logArchSyslog_Inner(conn, session, userId, action, text1, text2, text3, text4);
        } catch (Throwable t) {
            logger.warning(U.stringifyException(t));
        }
    }


    /**
     * Scrive una riga nella tabella arch_syslog.
     */
    private static void logArchSyslog_Inner(Connection conn, String session, String userId, int action, String text1, String text2, String text3, String text4) throws TechException {

        int iUserId = U.cint(userId);
        // When U.cint gives 0, the literal text null goes into the SQL, so sys_user_creazione is
        // NULL; a result of 42 is inlined as 42.
        String stUserId = iUserId == 0 ? "null" : "" + iUserId;

        // Session and the four texts go through SQL.qq, action and user id are inlined as numbers,
        // and the timestamp comes from the database's NOW().
        String sql = Str.str(
                "INSERT INTO `arch_syslog` ",
                "(`log_id`, `session`, `action`, `text1`, `text2`, `text3`, `text4`, `sys_user_creazione`, `sys_dt_creazione`)\n",
                "VALUES\n",
                "\t(0, ", SQL.qq(session), ", ", "" + action, ", ", SQL.qq(text1), ", ", SQL.qq(text2), ", ", SQL.qq(text3), ", ", SQL.qq(text4),
                ", ", stUserId, ", NOW())");

        SQL.execSql(conn, sql);
    }
}
