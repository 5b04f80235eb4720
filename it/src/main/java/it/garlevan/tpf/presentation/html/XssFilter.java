package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Esc;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters and headers with any HTML markup taken out, and encodes text for HTML
 * output. Absent values stay null.
 */
public final class XssFilter {

    /**
     * The numeric-entity encoder of quoted HTML parameters, without the surrounding quotes, as the
     * callers write those themselves.
     */
    private static final StringEncoder seHtml = StringEncoder.quotedHtmlParameter().withPattern("", "");

    private XssFilter() {
    }

    public static String getParameter(HttpServletRequest req, String name) {
        return decodePossibleXss(req.getParameter(name));
    }

    public static String getHeader(HttpServletRequest req, String name) {
        return decodePossibleXss(req.getHeader(name));
    }

    /**
     * Removes tags and stray angle brackets, so that a value cannot carry markup or script into a
     * page; null stays null.
     */
    public static String decodePossibleXss(String s) {
        if (s == null) {
            return null;
        }
        return Esc.stripHTMLTags(s);
    }

    /**
     * Text safe for an HTML body or a quoted attribute value; null gives "".
     */
    public static String encodeToHtml(String s) {
        if (s == null) {
            return "";
        }
        return seHtml.process(s);
    }
}
