/*
 * Message announcing a disconnection that carries no payload. The static factory only sets the
 * sender and recipient PIDs and returns the message typed as Msg.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgMgrDisconnected extends MsgCustom {
    @Override
    public String toString() {
        return super.toString() + " MsgMgrDisconnected ";
    }

    public static Msg build(PID fromPid, PID toPid) {
        MsgMgrDisconnected ret = new MsgMgrDisconnected();
        ret.setRecipients(fromPid, toPid);

        return ret;
    }
}
