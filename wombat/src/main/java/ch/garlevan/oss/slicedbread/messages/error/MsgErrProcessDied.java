package ch.garlevan.oss.slicedbread.messages.error;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgError;

/**
 * Sent by the console to the parent once a child's run() has thrown and the child was
 * deregistered; from is the dead child, the cause is what it threw.
 */
public class MsgErrProcessDied extends MsgError {

    private MsgErrProcessDied(Throwable cause) {
        super(cause);
    }

    public static MsgErrProcessDied build(PID fromPid, PID toPid, Throwable cause) {
        MsgErrProcessDied ret = new MsgErrProcessDied(cause);
        ret.setRecipients(fromPid, toPid);
        return ret;
    }
}
