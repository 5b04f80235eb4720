/*
 * Tells a recipient that the call with the given id was rejected. build addresses the message and
 * stores the id, which getCallId reads back.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * A call has been rejected from Asterisk
 */
public class MsgCallRejected extends MsgCustom {

    /**
     * Defaults to an empty string, so toString and getCallId give "" rather than null when no id
     * was set.
     */
    private String callId = "";

    public MsgCallRejected() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgCallRejected " + getCallId();
    }

    public static Msg build(PID fromPid, PID toPid, String callId) {
        MsgCallRejected m = new MsgCallRejected();
        m.setRecipients(fromPid, toPid);
        m.setCallId(callId);
        return m;
    }

    /**
     * @return the callId
     */
    public String getCallId() {
        return callId;
    }

    /**
     * @param callId the callId to set
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }
}
