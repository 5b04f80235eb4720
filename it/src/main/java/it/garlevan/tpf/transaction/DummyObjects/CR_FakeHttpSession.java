/*
 * Minimal HttpSession implementation that keeps attributes in memory. setAttribute/putValue store
 * into one map and getAttribute/getValue read from it, so both naming styles see the same entries.
 * Every other session query returns a fixed zero, false, null or constant value, and the remaining
 * mutators do nothing.
 */
package it.garlevan.tpf.transaction.DummyObjects;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class CR_FakeHttpSession implements HttpSession {
    /**
     * A raw HashMap shared by both accessor pairs. Because removeAttribute and removeValue are
     * empty, an entry stays here until it is overwritten with the same key.
     */
    HashMap attributes = new HashMap();

    public Object getAttribute(String s) {
        return getValue(s);
    }

    public void setAttribute(String s, Object o) {
        putValue(s, o);
    }

    public void putValue(String s, Object o) {
        attributes.put(s, o);
    }

    public Object getValue(String s) {
        return attributes.get(s);
    }

    public long getCreationTime() {
        return 0;
    }

    public String getId() {
        // A fixed literal, so every instance reports the same session id.
        return "$Id: CR_FakeHttpSession.java,v 1.1 2008/04/17 14:42:33 devuser Exp $";
    }

    public long getLastAccessedTime() {
        return 0;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public void setMaxInactiveInterval(int i) {}

    public int getMaxInactiveInterval() {
        return 0;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * Both name listings return null rather than an empty collection, so callers that iterate
     * attribute names must check for null first.
     */
    public Enumeration getAttributeNames() {
        return null;
    }

    public String[] getValueNames() {
        return null;
    }

    public void removeAttribute(String s) {}

    public void removeValue(String s) {}

    public void invalidate() {}

    public boolean isNew() {
        return false;
    }

}
