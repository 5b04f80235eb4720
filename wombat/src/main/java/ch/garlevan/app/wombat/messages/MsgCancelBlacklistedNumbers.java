/*
 * Command and its reply for cancelling blacklisted numbers: build carries a list id, the numbers
 * and a reason. reply copies those into a new message with the pids swapped and three result
 * counts filled in.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

import java.util.ArrayList;
import java.util.List;

/**
 * Command enactor to cancel the calls to the CampaignHopper and mark all the
 * matching numbers / lists as blacklisted.
 *
 */
public class MsgCancelBlacklistedNumbers extends Msg_Controller {
    @Override
    public String toString() {
        return super.toString() + " MsgCancelBlacklistedNumbers";
    }

    public int listId = 0;
    public List<String> numbers = new ArrayList<>();
    public String cancelReason = "";

    /**
     * All three counts stay -1 in a request and are set only by reply.
     */
    public int replyListsFound = -1;
    public int replyNumbersFound = -1;
    public int replyNumbersUpdated = -1;

    public static MsgCancelBlacklistedNumbers build(PID fromPid, PID toPid,
            int listId,
            List<String> numbersToDelete,
            String cancelReason) {
        MsgCancelBlacklistedNumbers m = new MsgCancelBlacklistedNumbers();
        m.setRecipients(fromPid, toPid);
        m.listId = listId;
        // Copies the caller's list so later changes to it don't reach the message, and reply
        // copies it again.
        m.numbers = new ArrayList<>(numbersToDelete);
        m.cancelReason = cancelReason;

        return m;
    }

    public MsgCancelBlacklistedNumbers reply(
            int replyListsFound,
            int replyNumbersFound,
            int replyNumbersUpdated) {

        MsgCancelBlacklistedNumbers m = new MsgCancelBlacklistedNumbers();
        m.setRecipients( this.getToPid(), getFromPid());
        m.listId = this.listId;
        m.numbers = new ArrayList<>( this.numbers);
        m.cancelReason = this.cancelReason;

        m.replyListsFound = replyListsFound;
        m.replyNumbersFound = replyNumbersFound;
        m.replyNumbersUpdated = replyNumbersUpdated;

        return m;
    }

}
