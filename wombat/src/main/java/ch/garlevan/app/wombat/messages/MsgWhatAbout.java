/*
 * Carries no data of its own. The receiver acts on the message type plus the sender and target,
 * which build sets before returning it as a plain Msg.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgWhatAbout extends MsgCustom {

    public static final Msg build(PID me, PID target) {
        MsgWhatAbout m = new MsgWhatAbout();
        m.setRecipients(me, target);
        return m;
    }

    public String toString() {
        return super.toString() + " MsgWhatAbout ";
    }


}
