/*
 * Clones an existing campaign under a new name, with request flags choosing which related settings
 * are copied. process rejects a name that is already taken, then delegates the copy to
 * CampaignsApiProcessor.cloneCampaign and saves the result. The outcome is written into the
 * request message, which is also the reply.
 */
package ch.garlevan.app.wombat.ui.svr.cfg;

import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.CloneCampaignMsg;
import ch.garlevan.app.wombat.ui.svr.api.CampaignsApiProcessor;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

public class CloneCampaignProcessor extends WombatHibernateProcessor {


    CloneCampaignMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    public ProcessorNeeds getNeeds() {
        ProcessorNeeds n = ProcessorNeeds.buildDefault();
        n.requiresUserSession = true;
        n.userMustBeloggedIn = true;
        return n;
    }

    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    public void setMessage(TpfMsg msg) {
        request = (CloneCampaignMsg) msg;
    }

    public void process() throws TpfGwtException {
        // load may return an uninitialized proxy, so a missing campaign id may only fail once the
        // campaign is read during cloning.
        Campaign campaign_to_clone = (Campaign) hibSess.load(Campaign.class, request.campaignIdToClone);
        // A duplicate name stops processing with ALERT status and a message before anything is
        // copied or saved.
        if(isThereACampaignNamed(request.nameNewCampaign) ){
            request.responseMessage = "The campaign name is already present";
            request.responseStatus = SvcStatus.ALERT;
            return;
        }


        boolean rescheduleRules = request.cloneRescheduleRules;
        boolean endPoint = request.cloneEndPoints;
        boolean trunk = request.cloneTrunks;
        boolean list = request.cloneLists;
        boolean rules = request.cloneDispositionRules;
        boolean campaignOpeningHours = request.cloneOpeningHours;

        // The flags are passed by position, so their order must match cloneCampaign's parameter
        // order.
        Campaign newCampaign = CampaignsApiProcessor.cloneCampaign(campaign_to_clone, request.nameNewCampaign,rescheduleRules,
                endPoint, trunk, list, rules, campaignOpeningHours);
        hibSess.save(newCampaign);
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

    public boolean isThereACampaignNamed(String name){
        // Exact name match in HQL; a result count above zero means the name is taken.
        List<Campaign> list = hibSess.createQuery("from Campaign c where c.name = :name")
                .setString("name", name).list();
        return !list.isEmpty();
    } 
}
