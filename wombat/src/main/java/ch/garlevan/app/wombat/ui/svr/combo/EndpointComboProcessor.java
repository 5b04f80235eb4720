/*
 * Loads the endpoints visible to the current user and returns them as DTOs on the request message.
 * It needs a user session and a database connection but not a login, and the caller must hold the
 * CAMP key. process fills request.endpoints and marks it OK, and getResponseMessages returns the
 * same request as the reply. The static fetch applies only the per-user filter and no sort order.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.EndpointComboMsg;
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

public class EndpointComboProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = false;
        pn.requiresDbConnection = true;
        return pn;
    }

    @Override
    public void assertSecurityContext(ControllerType ctrl) throws Exception {
        // Endpoints are guarded by the CAMP key, not ADMIN as the server combo is.
        doAssertSecurityKey(ctrl, WbtKey.CAMP.key);
    }

    EndpointComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        // The reply is the request object itself, now carrying the endpoints.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (EndpointComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // Uses the inherited session and console; the list replaces any endpoints already on the
        // request.
        request.endpoints = fetchListOfEndpoints(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<EndpointDto> fetchListOfEndpoints(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(EndPoint.class);
        // The only restriction is the per-user one from KeySecurity; no ordering follows, so the
        // database decides the order.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));
        List<EndPoint> l = (List<EndPoint>) c.list();

        List<EndpointDto> lRet = new ArrayList<EndpointDto>();

        // Each entity becomes its DTO; no matching rows give an empty list.
        for (EndPoint camp : l) {
            lRet.add(camp.asDTO());
        }
        return lRet;
    }
}
