/*
 * Returns per-run statistics by campaign and status for the run ids in the request. Fetching is
 * delegated to StatsByCampaignAndStatusDB over the database connection requested in getNeeds. The
 * result is stored back into the request message, which getResponseMessages returns as the reply.
 */
package ch.garlevan.app.wombat.ui.svr.rep;

import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRunMsg;
import ch.garlevan.app.wombat.ui.svr.dbSync.StatsByCampaignAndStatusDB;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes a report request.
 */
public class RepStatsByRunProcessor extends WombatHibernateProcessor {
    RepStatsByRunMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = true;
        nds.requiresDbConnection = true;
        return nds;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (RepStatsByRunMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        List l;

        // The list type comes from StatsByCampaignAndStatusDB; this processor only passes it
        // through unchanged.
        l = StatsByCampaignAndStatusDB.findDataForRuns(resourceConsole.dbConnection, request.campaignsToConsider);
        request.statsOut = l;
        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }

}
