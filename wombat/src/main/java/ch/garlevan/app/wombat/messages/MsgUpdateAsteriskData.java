/*
 * State-tracker message carrying a wombat id, a channel name and a unique id. The factory copies
 * the three values and sets the PIDs. wombatId defaults to -1 rather than 0 when it is not set.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Send an updated asterisk data structure over
 *
 */
public class MsgUpdateAsteriskData extends Msg_StateTracker {

    @Override
    public String toString() {
        return super.toString()
                + " MsgUpdateAsteriskData #" + wombatId
                + ": " + uniqueId
                + " " + channel;

    }


    public int wombatId = -1;
    public String channel = "";
    public String uniqueId = "";

    public static MsgUpdateAsteriskData build(PID fromPid, PID toPid,  int wombatId, String channel, String uniqueId) {
        MsgUpdateAsteriskData s = new MsgUpdateAsteriskData();
        s.wombatId = wombatId;
        s.channel = channel;
        s.uniqueId = uniqueId;
        s.setRecipients(fromPid, toPid);
        return s;
    }


}
