/*
 * Controller message that serves as both the request and the reply for agent reservations. build
 * creates a request with an action, an agent, a wombat id and an optional extended status. reply
 * builds the answer from an incoming request: it copies the action, agent and wombat id, swaps
 * sender and recipient, and adds a response code, ids, numbers, a retry count and call variables.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

import java.util.Collections;
import java.util.Map;

public class MsgReservation extends Msg_Controller {

    @Override
    public String toString() {
        return super.toString() + " MsgReservation ";
    }


    public Action action = null;
    public String agent = "";
    public int wombatId = 0;
    public String extStatus = "";
    public Response actionResponse = null;
    public int assignedId = 0;
    public int numberId = 0;
    public String numberToDial="";
    public String actualNumberToDial="";
    public int nRetry = 0;
    /**
     * Both maps default to the shared immutable empty map. They are not null unless assigned null
     * directly, but nothing can be put into them.
     */
    public Map<String,String> callVarsIn = Collections.EMPTY_MAP;
    public Map<String,String> callVarsOut = Collections.EMPTY_MAP;


    public enum Action {
        RESERVE, DIAL, SKIP
    }

    public enum Response {
        OK,
        AGENT_NOT_AVAILABLE,
        AGENT_CANNOT_RESERVE,
        ID_NOT_FOUND,
        ID_FOUND_WRONG_STATE
    }


    /**
     * Delegates with an empty extended status.
     */
    public static MsgReservation build(PID fromPid, PID toPD, Action action, String agent, int wombatId) {
        return build(fromPid, toPD, action, agent, wombatId, "");
    }

    public static MsgReservation build(PID fromPid, PID toPid, Action action, String agent, int wombatId, String extStatus) {
        MsgReservation r = new MsgReservation();
        r.action = action;
        r.agent = agent;
        r.wombatId = wombatId;
        r.extStatus = extStatus;
        r.setRecipients(fromPid, toPid);
        return r;
    }

    /**
     * Reply to the incoming message with a simple RESPONSE, no remote number or id
     */
    public static MsgReservation replyNoDetails(MsgReservation incoming, Response actionResponse) {
        // Passes 0, empty strings and null maps, so the reply keeps the empty default maps.
        return reply(incoming, actionResponse, 0, "", "", 0, null, null,  0 );
    }

    /**
     * Reply to the incoming message with additional details: remote party info etc...
     */
    public static MsgReservation reply(MsgReservation incoming, Response actionResponse, int remoteId, String numberToDial, String actualNumberToDial, int localId, Map<String, String> callVarsIn, Map<String, String> callVarsOut, int nRetry) {
        MsgReservation r = new MsgReservation();
        r.action = incoming.action;
        r.agent = incoming.agent;
        r.wombatId = incoming.wombatId;
        // Sender and recipient are swapped so the reply goes back to whoever sent the request. The
        // request's extStatus is not copied and stays empty.
        r.setRecipients(incoming.getToPid(), incoming.getFromPid());
        r.actionResponse = actionResponse;
        r.assignedId = remoteId;
        r.numberToDial = numberToDial;
        r.actualNumberToDial = actualNumberToDial;
        r.numberId = localId;
        r.nRetry = nRetry;
        // The maps are wrapped as read-only views, not copied, so later changes to the caller's
        // map show through the reply.
        if (callVarsIn != null) {
            r.callVarsIn = Collections.unmodifiableMap(callVarsIn);
        }
        if (callVarsOut != null) {
            r.callVarsOut = Collections.unmodifiableMap(callVarsOut);
        }
        return r;
    }
}
