/*
 * Answers a report request with the status of each campaign run created within a requested date
 * window, limited by a per-user filter applied on the run's campaign. The caller sets the request
 * with setMessage, runs process, and then collects getResponseMessages. process reads the request
 * and writes its results back into that same message, which is then returned as the only response.
 * Each run becomes a status row through the shared builder in HopperCampaignProcessor, so this
 * report carries the same fields as the real-time campaign view.
 */
package ch.garlevan.app.wombat.ui.svr.rep;

import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepActiveCampaignsMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.app.wombat.ui.svr.rt.HopperCampaignProcessor;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class RepActiveCampaignsProcessor extends WombatHibernateProcessor {
    /**
     * Holds the incoming message. It is null until setMessage runs, so process must be called only
     * after it.
     */
    RepActiveCampaignsMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = false;
        return nds;
    }

    @Override
    public void assertSecurityContext(ControllerType controllerType) throws Exception {
        doAssertSecurityKey(controllerType, WbtKey.REPORT.key);
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        // The filled-in request is itself the reply; no separate response object is built.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (RepActiveCampaignsMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        Criteria crit;
        List<HopperCampaign> rows;

        crit = hibSess.createCriteria(HopperCampaign.class);
        crit.createAlias("campaign", "campaign_");

        // Hibernate's between is inclusive at both ends, so runs created exactly at dateFrom or
        // dateTo are included.
        crit.add(Restrictions.between("createdOn", request.dateFrom, request.dateTo));
        // The user filter refers to the campaign_ alias, so the alias created above must exist
        // before this restriction is added.
        crit.add(KeySecurity.filterByCurrentUser("campaign_", hibSess, resourceConsole));
        crit.addOrder(Order.asc("campaign_.name"));

        rows = crit.list();
        List trrows = new ArrayList();
        for (HopperCampaign hc : rows) {
            HopperCampaignMsg.CampaignStatusInfo csi;
            // Reuses the real-time view's builder, so a change there also changes this report's
            // rows.
            csi = HopperCampaignProcessor.buildcampaignStatusInfo(hc);
            trrows.add(csi);
        }
        request.campaignsAndRuns = trrows;

        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }
}
