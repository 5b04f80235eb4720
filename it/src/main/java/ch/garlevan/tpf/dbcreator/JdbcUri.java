/*
 * Holds the server, database, user and password of a MySQL or MariaDB JDBC connection string and
 * converts between these parts and the full URI. buildFromUri splits a URI with regular
 * expressions and passes the parts to build. toUri reassembles them for the selected driver, and
 * getConnection opens a connection from that string. buildFromSystemFiles finds the URI inside the
 * web application. It tries JDBC_URL in WEB-INF/tpf.properties first, then the JDBC_URL servlet
 * init-param in WEB-INF/web.xml. If neither is found, the empty string parses to empty fields.
 */
package ch.garlevan.tpf.dbcreator;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.servlets.ParamList;
import it.garlevan.tpf.transaction.xml.TrivialXmlParser;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUri {

  static final Logger logger = LoggerFactory.getLogger(JdbcUri.class);

  public String server = "";
  public String user = "";
  public String pass = "";
  public String database = "";
  public String sourceUri = "";

  /**
   * Default driver; build replaces it with the class that SQL derives from a non-empty source URI.
   */
  public String driver = "org.mariadb.jdbc.Driver";

  // HELPERS
  public static JdbcUri build(String server, String dbName, String user, String pwd) {
    return build(server, dbName, user, pwd, "");
  }

  /**
   * originalUri is kept as sourceUri; when it is empty, the default driver stays.
   */
  public static JdbcUri build(String server, String dbName, String user, String pwd, String originalUri) {
    JdbcUri juri = new JdbcUri();
    juri.server = server;
    juri.user = user;
    juri.pass = pwd;
    juri.database = dbName;
    juri.sourceUri = originalUri;
    if (!juri.sourceUri.isEmpty()) {
      juri.driver = SQL.getDriverClassFromUri(originalUri);
    }
    return juri;
  }

  public String toUri() {

    if (driver.equalsIgnoreCase("com.mysql.jdbc.Driver")) {
      return "jdbc:mysql://" + server + "/" + database + "?" + "user=" + user + "&password=" + pass;
    } else {
      return "jdbc:mariadb://" + server + "/" + database + "?" + "user=" + user + "&password=" + pass;
    }
  }

  public Connection getConnection() throws TechException {
    return SQL.openConnection("", toUri());
  }

  static Pattern patBase = Pattern.compile("^jdbc:.+://(.+?)/([^?]+).*$", Pattern.CASE_INSENSITIVE);
  /**
   * Each value stops at the next & or at the end of the string, so later parameters stay out of
   * the captured group.
   */
  static Pattern patUser = Pattern.compile("^.+[?&]user=(.+?)(&.+|$)", Pattern.CASE_INSENSITIVE);
  static Pattern patPass = Pattern.compile("^.+[?&]password=(.+?)(&.+|$)", Pattern.CASE_INSENSITIVE);

  public static JdbcUri buildFromUri(String uri) {

    // URIs read from XML may contain &amp; entities; turning them into & lets the parameter
    // patterns find the separators.
    uri = uri.replace("&amp;", "&");

    // jdbc:mariadb://<server>/<database>?user=<user>&password=<pass>
    String server = "";
    String dbname = "";
    String user = "";
    String pass = "";

    Matcher m = patBase.matcher(uri);
    // If the base pattern does not match, all four parts stay empty, but the raw uri is still
    // passed on as sourceUri and still chooses the driver.
    if (m.matches()) {

      server = m.group(1);
      dbname = m.group(2);
      user = matcher(patUser, uri);
      pass = matcher(patPass, uri);
    }

    return JdbcUri.build(server, dbname, user, pass, uri);
  }

  /**
   * Returns group 1 on a full match, or an empty string when the parameter is absent.
   */
  private static String matcher(Pattern p, String line) {
    Matcher m = p.matcher(line);
    if (m.matches()) {
      return m.group(1);
    }
    return "";
  }

  /**
   * Uses the same CDB_ keys that BaseCreatorModule reads from its context, as an unencoded query
   * string.
   */
  public String asParms() {
    return "CDB_address=" + server + "&" + "CDB_qmDb=" + database + "&" + "CDB_qmUser=" + user + "&" + "CDB_qmPass=" + pass;
  }

  /**
   * A missing or unparseable web.xml gives an empty string instead of an exception.
   */
  public static String getJdbcUriFromWebXml(ServletContext ctx) {
    String f = ctx.getRealPath("/WEB-INF/web.xml");
    String jdbcUri;
    try {
      jdbcUri = getJdbcUriFromWebXmlFile(f);
    } catch (TechException ex) {
      jdbcUri = "";
    }
    return jdbcUri;
  }

  public static String getJdbcUriFromWebXmlFile(String webXmlPath) throws TechException {
    try {
      TrivialXmlParser p = new TrivialXmlParser();
      LTable lt = p.parse(webXmlPath);
      // Looks for a param-name row whose text is JDBC_URL and whose next row is the matching
      // param-value. Column 0 holds the element path and column 1 the text.
      for (int i = 0; i < lt.numRows(); i++) {
        if (lt.getS(i, 0).equals("web-app.servlet.init-param.param-name")) {
          if (lt.getS(i, 1).equals("JDBC_URL") && lt.getS(i + 1, 0).equals("web-app.servlet.init-param.param-value")) {
            return lt.getS(i + 1, 1);
          }
        }
      }
    } catch (Throwable ex) {
      // Parse failures are only logged; both they and a missing entry end in the TechException
      // below.
      logger.warn(U.stringifyException(ex));
    }

    throw new TechException("JDBC URI not found.");
  }

  /**
   * Returns an empty string for a missing JDBC_URL key or for any load error.
   */
  public static String getJdbcUriFromTpfProps(ServletContext ctx) {
    String f = ctx.getRealPath("/WEB-INF/tpf.properties");
    String jdbc = "";
    try {
      ParamList pl = new ParamList();
      pl.loadFromFile(f);
      jdbc = pl.getS("JDBC_URL", "");
    } catch (Throwable ex) {
      logger.warn(U.stringifyException(ex));
      jdbc = "";
    }
    return jdbc;
  }

  /**
   * tpf.properties takes precedence; web.xml is read only when it gives an empty value.
   */
  public static JdbcUri buildFromSystemFiles(ServletContext ctx) {
    String jdbcUri;
    jdbcUri = getJdbcUriFromTpfProps(ctx);
    if (jdbcUri.length() > 0) {
      return JdbcUri.buildFromUri(jdbcUri);
    }
    jdbcUri = getJdbcUriFromWebXml(ctx);
    return JdbcUri.buildFromUri(jdbcUri);
  }

}
