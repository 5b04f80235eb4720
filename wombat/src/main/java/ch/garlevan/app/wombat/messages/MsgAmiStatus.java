/*
 * Request and reply for a debug listing: buildRequest makes a request with no items. Calling reply
 * on that request builds a response with the pids swapped, isRequest false and a fresh list
 * holding the given items.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import java.util.ArrayList;
import java.util.List;

/**
 * Get status of AMI info from any actor
 *
 */
public class MsgAmiStatus extends MsgCustom {

    public boolean isRequest = true;
    public List<DebugItem> lItems = null;

    public MsgAmiStatus() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgAmiStatus R:" + isRequest;
    }

    public static Msg buildRequest(PID fromPid, PID toPid) {
        MsgAmiStatus m = new MsgAmiStatus();
        m.setRecipients(fromPid, toPid);
        m.isRequest = true;

        return m;
    }

    public MsgAmiStatus reply(List<DebugItem> items) {
        MsgAmiStatus copy = new MsgAmiStatus();
        copy.setRecipients(this.getToPid(), this.getFromPid());
        copy.isRequest = false;

        // A new list is filled so later adds or removes on the caller's list don't change the
        // reply. The DebugItem objects themselves are shared.
        List<DebugItem> lNew = new ArrayList<>();
        lNew.addAll(items);

        copy.lItems = lNew;

        return copy;
    }
}
