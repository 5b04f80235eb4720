package it.garlevan.tpf;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.containers.tuples.TupS;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.WithPersistentDatabaseValue;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Utilities for interacting with a SQL database
 */
public class SQL {
    static final Logger logger = LoggerFactory.getLogger(SQL.class);

    // ------------------------------------
    // Opening and closing connections
    // ------------------------------------

    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

    public static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

    /*
    Opens a JDBC connection.
    - Can also load connection from a pool on a J2EE container
     */
    public static Connection openConnection(String driver, String connStr) throws TechException {
        try {
            if(driver.isEmpty()){
                driver = getDriverClassFromUri(connStr);
            }
            Connection conn;
            if (connStr.startsWith("pool:")) {
                Object o = new InitialContext().lookup("java:comp/env/" + connStr.substring(5));
                DataSource ds = (DataSource) o;
                conn = ds.getConnection();
            } else {
                U.newInstance(driver);
                conn = DriverManager.getConnection(connStr);
            }
            return conn;
        } catch (Throwable e) {
            throw new TechException("When opening " + hideJdbc(connStr) + " got error: " + U.stringifyException(e));
        }
    }

    public static String getDriverClassFromUri(String uri){
        if (uri.contains("jdbc:mysql:")) return MYSQL_DRIVER;
        if (uri.contains("jdbc:mariadb:")) return MARIADB_DRIVER;
        if (uri.contains("pool:")) return "";
        throw new IllegalArgumentException("Unknown driver type in uri: '" + hideJdbc(uri) +'\'');
    }

    /*
    Closes a JDBC connection
     */
    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) conn.close();
        } catch (Throwable t) {
            logger.error("Error was trapped when closing connection", t);
        }
    }

    /*
    Closes any closeable object
     */
    public static void closeConnection(Closeable conn) {
        try {
            if (conn != null) conn.close();
        } catch (Throwable t) {
            logger.error("Error was trapped when closing object", t);
        }
    }

    // ------------------------------------
    // SQL basics
    // ------------------------------------

    /*
	Executes an SQL (with no results) on a database
	 */
    public static void execSql(Connection conn, String sql) throws TechException {
        Statement sta = null;
        try {
            sta = conn.createStatement();
            sta.execute(sql);
        } catch (Exception t) {
            t.printStackTrace();
            throw new TechException("Database issue:\n" + dbError(t, sql));
        } finally {
            if (sta != null) try {
                sta.close();
            } catch (SQLException t) {
            }
        }
    }

    /**
     * Executes an UPDATE statement with default placeholders #UPD_FIELDS# and #OPTILOCK#.
     * System fields (sys_dt_modifica, sys_user_modifica, sys_optilock) are automatically filled.
     */
    public static void updateSql(Connection conn, String sql, LUser loguser, String sys_optilock) throws TechException, OptiLockException {
        String uid = loguser.getUserId();
        String nuovoLock = U.randomNumber(1, 100000);
        int numRows = 0;
        sql = U.subst(sql, "#UPD_FIELDS#"
                , " sys_dt_modifica = " + now() + ""
                + ",  sys_user_modifica = '" + quoteString(uid) + "'"
                + ",  sys_optilock = '" + nuovoLock + "' "
        );
        sql = U.subst(sql, "#OPTILOCK#",
                " sys_optilock = '" + quoteString(sys_optilock) + "' "
        );
        Statement sta = null;
        try {
            sta = conn.createStatement();
            numRows = sta.executeUpdate(sql);
        } catch (Exception e) {
            throw new TechException("Problem updating DB: " + dbError(e, sql));
        } finally {
            if (sta != null) try {
                sta.close();
            } catch (SQLException ign) {
            }
        }
        if (numRows != 1) throw new OptiLockException(sql, "Violazione lock ottimistico. N. righe update: " + numRows);
    }

    /**
     * Executes an INSERT statement with default placeholders #INS_COLS# and #INS_VALS#.
     * System fields (sys_dt_creazione, sys_user_creazione, sys_dt_modifica, sys_user_modifica, sys_optilock) are automatically filled.
     * Returns the newly inserted ID, if autogenerated.
     */
    public static String insertSql(Connection conn, String sql, LUser loguser) throws TechException, OptiLockException {
        String id = "";
        String uid = loguser.getUserId();
        String nuovoLock = U.randomNumber(1, 100000);
        int numRows = 0;
        sql = U.subst(sql, "#INS_COLS#",
                " sys_dt_creazione, sys_user_creazione, " +
                        " sys_dt_modifica, sys_user_modifica, " +
                        " sys_optilock "
        );
        sql = U.subst(sql, "#INS_VALS#",
                " " + now() + ", '" + quoteString(uid) + "', " +
                        " '0000-00-00 00:00:00', '0', " +
                        " '" + nuovoLock + "' "
        );
        Statement sta = null;
        ResultSet rs = null;
        try {
            sta = conn.createStatement();
            numRows = sta.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            rs = sta.getGeneratedKeys();
            if (rs != null) {
                while (rs.next()) {
                    id = rs.getString(1);
                }
            }
        } catch (Exception e) {
            throw new TechException("Problem updating DB: " + dbError(e, sql));
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ign) {
            }
            if (sta != null) try {
                sta.close();
            } catch (SQLException ign) {
            }
        }
        if (numRows != 1) throw new OptiLockException(sql, "Violazione lock ottimistico. N. righe insert: " + numRows);
        return id;
    }

    /**
     * Executes a SELECT and returns the first result, as an integer
     */
    public static int selectInt(Connection conn, String sql) throws TechException {
        return U.cint(selectScalare(conn, sql));
    }

    /**
     * Executes a SELECT and returns the value of the first column of the last row
     */
    public static String selectScalare(Connection conn, String sql) throws TechException {
        int t = 0;
        String out = "";
        Statement sta = null;
        ResultSet rs = null;
        try {
            sta = conn.createStatement();
            rs = sta.executeQuery(sql);
            while (rs.next()) {
                out = rs.getString(1);
                t++;
            }
        } catch (Exception e) {
            throw new TechException("Problem on DB: " + dbError(e, sql));
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException t2) {
            }
            if (sta != null) try {
                sta.close();
            } catch (SQLException t2) {
            }
        }
        return out;
    }

    // Sets a fixed fetch size on the statement; failures are only logged
    private static void tryOptimizingMysqlFetchSize(Statement statement) {
        final int performanceChunkSize = 500;
        try {
            statement.setFetchSize(performanceChunkSize);
        } catch (SQLException e) {
            logger.error("Driver does not support negative fetch size. Continuing.");
        }

    }

    /**
     * Executes a SELECT and returns result in an LTable object
     */
    public static LTable selectLt(Connection conn, String sql, boolean intMode) throws TechException {
        LTable data = new LTable();
        int riga = 0;
        int colonna = 0;
        Statement sta = null;
        ResultSet rs = null;
        try {
            sta = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            tryOptimizingMysqlFetchSize(sta);


            rs = sta.executeQuery(sql);
            ResultSetMetaData rsmeta = rs.getMetaData();
            int cols = rsmeta.getColumnCount();
            // Sistemazione tipi delle colonne
            boolean[] col_int = new boolean[cols];
            for (int i1 = 0; i1 < cols; i1++) {
                int tipo = rsmeta.getColumnType(i1 + 1);
                if (intMode && (tipo == Types.INTEGER || tipo == Types.SMALLINT || tipo == Types.TINYINT))
                    col_int[i1] = true;
                else col_int[i1] = false;
            }
            // qui inizia il caricamento del database!
            while (rs.next()) {
                for (int i1 = 0; i1 < cols; i1++) {
                    if (col_int[i1])
                        data.putI(riga, i1, rs.getInt(i1 + 1));
                    else
                        data.putS(riga, i1, rs.getString(i1 + 1));
                }
                riga++;
            }
        } catch (Exception e) {
            throw new TechException("Errore DB: " + dbError(e, sql));
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException t2) {
            }
            if (sta != null) try {
                sta.close();
            } catch (SQLException t2) {
            }
        }
        return data;
    }

    public static LTable selectLt(Connection conn, String sql) throws TechException {
        return selectLt(conn, sql, false);
    }

    public static LTable selectLtI(Connection conn, String sql) throws TechException {
        return selectLt(conn, sql, true);
    }

    /**
     * Executes a SELECT and returns result in an LTitledTable
     */
    public static LTitledTable selectLtt(Connection conn, String sql) throws TechException {
        LTitledTable data = new LTitledTable();
        int riga = 0;
        int colonna = 0;
        Statement sta = null;
        ResultSet rs = null;
        try {
            sta = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            tryOptimizingMysqlFetchSize(sta);


            rs = sta.executeQuery(sql);
            ResultSetMetaData rsmeta = rs.getMetaData();
            int cols = rsmeta.getColumnCount();
            // Sistemazione tipi delle colonne
            boolean[] col_int = new boolean[cols];
            for (int i1 = 0; i1 < cols; i1++) {
                data.setColumnName(rsmeta.getColumnLabel(i1 + 1), i1);
                int tipo = rsmeta.getColumnType(i1 + 1);
                if (tipo == Types.INTEGER || tipo == Types.SMALLINT || tipo == Types.TINYINT)
                    col_int[i1] = true;
                else col_int[i1] = false;
            }
            // qui inizia il caricamento del database!
            while (rs.next()) {
                for (int i1 = 0; i1 < cols; i1++) {
                    if (col_int[i1])
                        data.putI(riga, i1, rs.getInt(i1 + 1));
                    else
                        data.putS(riga, i1, rs.getString(i1 + 1));
                }
                riga++;
            }
        } catch (Exception e) {
            throw new TechException("Error DB: " + dbError(e, sql));
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ign) {
            }
            if (sta != null) try {
                sta.close();
            } catch (SQLException t2) {
            }
        }
        return data;
    }

    /*
	Esegue una SELECT con nomi campi "CA1000" ecc e ne trasferisce il risultato in un LContext
	Nessuna riga trovata >> false; piu' di una riga >> throw Exception
	 */
    public static boolean selectContext(Connection conn, String sql, LContext ctx, String[][] rows) throws TechException {
        StringBuilder sb = new StringBuilder();
        int conta = 0;
        for (int i1 = 0; i1 < rows.length; i1++) {
            if (sb.length() > 0) sb.append(" , ");
            sb.append(rows[i1][0] + " AS CA" + (i1 + 1000));
        }
        String query = U.subst(sql, "#CAMPI#", sb.toString());
        conta = 0;
        Statement sta = null;
        ResultSet rs = null;
        try {

            sta = conn.createStatement();
            rs = sta.executeQuery(query);
            while (rs.next()) {
                int t2 = 0;
                for (int i1 = 0; i1 < rows.length; i1++) {
                    ctx.putS(rows[i1][1], rs.getString("CA" + (1000 + i1)));
                }
                conta++;
            }
        } catch (Exception e) {
            throw new TechException("Error DB: " + dbError(e, sql));
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException e2) {
            }
            if (sta != null) try {
                sta.close();
            } catch (SQLException e2) {
            }
        }
        if (conta == 0) return false;
        if (conta > 1) throw new TechException("Trovata piu' di una riga in selectContext() per " + query);
        return true;
    }

    /*
	Esegue una INSERT con i campi di rows, prendendo i valori da un LContext
	 */
    public static String insertContext(Connection conn, String sql, LUser ld, LContext ctx, String[][] rows) throws OptiLockException, TechException {
        StringBuilder col = new StringBuilder();
        StringBuilder val = new StringBuilder();
        String id = "";
        int conta = 0;
        for (int i1 = 0; i1 < rows.length; i1++) {
            String c = rows[i1][0];
            if (c.equalsIgnoreCase("sys_optilock") ||
                    c.equalsIgnoreCase("sys_user_creazione") ||
                    c.equalsIgnoreCase("sys_dt_creazione") ||
                    c.equalsIgnoreCase("sys_user_modifica") ||
                    c.equalsIgnoreCase("sys_dt_modifica")) continue;
            col.append(rows[i1][0]).append(" , ");
            val.append(" '").append(ctx.getQS(rows[i1][1])).append("', ");
        }
        col.append(" #INS_COLS# "); // Li inserira' con insertSql()
        val.append(" #INS_VALS# ");
        sql = U.subst(sql, "#COLONNE#", col.toString());
        sql = U.subst(sql, "#VALORI#", val.toString());
        id = insertSql(conn, sql, ld);
        return id;
    }

    /*
	Esegue una UPDATE con i campi di rows, prendendo i valori da un LContext
	 */
    public static void updateContext(Connection conn, String sql, LUser ld, LContext ctx, String[][] rows) throws TechException, OptiLockException {
        StringBuilder vals = new StringBuilder();
        String optilock = "";
        int conta = 0;
        for (int i1 = 0; i1 < rows.length; i1++) {
            String c = rows[i1][0];
            String ch = rows[i1][1];
            if (c.equalsIgnoreCase("sys_optilock")) {
                optilock = ctx.getS(ch);
                continue;
            }
            if (c.equalsIgnoreCase("sys_user_creazione") ||
                    c.equalsIgnoreCase("sys_dt_creazione") ||
                    c.equalsIgnoreCase("sys_user_modifica") ||
                    c.equalsIgnoreCase("sys_dt_modifica")) continue;
            vals.append(c).append(" = '").append(ctx.getQS(ch)).append("', ");
        }
        vals.append(" #UPD_FIELDS# ");
        sql = U.subst(sql, "#VALORI#", vals.toString());
        updateSql(conn, sql, ld, optilock);
    }

    // ------------------------------------
    // Enhanced quoting
    // ------------------------------------

    /*
	Escapes a java string for SQL
	 */
    public static String quoteString(String str) {
        return pvtQuoteString(str, false);
    }

    /*
	Escapes a string for SQL, also adding quotes - as a normal SELECT constant.
	 */
    public static String qq(String str) {
        return pvtQuoteString(str, true);
    }
    public static String qq(WithPersistentDatabaseValue str) {
        return pvtQuoteString(str.toDatabaseValue(), true);
    }

    /**
     * qfld is for "quote field name".
     * Used to prepare field names in code like this:
     * XXX LIKE #value# => XXX LIKE 'escaped-string'
     *
     * @param name name to "quote".
     *             For example: abc => ` ` ` abc ` ` `
     *             ...and: tabella.campo => tabella.` ` ` campo ` ` `
     * @return "quoted" field name.
     */
    public static String qfld(String name) {
        String str = Str.s(name).trim();
        if (str.endsWith("`")) {
            return Str.str(" ", str, " ");
        }
        TupS parts = Str.splitInTwo(str, ".");
        if (parts.last.isEmpty()) {
            return Str.str(" `", escapeBackticks(str), "`" + " ");
        }
        return Str.str(" ", parts.first, ".`", escapeBackticks(parts.last), "` ");
    }

    /*
	Doubles backticks so that the text stays inside a backtick-quoted identifier
	 */
    private static String escapeBackticks(String identifier) {
        return identifier.replace("`", "``");
    }

    private static String pvtQuoteString(String str, boolean addQuotes) {
        if (str == null) str = "";
        StringBuilder ret = new StringBuilder(str.length() + 5);
        if (addQuotes) ret.append(" '");
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c == '\'') {
                ret.append("\\'");
            } else if (c == '\n') {
                ret.append("\\n");
            } else if (c == '\r') {
                ret.append("\\r");
            } else if (c == '\\') {
                ret.append("\\\\");
            } else ret.append(c);
        }
        if (addQuotes) ret.append("' ");
        return ret.toString();
    }

    /*
	Escapes an integer for SQL (returning a number surrounded by quotes)
	 */
    public static String qq(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(n).append("'");
        return sb.toString();
    }

    /*
	Changes array of strings or integers in an SQL "X IN (...)" clause
	 */
    public static String clauseIn(String field, Collection<String> data) {
        return clauseIn_real(field, data.stream().
                map(SQL::qq).collect(Collectors.toList()));
    }

    public static String clauseIn(String field, int ... data){
        Collection<String> ar = new ArrayList<>();
        for (int n : data) {
            ar.add(qq(n));
        }
        return clauseIn_real(field, ar);
    }

    public static String clauseIn(String field, String ... data){
        return clauseIn_real(field, Arrays.asList(data)
                .stream().map(SQL::qq).collect(Collectors.toList()));
    }

    /**
     * Builds an IN clause from values implementing WithPersistentDatabaseValue.
     */
    public static String inEnum(String fieldName, Collection enumValues) {
        Collection<String> values = (Collection<String>) enumValues
                .stream()
                .map(content -> {
                    if (content instanceof WithPersistentDatabaseValue) {
                        return qq(((WithPersistentDatabaseValue) content).toDatabaseValue());
                    }
                    throw new IllegalArgumentException("Value should implement WithPersistentDatabaseValue: " + content);
                })
                .collect(Collectors.toList());
        return clauseIn_real(fieldName, values);
    }

    /**
     * Builds an IN clause from values implementing WithPersistentDatabaseValue.
     */
    public static String inEnum(String fieldName, WithPersistentDatabaseValue ... enumValues) {
        Collection<String> values = Arrays.asList(enumValues)
                .stream()
                .map(SQL::qq)
                .collect(Collectors.toList());
        return clauseIn_real(fieldName, values);
    }

    public static String clauseIn_Int(String field, Collection<Integer> data) {
        return clauseIn_real(field, data.stream().
                map(SQL::qq).collect(Collectors.toList()));
    }

    /*
	Real implementation of clauseIn(...)
	 */
    private static String clauseIn_real(String field, Collection<String> data){
        if (data.isEmpty()) return SQL_CLAUSE_FALSE;
        ArrayList<String> ret = new ArrayList<>(data);
        Collections.sort(ret);
        return Str.str(qfld(field), "IN (", Str.join(ret, ","), ") ");
    }

    public static final String SQL_CLAUSE_FALSE = " ( 1 = 0 ) ";
    public static final String SQL_CLAUSE_TRUE = " ( 1 = 1 ) ";

    /*
	Creates an "IN" SQL clause using values from a column of an LTable object
	 */
    public static String clauseIn(String field, LTable data, int column) {
        ArrayList<String> tmp = new ArrayList(data.numRows() + 1);
        for (int ln = 0; ln < data.numRows(); ln++) {
            tmp.add(data.getS(ln, column));
        }
        return clauseIn(field, tmp);
    }

    /*
    Mass-decode uncommon values in a table.
    @param wishedTable: existing table with e.g. users data
    @param search_field: column holding the values to decode
    @param decode_field: column where decoded values are written
    @param fallback: is the prefix to add before returning
    @param suggested_sql: is the SQL to run to get the desired data, with #VALS# for postion in IN clause
     */
    public static void massDecode(Connection conn, LTable wishedTable, int search_field, int decode_field,
                                  String fallback, String suggested_sql) throws TechException {
        HashMap<String, String> vals = new HashMap<>(); // e.g. user id => user name
        String in = "";

        // Loop, searching for vals to put in the decode table, and building the IN clause
        for (int xr = 0; xr < wishedTable.numRows(); xr++) {
            String uid = wishedTable.getS(xr, search_field).toLowerCase();
            if (vals.containsKey(uid)) continue;
            vals.put(uid, fallback + uid);
            if (!in.isEmpty()) in += " , ";
            in += "'" + quoteString(uid) + "' ";
        }

        // Run the SQL
        LTable other = null;
        if (vals.size() > 0) {
            String sql = U.subst(suggested_sql, "#VALS#", in);
            other = selectLt(conn, sql);

            // Now put the items in the decode table
            for (int yr = 0; yr < other.numRows(); yr++) {
                vals.put(other.getS(yr, 0).toLowerCase(), other.getS(yr, 1));
            }
        }

        // Copy vals to final table
        for (int xr = 0; xr < wishedTable.numRows(); xr++) {
            String uid = wishedTable.getS(xr, search_field).toLowerCase();
            if (vals.containsKey(uid)) {
                wishedTable.putS(xr, decode_field, vals.get(uid));
            }
        }
    }

    private static String dbError(Throwable e, String sql) {
        return "Database error: \n" + U.stringifyException(e) + "\nWhen running: " + sql;
    }

    // ------------------------------------
    // Other utilities
    // ------------------------------------

    /*
	Empties all database tables, leaving you with a clean, empty database
	 */
    public static void truncateAllTables(Connection conn) throws TechException {
        LTable tables = selectLt(conn, "SHOW TABLES");
        for (int ln = 0; ln < tables.numRows(); ln++) {
            execSql(conn, "TRUNCATE TABLE " + tables.getS(ln, 0));
        }
    }

    /*
	Returns current date/time, as an SQL string, including quotes
	 */
    public static String now() {
        Date dt = new Date();
        return " '" + U.gtData("yyyy-MM-dd HH:mm:ss", dt) + "' ";
    }

    @Deprecated
    public static int timestampNow() {
        return U.toUnixTimestamp();
    }

    /*
	Creates a SQL LIKE clause for smart search: replaces spaces with '%' and searches every field like "%first%second%"
	 */
    public static String smartLikeFields(String[] fields, String value) {
        if (fields.length == 0) {
            return SQL_CLAUSE_FALSE;
        }
        final String search = qq("%" + value.replace(" ", "%") + "%");
        List<String> separateLikes = Arrays.stream(fields)
                .map(field -> qfld(field) + " LIKE " + search)
                .collect(Collectors.toList());
        String sql = Str.join(separateLikes, " OR ");
        return Str.str(" ( ", sql, " ) ");
    }

    public static String smartLike(String field, String value){
        return smartLikeFields(new String[] {field}, value);
    }

    /**
     * Builds a LIMIT clause. Usage example:
     * <pre>
     *     SELECT * FROM table WHERE 1=1 LIMIT 4,10
     * </pre>
     *
     * @param first Starting position (offset)
     * @param count Max number of records
     * @return The SQL.
     */
    public static String limit(int first, int count) {
        final String a = Integer.toString(U.pos(first));
        final String b = (count > 0) ? Integer.toString(count) :  "1";
        return Str.str(" LIMIT ", a, ", ", b, " ");
    }

    public static String hideJdbc(String jdbc_uri){
        logger.warn("Redacted JDBC uri");
        return "jdbc://..(REDACTED)...";
    }

}
