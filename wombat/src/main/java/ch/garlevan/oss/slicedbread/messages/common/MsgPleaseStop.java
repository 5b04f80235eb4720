package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Asks a process to clean up and return from run().
 */
public class MsgPleaseStop extends Msg {

    public static MsgPleaseStop build(PID fromPid, PID toPid) {
        MsgPleaseStop ret = new MsgPleaseStop();
        ret.setRecipients(fromPid, toPid);
        return ret;
    }
}
