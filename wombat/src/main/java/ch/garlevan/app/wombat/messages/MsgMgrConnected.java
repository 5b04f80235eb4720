/*
 * Message announcing a connection that carries no payload. Only the sender and recipient PIDs, set
 * by the static factory, carry information, and the factory returns the message typed as Msg.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgMgrConnected extends MsgCustom {

    @Override
    public String toString() {
        return super.toString() + " MsgMgrConnected ";
    }

    public static Msg build(PID fromPid, PID toPid) {
        MsgMgrConnected ret = new MsgMgrConnected();
        ret.setRecipients(fromPid, toPid);

        return ret;
    }

}
