/*
 * Request and reply for an overall status report. buildRequest makes an empty request. The
 * receiver calls reply on it to get a message addressed back to the sender with isRequest cleared,
 * then fills that message's public lists.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.ui.shared.msg.components.AsteriskSrvStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.CampaignStatusShortInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.EndPointStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.TrunkStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.app.wombat.ui.shared.msg.rep.WbtRunReasons;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.util.ArrayList;
import java.util.List;

public class MsgWombatStatus extends Msg_Controller {

    /**
     * Starts true, so a message made by the constructor alone counts as a request; reply is the
     * only shown path that sets it false.
     */
    public boolean isRequest = true;

    public WombatStatusInfo wombatInfo = null;
    /**
     * Every list starts empty rather than null, so a responder can add to it and a reader can
     * iterate it without checks.
     */
    public List<AsteriskSrvStatusInfo> lStatuses = new ArrayList<AsteriskSrvStatusInfo>();
    public List<TrunkStatusInfo> lTrunks = new ArrayList<TrunkStatusInfo>();
    public List<EndPointStatusInfo> lEps = new ArrayList<EndPointStatusInfo>();
    public List<CampaignStatusShortInfo> lCampaigns = new ArrayList<CampaignStatusShortInfo>();

    public List<DebugItem> lDebugItems = new ArrayList<DebugItem>();
    public List<WbtRunReasons> lWbtRunReasons = new ArrayList<WbtRunReasons>();
    public List<String> lAstPids = new ArrayList<String>();
    public List<String> lMessages = new ArrayList<String>();

    public String toString() {
        return super.toString() + " MsgWombatStatus  R:" + isRequest;
    }

    public static Msg buildRequest(PID me, PID him) {
        MsgWombatStatus m = new MsgWombatStatus();
        m.setRecipients(me, him);
        m.isRequest = true;
        return m;
    }

    /**
     * Swaps the addresses, so the request's recipient becomes the sender. The new message has its
     * own empty lists and copies nothing from the request.
     */
    public MsgWombatStatus reply() {
        MsgWombatStatus reply = new MsgWombatStatus();
        reply.setRecipients(this.getToPid(), this.getFromPid());
        reply.isRequest = false;
        return reply;
    }

}
