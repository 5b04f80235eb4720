package it.garlevan.tpf.transaction.cs.pub;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * Static, global properties
 */

public class SysProps {



  // The unique instance
  private static final SysProps instance = new SysProps();


  /**
   * SysProps is singleton, so it has a private constructor
   */
  private SysProps() {
  }



  /**
   * @return the unique instance
   */
  public static SysProps getInstance() {
    // The instance is created when the class loads, so every caller shares the same object.
    return instance;
  }


  // When started up
  private Date startupDate = new Date();

  // When starting up, properties are NOT VERIFIED.
  private boolean verificationOk  = false;

  // Static product name
  private ProductInfo productInfo = new ProductInfo();

  // Static Info
  private SystemInfo systemInfo = new SystemInfo();


  // Dynamic info
  private TpfInfo tpfInfo = new TpfInfo();

  // The checked, valid licenses
  private List<LicEntry> licenses = Collections.emptyList();

  /**
   * Set the current list of licenses
   *
   * @param lis the licenses, stored as an unmodifiable view
   */
  public synchronized void setLicenses( List<LicEntry> lis ) {
    // Callers cannot modify the stored list through the returned view; changes made to the
    // original list by whoever passed it are still visible.
    licenses = Collections.unmodifiableList(lis);
  }

  /**
   * Get the current licenses
   *
   * @return List of LicEntry
   */
  public synchronized List<LicEntry> getLicenses() {
    // Returns the same view until setLicenses is called again; it starts as an empty list.
    return licenses;
  }


  /**
   * Get the start-up Date
   * @return The date when the application was started.
   */
  public Date getStartup() {
    // Set when the singleton is created, i.e. when this class is first loaded, not when the
    // application is configured.
    return startupDate;
  }


  /**
   * Verification Status
   *
   * @return true if all verifications are ok.
   */
  public synchronized boolean isVerified() {
    // Starts false and stays false until setVerified(true) is called.
    return verificationOk;
  }

  /**
   * Set verification status
   * @param b the new verification status
   */
  public synchronized void setVerified( boolean b ) {
    verificationOk = b;
  }


  /**
   * GetInfo about the product
   *
   * @return ProductInfo
   */
  public synchronized ProductInfo getProductInfo() { return productInfo; }

  /**
   * Set The Product Info
   *
   * @param info The ProductInfo class
   */
  public synchronized void setProductInfo( ProductInfo info ) {
    productInfo = info;
  }

  /**
   * Get System Info
   *
   * @return SystemInfo
   */
  public synchronized SystemInfo getSystemInfo() { return systemInfo; }

  /**
   * Set the SystemInfo
   *
   * @param info The SystemInfo class
   */
  public synchronized void setSystemInfo( SystemInfo info ) {
    systemInfo = info;
  }


  /**
   * Returns the held object itself, so changes to its public fields are seen by every caller.
   */
  public synchronized TpfInfo getTpfInfo() {
    return tpfInfo;
  }

  public synchronized void setTpfInfo(TpfInfo tpfInfo) {
    this.tpfInfo = tpfInfo;
  }




  /**
   * Product prettyname + version
   */
  static public class ProductInfo {

    public String productName = "";
    public String productVersion = "";
    public String productBuild = "";

  }


  /**
   * Some interesting data about the system
   */
  static public class SystemInfo {

    public String macAddress = "";
    public String ipAddress = "";
    public String plexId = "";

  }


  /**
   * TPF's context variables
   */
  static public class TpfInfo {

    public String jdbcDriver = "";
    public String jdbcUri = "";

    public String smtpHost = "";
    public int smtpPort = 25;
    public boolean smtpAuth = false;
    public String smtpUser = "";
    public String smtpPass = "";
    public boolean smtpUseSsl = false;
    public boolean smtpDebug = false;
    public String smtpSender = "";
    public String smtpFrom = "";

    /**
     * Reads every setting into locals first and assigns the fields only at the end, after the
     * driver may have been derived.
     */
    public void load(ServletContext ctx) {

      String jdbc_driver = getS(ctx, "JDBC_DRIVER");
      String jdbc_uri = getS(ctx, "JDBC_URL");

      String smtp_host = getS(ctx, "SMTP_HOST");
      // A missing, non-numeric or zero port falls back to 25, since getI treats 0 as unset.
      int smtp_port = getI(ctx, "SMTP_PORT", 25);
      boolean smtp_auth = getB(ctx, "SMTP_AUTH", false);
      String smtp_user = getS(ctx, "SMTP_USER");
      String smtp_pass = getS(ctx, "SMTP_PASSWORD");
      boolean smtp_use_ssl = getB(ctx, "SMTP_USE_SSL", false);
      boolean smtp_debug = getB(ctx, "SMTP_DEBUG", false);
      String smtp_from = getS(ctx, "SMTP_FROM");

      // Derive the driver class from the URI when none is configured
      if (jdbc_driver.isEmpty()) {
        // An explicit JDBC_DRIVER always wins; the URI is consulted only when it is empty.
        jdbc_driver = SQL.getDriverClassFromUri(jdbc_uri);
      }

      jdbcDriver = jdbc_driver;
      jdbcUri = jdbc_uri;
      smtpHost = smtp_host;
      smtpPort = smtp_port;
      smtpAuth = smtp_auth;
      smtpUser = smtp_user;
      smtpPass = smtp_pass;
      smtpUseSsl = smtp_use_ssl;
      smtpDebug = smtp_debug;
      smtpFrom = smtp_from;
    }

    /**
     * True when either the driver or the URI is empty, so no database can be opened.
     */
    public boolean isDummy() {

      return jdbcDriver.isEmpty() || jdbcUri.isEmpty();

    }

    /**
     * Attributes that are absent or not strings read as the empty string, never null.
     */
    private String getS(ServletContext ctx, String name) {

      Object tmp = ctx.getAttribute(name);

      if (tmp instanceof  String) {
        return (String) tmp;
      }

      return "";

    }


    private int getI(ServletContext ctx, String name, int def) {

      int ret = U.cint(getS(ctx, name));

      // Zero is indistinguishable from unset here, so a configured value of 0 yields the default.
      return ret == 0 ? def : ret;
    }


    /**
     * Only "true" or "false", in any case, are recognised; anything else, including empty, gives
     * the default.
     */
    private boolean getB(ServletContext ctx, String name, boolean def) {
      String tmp = getS(ctx, name);

      if (tmp.equalsIgnoreCase("true")) {
        return true;
      }

      if (tmp.equalsIgnoreCase("false")) {
        return false;
      }

      return def;
    }

  }

}
