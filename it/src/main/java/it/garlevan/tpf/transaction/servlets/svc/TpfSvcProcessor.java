package it.garlevan.tpf.transaction.servlets.svc;

import it.garlevan.tpf.common.exceptions.TpfException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Defines how a service controller processes a request
 */
public interface TpfSvcProcessor {

    /** Receives the servlet context from the container */
    void setHttpContext(ServletContext context) throws TpfException;

    /** Can be null or a valid session */
    void setHttpSession(HttpSession session, boolean isNewSession) throws TpfException;

    /**
     * Only stored here; the base class opens a connection lazily with these values.
     */
    void setDatabaseConnectionInfo(String driver, String url) throws TpfException;

    /** The web request to be used by the service */
    void setRequest(HttpServletRequest request) throws TpfException;

    /** Authentication */
    void authenticate(HttpServletRequest request) throws TpfException;

    /** Processes the request */
    void process() throws TpfException;

    /** Generates the result in the http response going out */
    void generateResponse(HttpServletResponse response) throws TpfException, IOException;

    /** Dispose of any side-connection necessary to perform the processing, clean caches */
    void dispose();

}
