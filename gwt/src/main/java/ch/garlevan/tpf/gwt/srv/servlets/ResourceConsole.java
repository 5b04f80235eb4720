/*
 * Holds the resources that one controller call shares among its processors. These are a lazily
 * opened database connection, the HTTP request, session and servlet context, the session's user
 * context and decoder, and license data. The controller sets the request and license first. It
 * then calls setDb and setUserContext as each processor needs, runs checkStartable and
 * checkUserLoggedIn, and finishes with blankOut. The session attributes TPF_CONTESTO, TPF_DECODER
 * and TPF_USER carry state over to later calls in the same session.
 */
package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.tpf.gwt.shared.exceptions.DbError;
import ch.garlevan.tpf.gwt.shared.exceptions.GenericError;
import ch.garlevan.tpf.gwt.shared.exceptions.LoginRequiredError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.transaction.servlets.common.ServletEnvironment;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Used by a processor to ask for resources
 */
public class ResourceConsole {

    public static final Logger logger = Logger.getLogger( ResourceConsole.class.toString() );

    /**
     * Open from the first successful setDb until blankOut closes it.
     */
    public Connection dbConnection = null;

    public HttpServletRequest httpRequest = null;
    public ServletContext httpContext = null;
    public HttpSession httpSession = null;

    public LContext userContext = null;
    public LDecoder decoder = null;

    public LicenseInfo licenseInfo = null;

    public LProperties props = null;

    /**
     * Set only by setUserContext, when the session had no context yet. Nothing resets it, so it
     * stays true for the rest of this console's life.
     */
    public boolean isNewContext = false;

    /**
     * Closes the connection and drops the request, session and context references. licenseInfo,
     * props and isNewContext are left as they are.
     */
    public void blankOut() {
        if (dbConnection != null) {
            logger.log( Level.FINE, "Will close connection {0}", dbConnection );
            SQL.closeConnection( dbConnection );
        }
        dbConnection = null;
        httpRequest = null;
        httpContext = null;
        httpSession = null;
        userContext = null;
        decoder = null;

        logger.log( Level.FINE, "ResourceConsole cleared" );
    }

    public void setDb(String driver, String uri) throws TpfGwtException {
        // A later call keeps the open connection, whatever driver and URL it is given.
        if (dbConnection == null) {

            try {
                dbConnection = SQL.openConnection(driver, uri);
                logger.log( Level.FINE, "Opened connection {0} for {1}", new Object[]{dbConnection, uri});

            } catch (Throwable e) {
                logger.log( Level.SEVERE, "Error opening connection {0} for {1}", new Object[]{dbConnection, uri});
                logger.log( Level.SEVERE, "Error: {0}", U.stringifyException( e ) );

                // The cause goes only to the log. The caller gets a DbError without it.
                throw new DbError();
            }

        }
    }

    public void setUserContext() throws TpfGwtException {
        // Creates a session if the request has none, so the first call from a client also gets a
        // new context and decoder below.
        httpSession = httpRequest.getSession(true);
        httpContext = httpSession.getServletContext();
        userContext = (LContext) httpSession.getAttribute("TPF_CONTESTO");
        if (userContext == null) {
            userContext = new LContext();
            isNewContext = true;
            httpSession.setAttribute("TPF_CONTESTO", userContext);
        }

        decoder = (LDecoder) httpSession.getAttribute("TPF_DECODER");
        if (decoder == null) {
            // A new decoder always starts with the English (US) locale.
            decoder = new LDecoder(httpContext, "");
            decoder.setLocale("en", "US");

            httpSession.setAttribute("TPF_DECODER", decoder);
        }
    }

    /**
     * Gives the request a new session that keeps this one's context and locale.
     */
    public void renewSession() {
        // Needs httpSession to be set, as by setUserContext. Invalidating drops the old session
        // id. The context and decoder objects move to the new session, but TPF_USER does not, so
        // the caller must store the user again.
        Object context = httpSession.getAttribute("TPF_CONTESTO");
        Object oldDecoder = httpSession.getAttribute("TPF_DECODER");
        httpSession.invalidate();
        httpSession = httpRequest.getSession(true);
        httpSession.setAttribute("TPF_CONTESTO", context);
        httpSession.setAttribute("TPF_DECODER", oldDecoder);
    }

    public void setLicenseInfo(ServletEnvironment env) {
        LicenseInfo info = new LicenseInfo();

        info.appl = env.stLicAppl;
        info.licTo = env.stLicUtente;
        info.expiresOn = env.stLicDataScad;
        info.key = env.stLicChiavi;
        info.plexId = env.stPlexId;
        info.jdbcDrv = env.stJdbcDriver;
        info.jdbcUri = env.stJdbcUrl;
        info.encoding = env.stEncodingRequest;

        licenseInfo = info;
    }

    public void checkStartable(boolean startableTransaction) throws TpfGwtException {
        // Refuses only one combination: a processor that may not start a transaction, together
        // with a context created during this call, for example the first call of a new session.
        if (!startableTransaction && isNewContext) {
            throw new GenericError();
        }
    }

    public void checkUserLoggedIn(boolean userSessionMustBepresent) throws TpfGwtException {
        if (userSessionMustBepresent) {
            // Check if the user is logged in
            int userId = 0;
            if (httpSession != null) {

                LUser user = (LUser) httpSession.getAttribute("TPF_USER");
                if (user != null) {
                    userId = U.cint(user.getUserId());
                }

            }
            if (userId <= 0) {
                throw new LoginRequiredError();
            }
        }
    }

    public LUser getLUser() {

        // Unlike checkUserLoggedIn, this creates and stores an empty LUser when the session has
        // none, so the result may be a user who is not logged in. It returns null only when no
        // session is set on this console.
        if (httpSession != null) {
            LUser oU = (LUser) httpSession.getAttribute("TPF_USER");

            if (oU == null) {
                LUser oNewUser = new LUser();
                httpSession.setAttribute("TPF_USER", oNewUser);
                return oNewUser;
            } else {
                return oU;
            }

        } else {

            // No context, no session
            return null;
        }

    }

    /**
     * Every field starts as an empty string. setLicenseInfo copies the environment's values over
     * them.
     */
    public static class LicenseInfo {

        public String appl = "";
        public String licTo = "";
        public String key = "";
        public String expiresOn = "";
        public String plexId = "";
        public String jdbcDrv = "";
        public String jdbcUri = "";
        public String encoding = "";

    }

}
