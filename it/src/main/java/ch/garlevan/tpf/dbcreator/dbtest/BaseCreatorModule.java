/*
 * Database-creation module that reads master-server and target-database settings from its context
 * map. It connects to the server's mysql system database with the master credentials. It reports
 * that it needs no supplied connection, because connectToMasterDb opens its own.
 */
package ch.garlevan.tpf.dbcreator.dbtest;

import ch.garlevan.tpf.dbcreator.JdbcUri;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

public class BaseCreatorModule extends BaseDbMaintModule {

  public String masterDb = "mysql";
  public String masterHost = "";
  public String masterUser = "";
  public String masterPwd = "";
  public String qmDb = "";
  public String qmUser = "";
  public String qmPass = "";
  public String schemaFile = "";

  @Override
  public void onContextLoaded() {
    loadContextParms();
  }
  
  /**
   * Keys missing from the context come back from getS as empty strings.
   */
  private void loadContextParms() {
    masterHost = getS("CDB_address");
    masterUser = getS("CDB_rootuser");
    masterPwd = getS("CDB_rootpass");
    qmDb = getS("CDB_qmDb");
    qmUser = getS("CDB_qmUser");
    qmPass = getS("CDB_qmPass");
    schemaFile = getS("schema");
  }
  
  @Override
  public boolean requiresDbConnection() {
    return false;
  }

  public Connection connectToMasterDb() throws TechException {
    JdbcUri jdbc;
    // The four-argument build leaves the default driver in place, so the URI gets the jdbc:mariadb
    // prefix.
    jdbc = JdbcUri.build(masterHost, masterDb, masterUser, masterPwd);
    return SQL.openConnection("", jdbc.toUri());
  }
}
