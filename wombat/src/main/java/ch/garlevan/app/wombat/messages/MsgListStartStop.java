/*
 * Controller message telling one list in one hopper campaign to start or stop. The factory copies
 * the campaign id, the list id and the flag, and toString prints START or STOP from the flag. The
 * public fields default to 0, 0 and start.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Send start and stop commands to individual hoppers
 * 
 */
public class MsgListStartStop extends Msg_Controller {

    @Override
    public String toString() {
        return super.toString()
                + " MsgListStartStop HopCmp:" + hopCampId
                + " List:" + listId
                + " " + (isStart ? "START" : "STOP");
    }
    
    public int hopCampId = 0;
    public int listId = 0;
    public boolean isStart = true;

    public static MsgListStartStop build(PID fromPid, PID toPid, int hopCampId, int listId, boolean isStart) {
        MsgListStartStop res = new  MsgListStartStop();
        res.setRecipients(fromPid, toPid);
        res.hopCampId = hopCampId;
        res.listId = listId;
        res.isStart = isStart;
        return res;
    }
}
