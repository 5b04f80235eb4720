package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Sent by the console to the parent once a child has returned from run() and was deregistered; from is the child.
 */
public class MsgProcessEnded extends Msg {

    public static MsgProcessEnded build(PID fromPid, PID toPid) {
        MsgProcessEnded ret = new MsgProcessEnded();
        ret.setRecipients(fromPid, toPid);
        return ret;
    }
}
