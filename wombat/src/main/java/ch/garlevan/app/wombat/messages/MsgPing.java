/*
 * Ping and pong share one class. build makes a ping from the given PIDs, and buildReply makes a
 * pong addressed back to the ping's sender, with from and to swapped. The boolean flag tells the
 * two apart and shows in toString.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Generic message to ping remote peers
 */
public class MsgPing extends MsgCustom {

    @Override
    public String toString() {
        return super.toString() + " MsgPing " + (pingOrPong ? "PING" : "PONG");
    }

    boolean pingOrPong = true;

    public static Msg build(PID fromPid, PID toPid) {
        MsgPing ret = new MsgPing();
        ret.setRecipients(fromPid, toPid);
        ret.pingOrPong = true;
        return ret;
    }

    public static Msg buildReply(MsgPing m) {
        MsgPing ret = new MsgPing();
        ret.setRecipients(m.getToPid(), m.getFromPid());
        ret.pingOrPong = false;
        return ret;
    }
}
