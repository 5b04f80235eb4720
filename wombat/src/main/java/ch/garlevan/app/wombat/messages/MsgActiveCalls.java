/*
 * Reply carrying a list of calls in progress: build addresses it back to the request's sender and
 * fills its own list from the given calls.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the active calls that we have served
 *
 */
public class MsgActiveCalls extends MsgCustom {

    List<CallInProgress> callList = null;

    public MsgActiveCalls() {
    }

    @Override
    public String toString() {
        return super.toString() + " ActiveCalls ";
    }

    public static Msg build(Msg req, List<CallInProgress> callList) {
        MsgActiveCalls m = new MsgActiveCalls();

        m.setRecipients(req.getToPid(), req.getFromPid());
        // The list is sized to the source list, and each element is replaced by its defensiveCopy
        // result at the same index.
        m.callList = new ArrayList<CallInProgress>(callList.size());

        for (int i = 0; i < callList.size(); i++) {
            m.callList.add(i, callList.get(i).defensiveCopy());
        }

        return m;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this message.
     */
    public List<CallInProgress> asList() {
        return callList;
    }
}
