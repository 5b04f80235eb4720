/*
 * Request for a resync that carries no payload. The static factory only sets the sender and
 * recipient PIDs and returns the message typed as Msg.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgResyncPlease extends MsgCustom {
    @Override
    public String toString() {
        return super.toString() + " MsgResyncPlease ";
    }

    public static Msg build(PID fromPid, PID toPid) {
        MsgResyncPlease ret = new MsgResyncPlease();
        ret.setRecipients(fromPid, toPid);

        return ret;
    }


}
