/*
 * Builds servlet API objects as JDK dynamic proxies whose handlers switch on the called method's
 * name and answer from in-memory maps. One instance ties a context, a lazily made session and any
 * number of requests together: requests and the session answer getServletContext with the same
 * context, and each request's getSession reaches the one session held here. Response stands apart
 * and records what the code under test writes, the headers it sets and its status, so a test can
 * read them back after the call.
 */
package ch.garlevan.app.wombat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain in-memory servlet objects for tests: a context whose real path is a folder, a session, a
 * request with parameters and headers, a response that keeps what is written and set.
 */
public class WebFakes {

    /**
     * Public so a test can preload or inspect context attributes directly; the context proxy reads
     * and writes this same map.
     */
    public final Map<String, Object> contextAttributes = new HashMap<>();
    public final Map<String, Object> sessionAttributes = new HashMap<>();
    public final File webRoot;
    public final ServletContext context;
    /**
     * Created on first need by session() and set back to null by invalidate, so it is null until a
     * request or a test asks for a session.
     */
    public HttpSession session;

    public WebFakes(File webRoot) {
        this.webRoot = webRoot;
        this.context = proxy(ServletContext.class, (name, args) -> {
            switch (name) {
                // Resolves a relative path under webRoot, e.g. "conf.xml" becomes
                // webRoot/conf.xml.
                case "getRealPath": return new File(webRoot, (String) args[0]).getPath();
                case "getAttribute": return contextAttributes.get(args[0]);
                case "setAttribute": return contextAttributes.put((String) args[0], args[1]);
                // Empty enumerations rather than null, so code that loops over the names finds
                // none instead of failing.
                case "getInitParameterNames": case "getAttributeNames": return Collections.emptyEnumeration();
                case "getContextPath": return "/wombat";
                // Unlisted methods answer null; for one with a primitive return type that makes
                // the proxy throw NullPointerException.
                default: return null;
            }
        });
    }

    public ServletConfig config() {
        // Builds a new proxy on each call, but all of them share the one context.
        return proxy(ServletConfig.class, (name, args) -> {
            switch (name) {
                case "getServletContext": return context;
                case "getInitParameterNames": return Collections.emptyEnumeration();
                case "getServletName": return "test";
                default: return null;
            }
        });
    }

    public HttpSession session() {
        if (session == null) {
            session = proxy(HttpSession.class, (name, args) -> {
                switch (name) {
                    case "getAttribute": return sessionAttributes.get(args[0]);
                    case "setAttribute": return sessionAttributes.put((String) args[0], args[1]);
                    case "removeAttribute": return sessionAttributes.remove(args[0]);
                    case "getServletContext": return context;
                    case "getId": return "test-session";
                    // Clears the attributes and drops the proxy, so the next session() call builds
                    // a fresh one over the same, now empty, map.
                    case "invalidate": sessionAttributes.clear(); session = null; return null;
                    default: return null;
                }
            });
        }
        return session;
    }

    public HttpServletRequest request(String method, Map<String, String> params, Map<String, String> headers) {
        // Header names match in any case, as in a servlet container.
        Map<String, String> hdrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        hdrs.putAll(headers);
        return proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getParameter": return params.get(args[0]);
                case "getParameterNames": return Collections.enumeration(params.keySet());
                case "getHeader": return hdrs.get(args[0]);
                case "getMethod": return method;
                // getSession() has no arguments and getSession(true) both create the session;
                // getSession(false) returns the current one, or null when none was made.
                case "getSession": return (args == null || (Boolean) args[0]) ? session() : session;
                case "getServletContext": return context;
                case "getRemoteAddr": return "127.0.0.1";
                case "getRequestURI": return "/wombat/test";
                case "getContextPath": return "/wombat";
                default: return null;
            }
        });
    }

    /** A response that keeps its body, headers and status. */
    public static class Response {
        public final StringWriter body = new StringWriter();
        public final Map<String, String> headers = new HashMap<>();
        public int status = 200;
        /**
         * Every getWriter call gives a new PrintWriter over the same body, so text from several
         * calls adds up in order.
         */
        public final HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "getWriter": return new PrintWriter(body, true);
                // setHeader and addHeader both replace any earlier value, and names are
                // case-sensitive here, so tests must read a header with the exact spelling the
                // code set.
                case "setHeader": case "addHeader": return headers.put((String) args[0], (String) args[1]);
                case "setContentType": return headers.put("Content-Type", (String) args[0]);
                // Only setStatus is recorded; without it status stays 200.
                case "setStatus": status = (Integer) args[0]; return null;
                default: return null;
            }
        });
    }

    /**
     * Receives only the method name, so overloads of one method share a single case and must tell
     * themselves apart by args.
     */
    interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler h) {
        // hashCode, equals and toString are answered here by identity and the interface name, so
        // handlers never see them and proxies can sit in maps.
        return (T) Proxy.newProxyInstance(WebFakes.class.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
                        : m.getName().equals("equals") ? p == a[0]
                        : m.getName().equals("toString") ? type.getSimpleName()
                        : h.handle(m.getName(), a));
    }
}
