/*
 * Answers every popup control request by writing the command "Close" and an OK status into the
 * request, which getResponseMessages() then returns as the reply; setMessage must run first, and a
 * logged-in user session is required.
 */
package ch.garlevan.app.wombat.ui.svr.dialerdiagnostic;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.PopupControlMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives a request from the user interface and answers it
 * with a command to close the pop up window.
 */
public class PopupControlProcessor extends WombatHibernateProcessor {

    PopupControlMsg requestMsg = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();
    
    
    
    @Override
    public void setMessage(TpfMsg t) {
        this.requestMsg = (PopupControlMsg) t;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(requestMsg);
        return response;
    }

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        return pn;
    }

    @Override
    public void process() throws TpfGwtException {
        // The command is the same whatever the request contains.
        requestMsg.command = "Close";
        requestMsg.responseStatus = SvcStatus.OK;
    }

}
