/*
 * Loads the campaigns visible to the current user and returns them as DTOs on the request message.
 * A user session and a database connection are required but not a login, and the class overrides
 * no security check. process stores the list in request.campaigns and marks it OK;
 * getResponseMessages then returns the request itself. No sort order is added, so entries arrive
 * in whatever order the database returns them.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CampaignComboMsg;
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

public class CampaignComboProcessor extends WombatHibernateProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        // A session suffices; the user need not be logged in.
        pn.userMustBeloggedIn = false;
        pn.requiresDbConnection = true;
        return pn;
    }

    CampaignComboMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        this.request = (CampaignComboMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        // Runs the static fetch with the inherited session and console and replaces the request's
        // campaign list.
        request.campaigns = fetchListOfCampaigns(hibSess, resourceConsole);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public static List<CampaignDto> fetchListOfCampaigns(Session ses, ResourceConsole rc) {
        Criteria c = ses.createCriteria(Campaign.class);
        // The KeySecurity restriction is the only filter, so every campaign permitted to the user
        // in rc is included.
        c.add(KeySecurity.filterByCurrentUser(ses, rc));

        // No ordering is applied, unlike the server and call-list combos.
        List<Campaign> l = (List<Campaign>) c.list();

        List<CampaignDto> lRet = new ArrayList<CampaignDto>();

        // Each entity becomes its DTO; an empty result gives an empty list.
        for (Campaign camp : l) {
            lRet.add(camp.asDTO());
        }
        return lRet;
    }
}
