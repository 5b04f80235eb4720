/*
 * Message carrying a call id and a numeric wombat id, built by the static factory, which sets the
 * sender and recipient PIDs and then both fields. toString appends both values to the superclass
 * text. Unless set, callId is null and wombatId is zero, since neither field has an initializer.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgHangupCall extends MsgCustom {

    @Override
    public String toString() {
        return super.toString() + " MsgHangupCall ID:" + getCallId() + " #" + getWombatId();
    }

    private String callId;
    private int wombatId;



    /**
     * Returns the object typed as Msg, so a caller that needs getCallId or getWombatId must cast
     * it back.
     */
    public static Msg build(PID fromPid, PID toPid, String callId, int wombatId) {
        MsgHangupCall ret = new MsgHangupCall();
        ret.setRecipients(fromPid, toPid);
        ret.setCallId(callId);
        ret.setWombatId(wombatId);

        return ret;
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

    /**
     * @return the wombatId
     */
    public int getWombatId() {
        return wombatId;
    }

    /**
     * @param wombatId the wombatId to set
     */
    public void setWombatId(int wombatId) {
        this.wombatId = wombatId;
    }
}
