/*
 * Tests input filtering and output encoding against a fake request built as a dynamic proxy.
 */
package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.Web;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class XssFilterTest {

    /**
     * Answers getParameter and getHeader from the map and returns null for every other method, so
     * only those two calls are meaningful on this request.
     */
    static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(XssFilterTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> m.getName().equals("getParameter") || m.getName().equals("getHeader")
                        ? params.get((String) args[0]) : null);
    }

    @Test
    public void scriptInAParameterIsNeutralisedAndAbsentOnesStayNull() {
        HttpServletRequest req = request(Map.of("q", "abc<script>alert(1)</script>", "referer", "x<b>y"));
        // Web.get is expected to filter the same way as XssFilter: the tags are removed, and the
        // text between them stays.
        assertEquals("abcalert(1)", Web.get(req, "q"));
        assertEquals("xy", XssFilter.getHeader(req, "referer"));
        assertNull(XssFilter.getParameter(req, "missing"));
        assertEquals("dflt", Web.get(req, "missing", "dflt"));
    }

    @Test
    public void htmlOutputIsEncoded() {
        // Checks only that no raw angle bracket or double quote survives, not the exact encoded
        // form.
        String out = Str.safeHtml("<a href=\"x\">");
        assertEquals(-1, out.indexOf('<'));
        assertEquals(-1, out.indexOf('"'));
        assertEquals("", XssFilter.encodeToHtml(null));
    }
}
