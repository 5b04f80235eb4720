/*
 * Base for schema-maintenance modules that run on a JDBC connection supplied through
 * setConnection. Subclasses override willUpdate, doUpdate, checkSanity and
 * getDbVersionNameAfterUpdate. They use the helpers to inspect the schema and to add or drop
 * tables, fields and indexes only when needed. Helpers that take a description record it in one
 * UpdatePerformed object, some only on failure, and report errors there instead of throwing. The
 * undescribed execSQL, selectLt and insertSql overloads throw TechException instead. setContext
 * supplies a string parameter map and then calls onContextLoaded.
 */
package ch.garlevan.tpf.dbcreator.dbtest;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Every piece of code wishing to maintain the DB has to extend this and
 * implement doUpdate and willUpdate
 */
public class BaseDbMaintModule {

  public static final Logger logger = LoggerFactory.getLogger(BaseUpdaterModule.class);

  /**
   * Set by the caller; the helpers here use it but never open or close it.
   */
  Connection conn = null;

  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  public Connection getConnection() {
    return this.conn;
  }

  /**
   * One record per module instance; descriptions keep accumulating into it across calls.
   */
  protected UpdatePerformed updResult = new UpdatePerformed();
  protected boolean isUpdateOk = false;
  /**
   * Set by setUpdateDescription whenever a step reports ERROR; nothing in this class resets it.
   */
  protected boolean dbErrors = false;
  protected boolean boHasRun = false;

  /**
   * Determines whether this update should run
   *
   * @param lastUpdateId
   * @return
   */
  public boolean willUpdate(int lastUpdateId) {
    // By default the module runs whatever lastUpdateId is; subclasses narrow this.
    return true;
  }

  /**
   * Executes the update.
   */
  public void doUpdate() {
  }

  /**
   * Checks the update sanity, after the update has run. This step should detect
   * failed column adding, for example
   */
  public void checkSanity() {
    // By default the update is marked as not OK, so a subclass must override this to report
    // success through isUpdateOk.
    isUpdateOk = false;
  }

  /**
   * Returns the database version name once the update is performed. A version
   * name is a free format string.
   */
  public String getDbVersionNameAfterUpdate() {
    return "1.0.0";
  }

  public boolean isUpdateOk() {
    return isUpdateOk;
  }

  public UpdatePerformed getUpdateDescr() {
    return updResult;
  }

  public String getUpdateDescription() {
    return getDbVersionNameAfterUpdate();
  }
  // ------------------------------------------------
  // UTILITIES

  /**
   * Whether this module needs a database connection.
   *
   * @return
   */
  public boolean requiresDbConnection() {
    return true;
  }

  // VERBOSE
  protected void setUpdateDescription(String s, UpdatePerformed.State st) {
    setDescriptionAndContinueAnyway(s, st);
    // ERROR also sets dbErrors, which keeps an earlier failure even after a later OK step
    // overwrites success.
    if (st == UpdatePerformed.State.ERROR) {
      dbErrors = true;
    }
  }

  /**
   * Joins successive descriptions with <p>, stamps the version name as updater and overwrites
   * success with the latest state. Example: "Adding t.f" with OK, then "Creating table x" with
   * ERROR, gives description "Adding t.f<p>Creating table x" and state ERROR.
   */
  protected void setDescriptionAndContinueAnyway(String s, UpdatePerformed.State st) {
    if (updResult.description.length() > 0) {
      updResult.description += "<p>";
    }
    updResult.updater = getDbVersionNameAfterUpdate();
    updResult.description += s;
    updResult.success = st;
  }

  // ------------------------------------------------
  // SQL
  protected void execSQL(String desc, String sql) {
    boolean ok = true;
    try {
      SQL.execSql(conn, sql);
    } catch (Exception ex) {
      ok = false;
    }
    setUpdateDescription(desc, ok ? UpdatePerformed.State.OK : UpdatePerformed.State.ERROR);
  }

  /**
   * Records the description only on failure, and never sets dbErrors.
   */
  protected void execSQLSilent(String desc, String sql) {
    try {
      SQL.execSql(conn, sql);
    } catch (Exception ex) {
      setDescriptionAndContinueAnyway(desc, UpdatePerformed.State.ERROR);
    }
  }

  protected void insertSql(String desc, String sql) {
    try {
      LUser lu = new LUser();
      // The insert is attributed to the fixed login DBUpdater; a successful insert records
      // nothing.
      lu.setLogin("DBUpdater");
      SQL.insertSql(conn, sql, lu);
    } catch (Exception ex) {
      setUpdateDescription(desc, UpdatePerformed.State.ERROR);
    }
  }

  /**
   * Returns an empty LTable on failure, so an error and an empty result look alike except in the
   * update record.
   */
  protected LTable selectLt(String desc, String sql) {
    boolean ok = true;
    LTable lt = new LTable();
    try {
      lt = SQL.selectLt(conn, sql);
    } catch (Exception ex) {
      ok = false;
    }
    setUpdateDescription(desc, ok ? UpdatePerformed.State.OK : UpdatePerformed.State.ERROR);
    return lt;
  }

  public String getClassName() {
    return getClass().getName();
  }

  public boolean hasAlreadyRun() {
    return boHasRun;
  }

  // -------------------------------------------------------------------------
  // Metodi di aggiunta campo
  public boolean addFieldIfMissing(String table, String field, String field_type) {
    // True means the ALTER was attempted, not that it succeeded; the outcome goes to the update
    // record.
    boolean bo = false;
    if (!fieldExists(table, field)) {
      bo = true;
      execSQL("Adding " + table + "." + field + " field",
              "ALTER TABLE "
              + SQL.qfld(table) + " ADD "
              + " " + SQL.qfld(field) + " "
              + " " + field_type);
    }
    return bo;
  }

  public boolean addTableIfMissing(String table, String createTableSql) {
    boolean bo = false;
    if (!tableExists(table)) {
      bo = true;
      execSQL("Creating table " + table, createTableSql);
    }
    return bo;
  }

  public boolean dropIndexIfPresent(String table, String indexName) {
    boolean bo = false;
    if (indexExists(table, indexName)) {
      bo = true;
      execSQL("Dropping index " + indexName + " from table " + table,
              "ALTER TABLE "
              + SQL.qfld(table)
              + " DROP INDEX "
              + SQL.qfld(indexName));
    } else {
      // When there is nothing to do, a no-op SELECT goes through execSQL so the message still
      // appears in the record as an OK step.
      execSQL("Index " + indexName + " from table " + table + " does not exist - not dropped",
              "SELECT 1 AS NOTHINGTODO");
    }
    return bo;
  }

  public boolean addIndexIfMissing(String table, String indexName, String fieldList) {
    boolean bo = false;
    if (!indexExists(table, indexName)) {
      bo = true;
      execSQL("Adding index " + indexName + " to table " + table,
              "ALTER TABLE "
              + SQL.qfld(table)
              + " ADD INDEX "
              + SQL.qfld(indexName)
              + " (" + fieldList + ");");
    } else {
      execSQL("Index " + indexName
              + " in table " + table + " already exists - not added",
              "SELECT 1 AS NOTHINGTODO");
    }
    return bo;
  }

  public boolean changeFieldIfPresent(String table, String fieldName, String newDefinition) {
    if (fieldExists(table, fieldName)) {
      execSQL("Changing field " + fieldName + " on table " + table,
              "ALTER TABLE " + SQL.qfld(table) + " CHANGE "
              + SQL.qfld(fieldName) + " " + newDefinition);
      return true;
    }
    return false;
  }

  /**
   * Compares each SHOW TABLES name case-insensitively; if the query fails, the stack trace is
   * printed and the answer is false.
   */
  public boolean tableExists(String table) {
    boolean ok = false;
    try {
      LTable lt = SQL.selectLt(conn, "show tables");
      for (int i = 0; i < lt.numRows(); i++) {
        if (lt.getS(i, 0).equalsIgnoreCase(table)) {
          return true;
        }
      }
    } catch (Exception ex) {
      ok = false;
      ex.printStackTrace();
    }    
    return ok;
  }

  public boolean indexExists(String table, String index) {
    boolean ok = false;
    try {
      String sql = "show index from " + SQL.qfld(table) + "";
      LTitledTable lt = SQL.selectLtt(conn, sql);
      for (int i = 0; i < lt.numRows(); i++) {
        // Reads Key_name and falls back to INDEX_NAME when it is empty, so result sets labelled
        // either way match; if the query fails, the answer is false.
        String x = lt.getS(i, "Key_name");
        if (x.length() == 0) {
          x = lt.getS(i, "INDEX_NAME");
        }
        if (x.equalsIgnoreCase(index)) {
          return true;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return ok;
  }

  /**
   * A DESCRIBE failure, for example on a missing table, gives false.
   */
  public boolean fieldExists(String table, String field) {
    boolean ok = false;
    try {
      DatabaseFieldInfo dfi;
      dfi = loadField(table, field);
      return dfi != null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return ok;
  }

  /**
   * Returns the DESCRIBE type text, such as varchar(50), or an empty string when the field or
   * table is missing.
   */
  public String fieldType(String table, String field) {
    String ret = "";
    try {
      DatabaseFieldInfo dfi;
      dfi = loadField(table, field);
      return dfi == null ? "" : dfi.type;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return ret;
  }

  // Carica field info per Describe
  private DatabaseFieldInfo loadField(String table, String field) throws TechException {
    LTable lt = SQL.selectLt(conn, "DESCRIBE " + table); //NOSONAR
    for (int i = 0; i < lt.numRows(); i++) {
      if (lt.getS(i, 0).equalsIgnoreCase(field)) {
        DatabaseFieldInfo dfi = new DatabaseFieldInfo();
        dfi.table = table;
        dfi.field = lt.getS(i, 0);
        dfi.type = lt.getS(i, 1);
        dfi.tnull = lt.getS(i, 2);
        dfi.key = lt.getS(i, 3);
        dfi.defaults = lt.getS(i, 4);
        dfi.extra = lt.getS(i, 5);
        return dfi;
      }
    }

    return null;
  }

  /**
   * Returns the database version we are working on.
   *
   * @return
   */
  public int getDBVersion() {
    // Returns 0 when the dbversion table or its version_id column is missing, or on any error.
    // Otherwise it returns the smallest version_id, so with several rows the lowest one counts.
    try {
      if (!(tableExists("dbversion")
              && fieldExists("dbversion", "version_id"))) {
        return 0;
      }

      return U.cint(SQL.selectScalare(conn, "select min(version_id) from dbversion"));
    } catch (Exception ex) {
      return 0;
    }
  }

  public void setDBVersion(int v) {
    try {
      // Updates every row if any exist; otherwise inserts one row with empty license fields.
      // Unlike the other helpers, a failure is rethrown as IllegalStateException.
      int nRows = SQL.selectInt(conn, "SELECT count(*) FROM dbversion");
      if (nRows > 0) {
        SQL.execSql(conn, "UPDATE dbversion SET version_id = " + v);
      } else {
        SQL.execSql(conn, ""
                + "INSERT INTO dbversion ( version_id, lic_version, lic_approved, plex_id ) "
                + "VALUES (" + v + ", '', '', '')");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new IllegalStateException("Unable to set database version to " + v, ex);
    }

  }

  /**
   * Returns -1 when the count fails, which keeps it distinct from an empty table's 0.
   */
  public int numRows(final String tableName) {
    try {
      return U.cint(SQL.selectScalare(conn, "SELECT count(*) FROM " + tableName));
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * These undescribed overloads wrap any failure in a TechException that carries only the
   * exception text.
   */
  public LTable selectLt(String sql) throws TechException {
    try {
      return SQL.selectLt(conn, sql);
    } catch (Exception ex) {
      throw new TechException(ex.toString());
    }
  }

  public void insertSql(String sql, LUser user) throws TechException {
    try {
      SQL.insertSql(conn, sql, user);
    } catch (Exception ex) {
      throw new TechException(ex.toString());
    }
  }

  public void execSQL(String sql) throws TechException {
    try {
      SQL.execSql(conn, sql);
    } catch (Exception ex) {
      throw new TechException(ex.toString());
    }
  }
  // --------------------------------------------------------------------------
  // Context support
  private Map<String, String> hmContext = new HashMap<>();

  /**
   * Replaces the whole map and then calls onContextLoaded, so subclasses can read their settings
   * at that point.
   */
  public void setContext(Map<String, String> hm) {
    hmContext = hm;
    onContextLoaded();
  }

  /**
   * A missing key gives an empty string; a key mapped to null returns null.
   */
  public String getS(String key) {
    if (hmContext.containsKey(key)) {
      return hmContext.get(key);
    } else {
      return "";
    }
  }

  public int getI(String key) {
    return U.cint(getS(key));
  }

  public void onContextLoaded() {
  }
}
