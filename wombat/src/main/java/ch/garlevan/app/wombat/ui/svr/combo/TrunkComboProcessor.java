/*
 * Loads the trunks visible to the current user and returns them as DTOs on the request message.
 * This is the strictest of the combo processors: it needs a user session, a database connection
 * and a logged-in user, and the caller must also hold the CAMP key. process fills request.trunks
 * and marks it OK, and getResponseMessages returns the same request as the reply. The static fetch
 * filters per user and adds no sort order.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.TrunkComboMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.servlets.ResourceConsole;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;

public class TrunkComboProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        // Login is mandatory here, in addition to the key check below.
        pn.userMustBeloggedIn = true;
        pn.requiresDbConnection = true;
        return pn;
    }

    @Override
    public void assertSecurityContext(ControllerType ctrl) throws Exception {
        // Requires the CAMP key through the inherited check, as the endpoint combo does.
        doAssertSecurityKey(ctrl, WbtKey.CAMP.key);
    }

    TrunkComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (TrunkComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // Runs the static fetch with the inherited session and console, replacing any trunks on
        // the request.
        request.trunks = fetchListOfTrunks(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<TrunkDto> fetchListOfTrunks(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(Trunk.class);
        // Only the KeySecurity per-user restriction applies; rows come back in database order.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));
        List<Trunk> l = (List<Trunk>) c.list();

        List<TrunkDto> lRet = new ArrayList<TrunkDto>();

        // Each entity becomes its DTO; if nothing matches, the returned list is empty.
        for (Trunk camp : l) {
            lRet.add(camp.asDTO());
        }
        return lRet;
    }
}
