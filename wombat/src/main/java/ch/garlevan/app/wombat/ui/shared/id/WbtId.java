/*
 * Wraps an internal key string as a value object and converts it to and from a prefixed logging
 * form. build rejects codes starting with "#" because toString adds that mark itself.
 * asLoggingEntry prepends "WBT.", which stripLoggingPrefix and buildFromLoggingId remove again
 * regardless of case. Equality and hashing use only the trimmed code.
 */
package ch.garlevan.app.wombat.ui.shared.id;

import ch.garlevan.app.wombat.ui.shared.TU;

/**
 * This is an internal code that will act as a key for different listeners.
 */
public class WbtId {

    public static final WbtId EMPTY = new WbtId("");
    /**
     * The literal is already upper case, and stripLoggingPrefix upper-cases its input before
     * comparing, so "wbt.7" matches as well as "WBT.7".
     */
    public static final String QM_LOGGING_PREFIX = "WBT.".toUpperCase();
    final String channelCode;

    private WbtId(String code) {
        channelCode = code.trim();
    }

    public static WbtId build(String code) {
        if (code.startsWith("#")) {
            throw new IllegalArgumentException("Channel code: " + code);
        }

        return new WbtId(code);
    }

    /**
     * Decimal text of the number, e.g. 42 gives code "42" and toString "#42".
     */
    public static WbtId build(int id) {
        return new WbtId(Integer.toString(id));
    }

    public static String stripLoggingPrefix(String loggingId) {
        // A null logging id becomes an empty string, which build accepts, yielding an id that
        // fails isValid.
        if (loggingId == null) {
            return "";
        }

        if (loggingId.toUpperCase().startsWith(QM_LOGGING_PREFIX)) {
            return loggingId.substring(QM_LOGGING_PREFIX.length());
        } else {
            return loggingId;
        }
    }

    /**
     * Round trip: id 42 gives asLoggingEntry "WBT.42", and this method turns "WBT.42" back into an
     * id equal to it.
     */
    public static WbtId buildFromLoggingId(String loggingId) {
        return build(stripLoggingPrefix(loggingId));
    }

    public String asLoggingEntry() {
        return QM_LOGGING_PREFIX + channelCode;
    }

    @Override
    public String toString() {
        return "#" + channelCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WbtId other = (WbtId) obj;
        if ((this.channelCode == null) ? (other.channelCode != null) : !this.channelCode.equals(other.channelCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 73 * hash + (this.channelCode != null ? this.channelCode.hashCode() : 0);
        return hash;
    }

    public int asInt() {
        return TU.cint(channelCode);
    }

    public boolean isValid() {
        // Only emptiness is checked here; ChanId and UnqId also reject one fixed code.
        return channelCode.length() > 0;
    }
}
