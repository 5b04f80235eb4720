package ch.garlevan.tpf.testHelper;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.Closeable;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps to open an in-memory H2 (http://www.h2database.com/) database
 */
public class H2helper implements Closeable {

    private final static Logger logger = LoggerFactory.getLogger(H2helper.class);

    String database = "--undef--";
    public Connection conn = null;

    public H2helper() {
        try {
            // The constructor wraps any failure to open the database as an unchecked
            // IllegalStateException, so a test can create a helper without declaring
            // TechException.
            conn = getPrivateDatabase();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create H2 database:"+U.stringifyException(e));
        }
    }

    public Connection getPrivateDatabase() throws TechException {
        // Each call builds a new random database name, so separate helpers get separate in-memory
        // databases and never share tables.
        database = new StringBuilder()
                .append("h2helper_")
                .append(U.getRandomString(10))
                .toString();
        // MODE=MySQL and DATABASE_TO_LOWER=TRUE let MySQL-style DDL and lower-case identifiers run
        // unchanged in H2; calling this again replaces conn without closing the earlier
        // connection.
        conn = SQL.openConnection(
                "org.h2.Driver",
                "jdbc:h2:mem:"+database+";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        return conn;
    }

    /**
     *  create table:
     *
     *  CREATE TABLE `utenti` (
     *   `item` int(11) NOT NULL AUTO_INCREMENT,
     *   ...
     *  ) ENGINE=MyISAM DEFAULT CHARSET=latin1 ROW_FORMAT=FIXED
     */
    public void createTable(String createMySqlTable) throws TechException {
        SQL.execSql(conn, fixCreateTable(createMySqlTable));
    }

    /**
     * aggiusta la create table per rendere compatibile MySQL con H2 embed:
     *
     * - se trova "DEFAULT CHARSET=latin1" lo sostituisce con "DEFAULT CHARSET=UTF8"
     * - se trova "KEY" o "CONSTRAINT" a inizio riga li commenta
     */
    protected String fixCreateTable(String createTable) {
        // Replacements only touch lines that begin with KEY or CONSTRAINT after a newline, so a
        // KEY on the first line, or one on the same line as other text, is left unchanged.
        return createTable
                .replace("DEFAULT CHARSET=latin1","DEFAULT CHARSET=UTF8")
                .replaceAll("\\n\\s*KEY ","\n-- KEY ")
                .replaceAll("\\n\\s*CONSTRAINT ","\n-- CONSTRAINT ");
    }

    public void insertMultipleStatements(String mysqlInsertStatements) throws TechException {
        // Statements are split only on a semicolon followed by a newline, so a semicolon inside a
        // value or at the very end with no newline does not split.
        for (String oneStatement : U.split(mysqlInsertStatements,";\n")) {
            SQL.execSql(conn, fixMysqlInsertStatement(oneStatement));
        }
    }

    /**
     * nelle insert a volte appare la data '0000-00-00 00:00:00' che non viene riconosciuta come data valida
     */
    public String fixMysqlInsertStatement(String insertStatement) {
        return insertStatement
                .replace("'0000-00-00 00:00:00'","'0000-01-01 00:00:00'");
    }

    @Override public void close() {
        try {
            // SHUTDOWN runs before the connection is closed so the in-memory database is dropped;
            // a failure is only logged, and the connection is still closed afterwards.
            SQL.execSql(conn,"SHUTDOWN");
        } catch (TechException e) {
            logger.error("Error on SHUTDOWN",e);
        }
        SQL.closeConnection(conn);
    }
}
