/*
 * Runs one service request end to end. The processor class is the first name in the verb and is
 * instantiated by name, then given the context, session, JDBC settings and request before
 * authenticate, process and generateResponse run in that order. Any throwable stops the sequence
 * and is turned into an HttpStatus, which is written only after the processor is disposed.
 * printString is the shared writer that HttpError and HttpOk use for text bodies.
 */
package it.garlevan.tpf.transaction.servlets.svc;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LVerb;
import it.garlevan.tpf.common.exceptions.HttpTechException;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.transaction.servlets.statuses.HttpError;
import it.garlevan.tpf.transaction.servlets.statuses.HttpStatus;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the boilerplate necessary to run a VERB defined service
 */
public class TpfSvcExecutor {

    private static final Logger logger = LoggerFactory.getLogger(TpfSvcExecutor.class);

    public static TpfSvcProcessor buildProcessor(String className) throws TechException {
        // Both the creation and the cast happen inside the try, so a class that cannot be built or
        // does not implement TpfSvcProcessor reaches the caller as a TechException.
        try {
            return (TpfSvcProcessor) U.newInstance(className);
        } catch (Throwable e) {
            logger.error("When creating "+className, e);
            throw new TechException("When creating "+className+":"+e.getMessage());
        }
    }

    public static void runService(LVerb verb, HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletContext context, String jdbcDriver, String jdbcUrl) {

        TpfSvcProcessor svcProc = null;
        HttpStatus error = null;

        try {
            // An empty class list throws here, before any processor exists, and ends as a 500
            // response with no dispose.
            String className = verb.getClassi().get(0);
            svcProc = buildProcessor(className);

            svcProc.setHttpContext(context);
            if (session!=null) {
                svcProc.setHttpSession(session, session.isNew());
            }
            svcProc.setDatabaseConnectionInfo(jdbcDriver, jdbcUrl);
            svcProc.setRequest(request);
            svcProc.authenticate(request);
            svcProc.process();
            svcProc.generateResponse(response);
        } catch (Throwable t) {
            // Here is defined the default error code, but if the service throws a HttpTechException then its status will prevail
            HttpError.CODE ec = HttpError.CODE.ERROR;
            if (t instanceof HttpTechException) {
                HttpTechException he = (HttpTechException) t;
                error = he.status;
                logger.error("Forced HTTP status on "+verb.getName(), he.toString());
                // The return still runs the finally block, so the carried status is written after
                // dispose.
                return;
            }
            else if (t instanceof UserException) {
                ec = HttpError.CODE.USER_EXCEPTION;
            } else if (t instanceof OptiLockException) {
                ec = HttpError.CODE.OPTILOCK_EXCEPTION;
            } else if (t instanceof LogonException) {
                ec = HttpError.CODE.LOGIN_ERROR;
            }
            error = HttpError.build(ec, ec.toString(), null);
            logger.error("Error processing "+verb.getName(), t);
        } finally {
            // dispose runs on success and failure alike; a failure while writing the error is only
            // logged, since nothing else can report it.
            if (svcProc!=null) svcProc.dispose();
            if (error!=null) {
                try {
                    error.toResponse(response);
                } catch (Throwable t2) {
                    logger.error("Error during error response generation", t2);
                }
            }
        }

    }

    /**
     * Sends out a text message response
     */
    public static void printString(HttpServletResponse response, String contentType, String content) throws IOException {
        // The charset is appended to the given type, so "text/plain" becomes text/plain;
        // charset="UTF-8", and the text is encoded with U.UTF8.
        response.setContentType(contentType+"; charset=\"UTF-8\"");
        byte[] resp = content.getBytes(U.UTF8);
        response.getOutputStream().write(resp);
    }

}
