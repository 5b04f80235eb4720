/*
 * Loads the Asterisk servers the current user may see, sorted by description, and returns them as
 * DTOs inside the request message. A user session and a database connection are required but not a
 * login, and the caller must hold the ADMIN key. process fills request.asterisks and marks it OK,
 * then getResponseMessages returns that same request as the reply. The static fetch method takes
 * the session and console as arguments, so it runs without a processor instance.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.AsteriskSrvComboMsg;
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
import org.hibernate.criterion.Order;

public class AsteriskSrvComboProcessor extends WombatHibernateProcessor {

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
        // Delegates to the inherited key check with the ADMIN key.
        doAssertSecurityKey(ctrl, WbtKey.ADMIN.key);
    }
    AsteriskSrvComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        // The request object doubles as the reply, carrying the list filled in by process.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (AsteriskSrvComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // Uses the inherited session and resource console to run the query.
        request.asterisks = fetchListOfAsterisks(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<AsteriskSrvDto> fetchListOfAsterisks(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(AstServer.class);
        // KeySecurity builds a restriction that limits rows to those permitted for the user known
        // to rc.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));
        c.addOrder(Order.asc("serverDesc"));
        List<AstServer> l = c.list();

        List<AsteriskSrvDto> lret = new ArrayList<AsteriskSrvDto>();
        // An empty query result gives an empty list, never null.
        for (AstServer as : l) {
            lret.add(as.asDTO());
        }
        return lret;
    }
}
