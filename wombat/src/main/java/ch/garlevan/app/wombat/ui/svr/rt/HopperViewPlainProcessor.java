/*
 * Serves the real-time hopper view for a logged-in user holding the RT key. process fills the
 * request with the available campaigns and the hopper state, both read over the processor's
 * database connection filtered by the current user, and sets the asterisks field to an empty list.
 * The filled request is returned as the only response. A second path, fetchHopperInformation with
 * buildHopperInfo, uses a Hibernate query to turn each call of a user-visible campaign run into
 * one display row.
 */
package ch.garlevan.app.wombat.ui.svr.rt;

import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.app.wombat.ui.svr.dbSync.AvailableCampaignInfoDB;
import ch.garlevan.app.wombat.ui.svr.dbSync.HopperInfoDB;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HopperViewPlainProcessor extends WombatHibernateProcessor {
    HopperViewPlainMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();

    static final Logger logger = LoggerFactory.getLogger(HopperViewPlainProcessor.class);

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds nds = ProcessorNeeds.buildDefault();
        nds.requiresUserSession = true;
        nds.userMustBeloggedIn = true;
        return nds;
    }

    @Override
    public void assertSecurityContext(ControllerType controllerType) throws Exception {
        doAssertSecurityKey(controllerType, WbtKey.RT.key);
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (HopperViewPlainMsg) msg;
    }

    @Override
    public void process() throws TpfGwtException {
        try {
            // An empty list is set rather than left null, so the reply always carries a non-null
            // value.
            request.asterisks = Collections.emptyList();
            request.campaigns = AvailableCampaignInfoDB.findAll(resourceConsole.dbConnection, resourceConsole.getLUser());
            request.hopperState = HopperInfoDB.findAll(resourceConsole.dbConnection, resourceConsole.getLUser());
            request.responseMessage = "";
            request.responseStatus = SvcStatus.OK;
        } catch (TechException e) {
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, e.toString(), U.stringifyException(e));
        }
    }

    /**
     * Load the hopper call infos
     * @return infos
     */
    private List<HopperViewPlainMsg.HopperInfo> fetchHopperInformation() {
        Criteria crit;
        List<HopperCampaign> chs;

        crit = hibSess.createCriteria(HopperCampaign.class);
        crit.createAlias("campaign", "cmp");
        // Restricts runs to what the current user may see, through the cmp alias created just
        // above.
        crit.add( KeySecurity.filterByCurrentUser("cmp", hibSess, resourceConsole));

        chs = crit.list();

        List<HopperViewPlainMsg.HopperInfo> ret = new ArrayList<HopperViewPlainMsg.HopperInfo>();
        for (HopperCampaign ch : chs) {
            for ( HopperCall hc : ch.getCalls() ) {
                // Calls whose state is IN_HOPPER are left out; every other call of every visible
                // run yields one row.
                if ( hc.getState() != HopperState.IN_HOPPER ) {
                    HopperViewPlainMsg.HopperInfo hopp = buildHopperInfo(hc, ch);
                    ret.add(hopp);
                }
            }
        }

        return ret;
    }

    private HopperViewPlainMsg.HopperInfo buildHopperInfo(HopperCall hc, HopperCampaign ch) {
        HopperViewPlainMsg.HopperInfo hcc = new HopperViewPlainMsg.HopperInfo();
        hcc.hopperCallId = hc.getHcId();
        hcc.number = hc.getCr().getNumber();
        hcc.state = hc.getState();
        Trunk t = hc.getTrunk();
        // Without a trunk, placeholders are used ("?", capacity 0, empty server) so that the row
        // can still be shown.
        if ( t != null ) {
            hcc.trunk = t.getName();
            hcc.trunk_size = t.getCapacity();
            hcc.astServer = t.getAstSrv().getServerDesc();
        } else {
            hcc.trunk = "?";
            hcc.trunk_size = 0;
            hcc.astServer = "";
        }
        EndPoint ep = hc.getEp();
        if ( ep != null ) {
            hcc.endpoint = ep.getDebugName();
        } else {
            hcc.endpoint = "?";
        }
        // Joins the campaign name and the run's hop name with a space, for example "X" and "Y"
        // give "X Y".
        hcc.campaignRun = ch.getCampaign().getName() + " " + ch.getHopName();
        hcc.tst_originate = hc.getTst_originate();
        hcc.tst_connect = hc.getTst_connect();
        hcc.tst_terminate = hc.getTst_terminate();
        hcc.astUnique = hc.getAstUnique();
        hcc.astChannel = hc.getAstChannel();
        hcc.nRetry = hc.getnRetry();
        hcc.statusExt = hc.getStatusExt();
        hcc.subEp = hc.getSubEp();
        hcc.bridgedChan = hc.getBridgedChannel();

        return hcc;
    }


}
