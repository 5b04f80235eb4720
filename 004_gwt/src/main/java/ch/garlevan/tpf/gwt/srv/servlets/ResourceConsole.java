package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.tpf.gwt.shared.exceptions.DbError;
import ch.garlevan.tpf.gwt.shared.exceptions.GenericError;
import ch.garlevan.tpf.gwt.shared.exceptions.LoginRequiredError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.transaction.servlets.common.ServletEnvironment;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ResourceConsole
 *
 * Contains the resources used by the processor:
 * a JDBC connection, the current HTTP request
 * and servlet context, the Session User Object
 * and the transaction context.
 */

public class ResourceConsole {

  // --------------------------------------------------------------------------
  //
  //  Constants and variables
  //
  // --------------------------------------------------------------------------

  /** Logger instance */
  public static final Logger logger =
          Logger.getLogger(ResourceConsole.class.toString());

  // Live resources

  /** JDBC connection */
  public Connection dbConnection = null;  // JDBC connection

  /** HTTP Servlet request */
  public HttpServletRequest httpRequest = null;

  /** Servlet context */
  public ServletContext httpContext = null;

  /** HTTP session */
  public HttpSession httpSession = null;

  /** User variable context */
  public LContext userContext = null;

  /** Decoder utility */
  public LDecoder decoder = null;

  /** Session-common License info */
  public LicenseInfo licenseInfo = null;

  /** Flag to specify if the context was  newly created */
  public boolean isNewContext = false;


  // --------------------------------------------------------------------------
  //  Initialization and houskeeping
  // --------------------------------------------------------------------------

  /** Nullifies all pointers */
  public void blankOut() {
    if (this.dbConnection != null) {
        logger.log(Level.FINE,
                "Will close connection {0}",
                this.dbConnection);
        SQL.closeConnection(this.dbConnection);
    }
    this.dbConnection   = null;
    this.httpRequest    = null;
    this.httpContext    = null;
    this.httpSession    = null;
    this.userContext    = null;
    this.decoder        = null;
    logger.log(Level.FINE, "ResourceConsole cleared");
  }

  /** Set SQL connection */
  public void setDb(String driver, String uri)
  throws TpfGwtException {
    if (this.dbConnection==null) {
        try {
            this.dbConnection = SQL.openConnection(driver, uri);
            // The JDBC URI may carry credentials, so it is not logged
            logger.log(Level.FINE,
                       "Opened connection {0}",
                       this.dbConnection);
        } catch (Throwable e) {
            logger.log(Level.SEVERE,
                       "Error opening connection {0}",
                       this.dbConnection);
            logger.log(Level.SEVERE, "Error: {0}", U.stringifyException(e));
            throw new DbError();
        }
    }
  } // End setDb

  /** Get user context from session */
  public void setUserContext()
  throws TpfGwtException {
    this.httpSession = httpRequest.getSession(true);
    this.httpContext = httpSession.getServletContext();
    userContext = (LContext)httpSession.getAttribute("TPF_CONTESTO");
    if (userContext==null) {
      userContext = new LContext();
      isNewContext = true;
      httpSession.setAttribute("TPF_CONTESTO", userContext);
    }

    decoder = (LDecoder)httpSession.getAttribute("TPF_DECODER");
    if (decoder==null) {
        decoder = new LDecoder(this.httpContext, "");
        decoder.setLocale("en", "US");
        httpSession.setAttribute("TPF_DECODER", decoder);
    }
  } // End setUserContext


  /**  Inject values from ServletEnvironment */
  public void setLicenseInfo(ServletEnvironment env) {
    LicenseInfo info = new LicenseInfo();
    info.appl       = env.stLicAppl;
    info.licTo      = env.stLicUtente;
    info.expiresOn  = env.stLicDataScad;
    info.key        = env.stLicChiavi;
    info.plexId     = env.stPlexId;
    info.jdbcDrv    = env.stJdbcDriver;
    info.jdbcUri    = env.stJdbcUrl;
    info.encoding   = env.stEncodingRequest;
    licenseInfo     = info;
  }



  // --------------------------------------------------------------------------
  //  Checks
  // --------------------------------------------------------------------------

  /**
   * Checks if we can start a new transaction
   */
  public void checkStartable(boolean startableTransaction)
            throws TpfGwtException {
        if ( !startableTransaction && isNewContext) {
            throw new GenericError();
        }
    }



    /**
     * Check if the httpSession object has a valid LUser with an ID
     */
  public void checkUserLoggedIn(boolean userSessionMustBepresent)
  throws TpfGwtException {
    if (userSessionMustBepresent) {
        int userId = 0;
        if (httpSession!=null) {
            LUser user = (LUser)httpSession.getAttribute("TPF_USER");
            if (user!=null) {
                userId = U.cint(user.getUserId());
            }
        }
        if (userId<=0) {
            throw new LoginRequiredError();
        }
    }
  }


    // --------------------------------------------------------------------------
    //  getLUser: get the Session Object
    // --------------------------------------------------------------------------

    /**
     * Returns the current LUser instance, creating a new one if needed
     */
    public LUser getLUser() {
        if (httpSession!=null) {
            LUser oU = (LUser)httpSession.getAttribute("TPF_USER");
            if (oU==null) {
                LUser oNewUser = new LUser();
                httpSession.setAttribute("TPF_USER", oNewUser);
                return oNewUser;
            } else {
                return oU;
            }
        } else {
            return null;
        }
    }



    // --------------------------------------------------------------------------
    //  Nested utility classes
    // --------------------------------------------------------------------------
    public static class LicenseInfo {
        public String  appl       = "";
        public String  licTo      = "";
        public String  key        = "";
        public String  expiresOn  = "";
        public String  plexId     = "";
        public String  jdbcDrv    = "";
        public String  jdbcUri    = "";
        public String  encoding   = "";
    }


}
