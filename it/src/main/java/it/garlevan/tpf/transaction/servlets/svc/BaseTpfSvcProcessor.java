/*
 * Holds per-request state for a service processor, plus the common steps around it. TpfSvcExecutor
 * feeds in the context, session, JDBC settings and request, then calls authenticate, process and
 * generateResponse, and finally dispose. The user, decoder and context are taken from the session
 * when it is not new. The connection and decoder are created lazily on first use, and dispose
 * closes the connection. process stores whatever processRequest returns as the output, and
 * setRequest is left to concrete subclasses.
 */
package it.garlevan.tpf.transaction.servlets.svc;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.TpfException;
import it.garlevan.tpf.transaction.servlets.auth.HttpAuth;
import it.garlevan.tpf.transaction.servlets.auth.HttpCredentials;
import it.garlevan.tpf.transaction.servlets.statuses.HttpError;
import it.garlevan.tpf.transaction.user.LogOn;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseTpfSvcProcessor<I> implements TpfSvcProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BaseTpfSvcProcessor.class);

    I request = null;
    Object result = null;
    ServletContext context = null;
    HttpSession session = null;
    boolean isNewSession = true;
    String jdbcDriver = "";
    String jdbcUrl = "";
    Connection connection = null;
    
    LUser oU = null;
    LDecoder oDec = null;
    LContext oC = null;


    /** Sets the input for this processor */
    public void setInput(I request) {
        this.request = request;
    }

    /** You may need to override this and generate an input pojo from your request */
    public I getInput() {
        return this.request;
    }

    @Override
    public void setHttpContext(ServletContext context) throws TpfException {
        this.context = context;
    }

    @Override
    public void setHttpSession(HttpSession session, boolean isNewSession) throws TpfException {
        this.session = session;
        this.isNewSession = isNewSession;
        // Cached objects are read only when a session exists and is not new; each attribute
        // overwrites its field only when present, so a missing one leaves the field unchanged.
        if (session!=null && !isNewSession) {
            LDecoder oDec_ = (LDecoder) session.getAttribute("TPF_DECODER");
            if (oDec_!=null) this.oDec = oDec_;
            LContext oC_ = (LContext) session.getAttribute("TPF_CONTESTO");
            if (oC_!=null) this.oC = oC_;
            LUser oU_ = (LUser) session.getAttribute("TPF_USER");
            if (oU_!=null) this.oU = oU_;
        }
    }

    @Override
    public void setDatabaseConnectionInfo(String jdbcDriver, String jdbcUrl) throws TpfException {
        this.jdbcDriver = jdbcDriver;
        this.jdbcUrl = jdbcUrl;
    }

    public HttpSession getSession() {
        return this.session;
    }

    public ServletContext getServletContext() {
        return this.context;
    }

    public LContext getLContext() {
        return oC;
    }

    /** Sets the output for this processor */
    public void setOutput(Object result) {
        this.result = result;
    }

    public Object getOutput() {
        return result;
    }

    /** Does nothing by default; override to authenticate the request */
    @Override
    public void authenticate(HttpServletRequest request) throws TpfException {
    }

    /** The method to override to process the request; its result becomes the output */
    public abstract Object processRequest() throws TechException;

    @Override
    public void process() throws TpfException {
        // The return value, possibly null, replaces the output that generateResponse later reads.
        setOutput(processRequest());
    }

    /** Does nothing by default; override to write the output to the response */
    @Override
    public void generateResponse(HttpServletResponse response) throws TpfException, IOException {

    }

    /** Closes the database connection, if any, and clears all state */
    @Override
    public void dispose() {
        // Only a connection actually opened by getConnection gets closed; the field is then
        // nulled, so a later getConnection would open a new one.
        if (connection!=null) SQL.closeConnection(connection);

        connection = null;
        session = null;
        context = null;
        oDec = null;
        oU = null;
        oC = null;
        request = null;
        result = null;
    }

    public Connection getConnection() throws TechException {
        // Opened once per processor with the settings from setDatabaseConnectionInfo, then reused
        // until dispose.
        if (connection==null) {
            connection = SQL.openConnection(jdbcDriver, jdbcUrl);
        }
        return connection;
    }

    public LDecoder getDecoder() throws TechException {
        // Built only when the session supplied none, via doBuildDecoder, which a subclass may
        // override.
        if (oDec==null) {
            oDec = doBuildDecoder();
        }
        return oDec;
    }

    public LUser getUser() {
        return oU;
    }

    public LDecoder doBuildDecoder() throws TechException {
        return new LDecoder(getServletContext(), "");
    }

    /**
     * Hook for a subclass to recognise a user without credentials; returning null makes doAuth
     * read credentials from the request instead.
     */
    public LUser doPreAuth(HttpServletRequest request) throws TechException {
        return null;
    }

    public LUser doLogOn(HttpServletRequest request, HttpCredentials httpCredentials) throws LogonException, TechException {
        // Builds LogOn over getConnection, so the first logon also opens the database connection,
        // and passes the two LogOn password level constants.
        return new LogOn(this.getConnection(), LogOn.PASSWD_LVL_PLAINTEXT, LogOn.PASSWD_LVL_SHA256).autenticaUser(httpCredentials.login, httpCredentials.password);
    }

    /**
     * A pre-authenticated user wins. Otherwise, no credentials give 401 and a FAILED credential
     * type gives 403, while any other type tries doLogOn, whose LogonException also becomes 403.
     * On success, oU holds the user for doAssertKey and getUser.
     */
    public void doAuth(HttpServletRequest request) throws TechException {
        oU = doPreAuth(request);
        if (oU==null) {
            HttpCredentials httpCredentials = HttpAuth.getCredentials(request);
            switch(httpCredentials.type) {
                case NONE:
                    throw HttpError.buildException(HttpError.CODE.LOGIN_REQD);
                case FAILED:
                    throw HttpError.buildException(HttpError.CODE.LOGIN_ERROR);
                default:
                    try {
                        oU =  doLogOn(request, httpCredentials);
                    } catch (LogonException e) {
                        logger.error("Error logging on", e);
                        throw HttpError.buildException(HttpError.CODE.LOGIN_ERROR);
                    }
                    break;
            }
        }
    }

    public void doAuthWithKey(HttpServletRequest request, String key) throws TechException {
        doAuth(request);
        doAssertKey(key);
    }

    /**
     * Checks run in order: no user or an empty login answers 401 (log in first), and a logged-in
     * user lacking the key answers 412.
     */
    public void doAssertKey(String key) throws TechException {
        if (oU==null) {
            logger.error("No user found in oU - cannot check keys");
            throw HttpError.buildException(HttpError.CODE.LOGIN_REQD);
        }
        if (oU.getLogin().isEmpty()) {
            logger.error("Empty user found in oU - cannot check keys");
            throw HttpError.buildException(HttpError.CODE.LOGIN_REQD);
        }
        if (!oU.hasKey(key)) {
            logger.error("User "+oU.getLogin()+" does not hold key '"+key+"'");
            throw HttpError.buildException(HttpError.CODE.MISSING_KEY);
        }
    }

}
