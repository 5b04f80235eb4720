/*
 * Loads the opening-hour definitions visible to the current user and returns them as DTOs on the
 * request message. It needs a user session and a database connection but not a login, and it
 * overrides no security check. process stores the list in request.openingHours and marks it OK,
 * and getResponseMessages returns the request as the reply. No sort is applied, so the database
 * decides the order of entries.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.OpeningHourComboMsg;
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

public class OpeningHourComboProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        // A session is enough; the user need not be logged in.
        pn.userMustBeloggedIn = false;
        pn.requiresDbConnection = true;
        return pn;
    }

    OpeningHourComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (OpeningHourComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // The inherited session and console feed the static fetch, whose result replaces the
        // request's opening hours.
        request.openingHours = fetchListOfOpeningHours(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<OpeningHourDto> fetchListOfOpeningHours(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(OpeningHour.class);
        // The per-user KeySecurity restriction is the only filter on the query.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));

        List<OpeningHour> l = (List<OpeningHour>) c.list();

        List<OpeningHourDto> lRet = new ArrayList<OpeningHourDto>();

        // Converts each entity through its asDto method; an empty result gives an empty list.
        for (OpeningHour camp : l) {
            lRet.add(camp.asDto());
        }
        return lRet;
    }
}
