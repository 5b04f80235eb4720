/*
 * Carries no data: build only sets the sender and recipient, so the message type alone is the
 * request for the current call status.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Get the current call status
 *
 */
public class MsgCurrentCallStatus extends MsgCustom {

    public MsgCurrentCallStatus() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgCurrentCallStatus ";
    }

    public static Msg build(PID fromPid, PID toPid) {
        MsgCurrentCallStatus m = new MsgCurrentCallStatus();
        m.setRecipients(fromPid, toPid);

        return m;
    }
}
