package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Request to crash an application and cause an exception (for debug only)
 *
 */
public class MsgCrashProcess extends MsgCustom {

    public MsgCrashProcess() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgCrashProcess";
    }

    /**
     * Build a MsgCrashProcess  request message
     *
     * @param fromPid the sender
     * @param toPid the recipient
     * @return the request message
     */
    public static Msg build(PID fromPid, PID toPid) {
        // Carries no payload; the recipient's own handling decides what crash is raised.
        MsgCrashProcess m = new MsgCrashProcess();

        m.setRecipients(fromPid, toPid);

        return m;
    }
}
