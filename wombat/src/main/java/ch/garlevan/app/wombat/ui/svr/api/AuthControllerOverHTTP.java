/*
 * Guards HTTP API calls. The three-argument process sets CORS headers on every response, answers
 * OPTIONS pre-flights with 200 at once and hands other requests to the parent controller. The
 * two-argument process rejects requests whose auth_token_id parameter is not in the configured
 * token list, otherwise runs the parent's processing and turns any exception into text. When the
 * Accept header asks for JSON, it wraps any non-JSON answer in a small status/response object.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.tools.SysProps;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerOverHTTP;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.Web;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP controller that checks the security token, handles CORS pre-flight
 * requests and forces a JSON reply when the requestor asks for one.
 */
public class AuthControllerOverHTTP extends ControllerOverHTTP {
    
    public final static String AUTH_TOKEN_PARM = "auth_token_id";
    private static final Logger myLogger = LoggerFactory.getLogger(AuthControllerOverHTTP.class);
    
    @Override
    public String process(HttpServletRequest req, JspMessage msg) {

        String rv = null;
        
        // Check auth token
        List<String> allowedTokens = SysProps.readSecurityTokens();
        // An empty configured list turns token checking off, so every request goes through.
        if (!allowedTokens.isEmpty()) {
           
            String auth = Web.get(req, AUTH_TOKEN_PARM, ""); 
            if (auth.isEmpty()) {
                myLogger.error("Denied access to an auth-less request.");
                rv = "ERROR: This systems requires a security token.";
            }
            
            // This test also runs after the empty-token case; when the list has no empty entry,
            // the reply text becomes the mismatch message.
            if (! allowedTokens.contains(auth)) {
                myLogger.error("Token '{}' is not allowed. Request denied.", auth);
                rv = "ERROR: Supplied token does not match any valid auth token.";
            }
        }
        
        // A non-null rv means the request was denied, and the parent controller is not called.
        if (rv == null) {
            try {
                rv = super.process(req, msg);
            } catch (Throwable t) {
                myLogger.error("Process failed for {}", msg, t);
                // The stringified exception becomes the reply body instead of propagating to the
                // servlet.
                rv = U.stringifyException(t);
            }
        }
        
        // JSON tweak: if the requestor wants a json, force it
        if (requestorWantsJson(req) && ! rv.startsWith("{")) {
            rv = ForcedJsonResponse.build(rv).asJson();
        }

        return rv;
    }
    
    private boolean requestorWantsJson(HttpServletRequest req)  {
        String accept = Str.s(req.getHeader("Accept"));
        // This is a substring match, so an Accept header such as "text/html, application/json"
        // also counts.
        return accept.contains("application/json");
    }
    
    // CORS pre-flight (OPTIONS) requests are answered directly
    @Override
    public void process(HttpServletRequest req, JspMessage msg, HttpServletResponse resp) throws IOException {

        setCorsHeaders(resp);

        if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
            // The pre-flight gets only the CORS headers set above and no body; the parent
            // controller never sees it.
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        super.process(req, msg, resp);

    }

    public static void setCorsHeaders(HttpServletResponse response) {
        // Add CORS headers
        response.setHeader("Access-Control-Allow-Origin", SysProps.getCorsOrigin());
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
        // Lets browsers reuse a pre-flight answer for 3600 seconds.
        response.setHeader("Access-Control-Max-Age", "3600");
    }


    
    /**
     * Wraps a plain-text response into JSON, so that a requestor asking
     * for JSON always gets JSON back.
     */
    private static class ForcedJsonResponse {
        private static final Logger fjrLogger = LoggerFactory.getLogger(ForcedJsonResponse.class);
        /**
         * The default status is OK; only build can change it.
         */
        public String status    = "OK";
        public String response  = "";
        
        public static ForcedJsonResponse build(String msg) {
            ForcedJsonResponse rv = new ForcedJsonResponse();
            rv.response = msg;
            // Text starting with "OK" keeps status OK even if it mentions an exception.
            if (msg.startsWith("OK")) {rv.status="OK";return rv;}
            // A stringified stack trace contains "Exception" and so gets status ERROR; any other
            // text stays OK.
            if (msg.startsWith("ERROR") || msg.contains("Exception")) {
                rv.status="ERROR"; 
            }
            return rv;
        }
        
        public String asJson() {
            try {
                return GarlevanJsonSerializer.toJson(this);
            } catch (Throwable t) {
                // If serialization fails, the caller gets plain exception text, not JSON.
                String res = U.stringifyException(t);
                fjrLogger.error("Error serializing: ", t);

                return res;
            }
        }

    }

    
}
