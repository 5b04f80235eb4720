package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Sent by the console to the parent when a child process is started; from is the child.
 */
public class MsgProcessStarted extends Msg {

    public static MsgProcessStarted build(PID fromPid, PID toPid) {
        MsgProcessStarted ret = new MsgProcessStarted();
        ret.setRecipients(fromPid, toPid);
        return ret;
    }
}
