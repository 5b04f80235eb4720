package ch.garlevan.oss.slicedbread.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Envelope of every message: the sender and the recipient. The console routes on the recipient.
 */
public abstract class Msg {

    private PID fromPid = null;
    private PID toPid = null;

    public PID getFromPid() {
        return fromPid;
    }

    public PID getToPid() {
        return toPid;
    }

    public void setFromPid(PID fromPid) {
        this.fromPid = fromPid;
    }

    public void setToPid(PID toPid) {
        this.toPid = toPid;
    }

    public void setRecipients(PID fromPid, PID toPid) {
        this.fromPid = fromPid;
        this.toPid = toPid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fromPid + " -> " + toPid + "]";
    }
}
