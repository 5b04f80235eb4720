package it.garlevan.tpf.transaction.db;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and stores the plex id kept in the dbversion table.
 */
public class LLHandler {

  final static Logger logger = LoggerFactory.getLogger(LLHandler.class);


  public static final String PLEX_NO_DATABASE = "NODB";

  public static class LicEntry {

    int dbId = 0;
    String licText = "";

    long firtsActive = 0;
    long lastActive = 0;
    int stickyCode = 0;

  }

  private String plexId = "";

  /**
   * Returns true only if the plex id was read from the database; on any failure the plex id
   * becomes PLEX_NO_DATABASE and false is returned.
   */
  public boolean process(String uri, String propsFile) {


    boolean ret = false;
    Connection conn = null;
    int numE = 0;
    try {


      conn = SQL.openConnection(uri, propsFile);

      // Fetch plexID
      setPlexId(loadPlex(conn));

      ret = true;


    } catch (Throwable e) {

      // No usable database
      logger.warn(U.stringifyException(e));
      setPlexId(PLEX_NO_DATABASE);


    } finally {

      // Runs on both paths, including when openConnection itself failed and conn is still null.
      SQL.closeConnection(conn);

    }

    return ret;
  }

  /**
   * Reads the plex id from the database, generating and storing one if empty.
   *
   * @param conn an open connection
   * @return the plex id
   */
  private String loadPlex(Connection conn) throws TechException {

    // Are we connecting to a "table-less" database ?
    if (SQL.selectLt(conn, "SHOW TABLES LIKE 'dbversion'").numRows() == 0) {

      // Uses a MySQL-style SHOW TABLES; without a dbversion table no plex id can be stored, so
      // this is treated as a failure.
      throw new TechException("STEP p1a: notable ");

    } else {

      // We have a table. If empty, fill it.
      LTable lt = SQL.selectLt(conn, "SELECT plex_id FROM dbversion");

      // Exactly one dbversion row is required; zero or several rows throw.
      if (lt.numRows()==1) {

        String tmp = lt.getS(0, 0).trim();

        if (tmp.isEmpty()) {
          // An empty stored id is replaced by a newly generated one and written back.
          tmp = writePlexIdOnDB(conn, tmp );
        }

        return tmp;

      } else
        throw new TechException("STEP p1: rc #" + lt.numRows());
    }

  }


  /**
   * Writes the plex id to the dbversion table, generating a random one
   * if the given id is invalid.
   *
   * @return the plex id written
   */
  static public String writePlexIdOnDB(Connection conn, String plexId) throws TechException {

    String stPlexId = plexId.trim();

    if (isInvalidPlexId(stPlexId)) {
      // Generates 12 characters drawn from digits and upper-case letters.
      stPlexId = Str.getRandomString("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", 12);
    }

    // Store the plex id.
    SQL.execSql(conn, "UPDATE dbversion SET plex_id = " + SQL.qq( stPlexId) );

    return stPlexId;
  }

  /**
   * Do I have an invalid plex id ?
   *
   */
  static public boolean isInvalidPlexId(String plexId) {
    // "nodb" in any case counts as invalid, as do blank strings.
    return plexId.trim().isEmpty() || plexId.equalsIgnoreCase(PLEX_NO_DATABASE);
  }


  public String getPlexId() {
    return plexId;
  }

  public void setPlexId(String plexId) {
    this.plexId = plexId;
  }
}
