/*
 * Handles a JSON request for a table editor. The URI path selects an editor name and a record id,
 * the subclass factory builds the matching wrapper, and that wrapper initializes itself from the
 * session and runs the HTTP method against the connection. Nothing is written to the response
 * here. Instead, the JSON text or error text, the status code, the mime type and the encoding are
 * stored in the session context under SYS_ keys, and the session is flagged for abandonment.
 */
package it.garlevan.tpf.transaction.db.json;

import it.garlevan.tpf.U;
import it.garlevan.tpf.Web;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.JsonRenderException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.common.interfaces.TpfProcessorInterface;
import it.garlevan.tpf.transaction.servlets.auth.HttpAuth;
import it.garlevan.tpf.transaction.servlets.auth.HttpCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class jsonEditorController implements TpfProcessorInterface {
    public static final Logger logger = LoggerFactory.getLogger(jsonEditorController.class);

    @Override
    public void doRun(HttpServletRequest request, ServletContext servletContext, Connection conn) throws UserException, OptiLockException, TechException {
        HttpSession session = request.getSession();
        LContext oC = (LContext) session.getAttribute("TPF_CONTESTO");
        LDecoder oDec = (LDecoder) session.getAttribute("TPF_DECODER");
        LUser oU = (LUser) session.getAttribute("TPF_USER");

        int rCode = 200; // default
        String rText = ""; // default

        // The decoder is created on demand and cached in the session so later requests reuse it.
        // It is needed below to localize UserException messages.
        if (oDec==null) {
            oDec = new LDecoder (servletContext, "");
            session.setAttribute("TPF_DECODER", oDec);
        }

        try {
            HttpCredentials creds = HttpAuth.getCredentials(request);
            String query = Web.get(request, "q");
            String parent = Web.get(request, "parent");

            String method = request.getMethod();
            // Now I need to process the URI. It looks like: <Editor>/<ID>
            String URI = request.getRequestURI();
            JsonPath jPath = new JsonPath(URI, request.getContextPath());
            JsonPagedTransactorWrapper pWrapper = factory(jPath.editor);

            // Maps the checked exceptions to status codes: technical errors become 500, user
            // errors become 501 with a localized message, and optimistic-lock conflicts become
            // 502. The outer catch then turns each of them into response text and a code in one
            // place.
            try {
                pWrapper.runInitClasses(creds, request, servletContext, conn);
                rText = pWrapper.run (method, jPath.id, getBody(request), query, parent);
            } catch (TechException e) {
                throw new JsonRenderException(500, e.toString());
            } catch (UserException e) {
                throw new JsonRenderException(501, e.asLocalizedMsg(oDec));
            } catch (OptiLockException e) {
                throw new JsonRenderException(502, e.toString());
            }
        } catch (JsonRenderException e) {
            rText = e.toString();
            rCode = e.httpRespCode;
        } catch (Throwable e) {
            logger.error(U.stringifyException(e));
            rText = e.toString();
            rCode = 599;
        }

        // These writes run on the success path and on every caught failure, so the reply is always
        // set in the context.
        oC.putS ("SYS_SESSION_ABANDON", "1");
        oC.putS ("SYS_DIRECT_PRINT", rText);
        oC.putS ("SYS_DIRECT_PRINT_RCODE", rCode);
        oC.putS ("SYS_MIME_TYPE", "application/json");
        oC.putS ("SYS_ENCODING", "UTF-8");
    }

    /**
     * Reads the whole request body into a string. It returns an empty string when there is no
     * input stream, turns an IOException into a 500, and closes the reader in finally.
     */
    public String getBody (HttpServletRequest request) throws JsonRenderException {
        String s = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            ServletInputStream sis = request.getInputStream();

            if (sis!=null) {
                br = new BufferedReader(new InputStreamReader(sis, U.utf8()));
                char[] charBuf = new char[128];

                int bytesRead = -1;
                // Appends the body in chunks of up to 128 characters until read reports end of
                // stream.
                while ((bytesRead = br.read(charBuf))>0) {
                    sb.append(charBuf, 0, bytesRead);
                }
            } else {
                s = "";
            }
        } catch (IOException e) {
            throw new JsonRenderException(500, e.toString());
        } finally {
            U.close(br);
        }

        // s is still null only when the stream was read, so the collected text becomes the result.
        if (s==null) {
            s= sb.toString();
        }

        return s;
    }

    /**
     * Returns the wrapper for the editor name. A JsonRenderException thrown here becomes the
     * response code and text.
     */
    public abstract JsonPagedTransactorWrapper factory (String editor) throws JsonRenderException;

    private static class JsonPath {
        public String editor = "";
        public int id = 0;

        public JsonPath (String uri, String servletContext) {
            if (servletContext.length()>0) {
                uri = uri.substring(servletContext.length());
            }
            // The padding guarantees that v[1] and v[2] exist. For example, "/orders" becomes
            // "/orders///", which splits into ["", "orders", "", "", ""], giving editor "orders"
            // and U.cint applied to "". An empty path still yields four elements.
            uri += "///"; // Guarantee to have splits terminated
            // The limit of -1 keeps trailing empty strings in the result. For example,
            // "/app/orders/42" with context "/app" becomes "/orders/42///", which gives editor
            // "orders" and U.cint applied to "42".
            String[] v = uri.split("/", -1);
            // Position 0 is empty, because the path starts with '/'
            editor = v[1];
            id = U.cint(v[2]);
        }
    }
}
