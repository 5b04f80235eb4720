package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Informs some of the dispatchers (actors) that a given call has found
 * a suitable conclusion, thus we can notify any module regarding the
 * successful completion of the call.
 *
 */
public class MsgCallCompleted extends MsgCustom {

    /**
     * Starts null, unlike MsgCallRejected whose id defaults to empty.
     */
    private String callId;

    public MsgCallCompleted() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgCallCompleted " + getCallId();
    }

    /**
     * The call id is passed through unchecked and may be null.
     */
    public static Msg build(PID fromPid, PID toPid, String callId) {
        MsgCallCompleted m = new MsgCallCompleted();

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
