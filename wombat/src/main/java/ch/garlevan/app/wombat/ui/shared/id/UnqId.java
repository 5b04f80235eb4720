/*
 * Holds a trimmed code string as a value object with the same trimming, equality, hashing and
 * validity rules as ChanId, but without its channel-shape checks. Instances come only from build,
 * since the constructor is private.
 */
package ch.garlevan.app.wombat.ui.shared.id;

public class UnqId {

    /**
     * EMPTY fails isValid because its code is empty.
     */
    public static final UnqId EMPTY = new UnqId("");
    final String channelCode;

    private UnqId(String code) {
        channelCode = code.trim();
    }

    public static UnqId build(String code) {
        return new UnqId(code);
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
        final UnqId other = (UnqId) obj;
        if ((this.channelCode == null) ? (other.channelCode != null) : !this.channelCode.equals(other.channelCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same 73 * hash + code scheme as ChanId, so equal codes hash alike across both classes
        // even though equals rejects a mix of classes.
        int hash = 5;
        hash = 73 * hash + (this.channelCode != null ? this.channelCode.hashCode() : 0);
        return hash;
    }

    public boolean isValid() {
        if (channelCode.isEmpty()) {
            return false;
        }
        if (channelCode.equalsIgnoreCase("OutgoingSpoolFailed")) {
            return false;
        }
        return true;
    }
}
