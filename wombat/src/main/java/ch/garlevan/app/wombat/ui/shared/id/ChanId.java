/*
 * Wraps a channel code string as a value type: the constructor trims it, equals and hashCode use
 * only that trimmed code, and toString returns it. The predicates read the code's shape. A code
 * starting with "local/" and ending in ";2" counts as dependent, and getMainChannelName maps it to
 * its ";1" sibling. Since trimming happens once at construction, the later endsWith checks never
 * see trailing spaces.
 */
package ch.garlevan.app.wombat.ui.shared.id;

public class ChanId {

    /**
     * EMPTY holds an empty code, which isValid reports as invalid.
     */
    public static final ChanId EMPTY = new ChanId("");
    public static final String TAG_MASQUERADE = "<MASQ>";
    public static final String TAG_ZOMBIE = "<ZOMBIE>";
    final String channelCode;

    /**
     * Private, so instances come only through build; a null code throws NullPointerException on
     * trim.
     */
    private ChanId(String code) {
        channelCode = code.trim();
    }

    public static ChanId build(String code) {
        return new ChanId(code);
    }

    @Override
    public String toString() {
        return channelCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChanId other = (ChanId) obj;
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

    /**
     * The prefix test ignores case but the ";2" suffix must match exactly, e.g. "LOCAL/100@ctx;2"
     * is dependent while "Local/100@ctx;1" is not.
     */
    public boolean isDependentLocalChannel() {
        if (channelCode.toLowerCase().startsWith("local/") && channelCode.endsWith(";2")) {
            return true;
        }
        return false;
    }

    /**
     * When the channel is local dependent, this method will return the main channel to search on the
     * internal channel list.
     * 
     * @return Main channel, or null if not dependant.
     */
    public ChanId getMainChannelName() {
        if (isDependentLocalChannel()) {
            // Drops the final "2" and appends "1": "Local/100@ctx;2" becomes "Local/100@ctx;1".
            return ChanId.build(this.channelCode.substring(0, this.channelCode.length() - 1) + "1");
        }
        return null;
    }

    public boolean isValid() {
        if (channelCode.isEmpty()) {
            return false;
        }
        // "OutgoingSpoolFailed", in any letter case, is rejected just like an empty code.
        if (channelCode.equalsIgnoreCase("OutgoingSpoolFailed")) {
            return false;
        }
        return true;
    }

    /**
     * The tag must sit at the very end and match case exactly; isZombie below follows the same
     * rule.
     */
    public boolean isMasqueraded() {
        if (channelCode.endsWith(TAG_MASQUERADE)) {
            return true;
        }
        return false;
    }

    public boolean isZombie() {
        return channelCode.endsWith(TAG_ZOMBIE);
    }
}
