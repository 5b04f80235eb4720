/*
 * Loads the call lists visible to the current user, skipping hidden ones and sorted by name, and
 * returns them as DTOs on the request message. Unlike most sibling combo processors it requires
 * the user to be logged in, not only a session and a database connection. It overrides no security
 * check. process fills request.lists and marks it OK, and getResponseMessages returns the request
 * as the reply.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CallListComboMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ResourceConsole;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class CallListComboProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        // Login is mandatory here, so an anonymous session cannot load call lists.
        pn.userMustBeloggedIn = true;
        pn.requiresDbConnection = true;
        return pn;
    }

    CallListComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (CallListComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // The inherited session and console drive the query; the result replaces any previous
        // lists on the request.
        request.lists = fetchListOfCallLists(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<CallListDto> fetchListOfCallLists(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(CallList.class);
        // Only rows whose isHidden flag is false are returned.
        c.add(Restrictions.eq("isHidden", false));
        // Adds the per-user visibility restriction on top of the hidden filter; both must match.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));
        c.addOrder(Order.asc("name"));
        List<CallList> l = (List<CallList>) c.list();

        List<CallListDto> lRet = new ArrayList<CallListDto>();

        // Converts each entity to its DTO, keeping the name order; no match gives an empty list.
        for (CallList camp : l) {
            lRet.add(camp.asDTO());
        }
        return lRet;
    }
}
