/*
 * Handles a SetBoostMsg from a logged-in user by sending a set-boost message, with the request's
 * hcId and new boost factor, to the messaging process described as WD/WOMBAT. setMessage must run
 * before process or getResponseMessages, since both read the stored request. The response is the
 * request message itself, echoed back.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.messages.MsgCampaignRunCtrl;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.SetBoostMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

public class SetBoostProcessor extends WombatHibernateProcessor {

    SetBoostMsg request = null;
    List<TpfMsg> response = new ArrayList();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds n = ProcessorNeeds.buildDefault();
        // Both flags are set on top of the defaults, so the request needs a user session and a
        // logged-in user.
        n.requiresUserSession = true;
        n.userMustBeloggedIn = true;                
        return n;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        // Each call appends the request again, so two calls return it twice.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (SetBoostMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        PID wd = MessagingConsole.getConsole().findByDescription("WD/WOMBAT");
        // If no process has that description, the request is dropped without error and the echo is
        // still returned.
        if (wd != null) {
            Msg m = MsgCampaignRunCtrl.buildSetBoost(null, wd, request.hcId, request.newBoostFactor);
            MessagingConsole.getConsole().send(m);
        }
    }

}
