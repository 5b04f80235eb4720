/*
 * Answers a dialer diagnostic request by filling the incoming message with the current user's
 * campaign information and hopper state from the database, then returning that same message as the
 * reply. Calls must come in order: setMessage stores the request, process() fills it, and
 * getResponseMessages() hands it back. Database failures surface as a TpfGwtException with status
 * ERROR_DB. A private helper can also gather per-call hopper details through a Hibernate query
 * restricted by KeySecurity, turning every call that has left the hopper into one HopperInfo row.
 */
package ch.garlevan.app.wombat.ui.svr.dialerdiagnostic;

import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.dialerdiagnostic.DialerDiagnosticMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg.HopperInfo;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.app.wombat.ui.svr.dbSync.AvailableCampaignInfoDB;
import ch.garlevan.app.wombat.ui.svr.dbSync.HopperInfoDB;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialerDiagnosticProcessor extends WombatHibernateProcessor  {

    /**
     * Incoming message, which also serves as the reply; it stays null until setMessage runs.
     */
    DialerDiagnosticMsg request = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();


    static final Logger logger = LoggerFactory.getLogger(DialerDiagnosticProcessor.class);


    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        return pn;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        // The reply is the request object itself, so whatever process() wrote into it reaches the
        // client.
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg t) {
        // Passing any other message type fails here with a ClassCastException.
        this.request = (DialerDiagnosticMsg) t;
    }

    @Override
    public void process() throws TpfGwtException {
        try {            
            // Collections.emptyList() is immutable, so any later attempt to add to asterisks
            // throws UnsupportedOperationException.
            request.asterisks = Collections.emptyList();
            // Both lookups share the console's database connection and receive the current user
            // from it.
            request.campaigns = AvailableCampaignInfoDB.findAll(resourceConsole.dbConnection, resourceConsole.getLUser());
            request.hopperState = HopperInfoDB.findAll(resourceConsole.dbConnection, resourceConsole.getLUser());
            
            
            // The empty message and OK status are set only after both queries succeed; on a
            // TechException the exception carries the stringified stack trace instead.
            request.responseMessage = "";
            request.responseStatus = SvcStatus.OK;
        } catch(TechException ex) {
            throw TpfGwtException.raise(SvcStatus.ERROR_DB, ex.toString(), U.stringifyException(ex));
        }
    }
    
    
    /**
     * Collects information on the calls of the hoppers visible to the current user.
     */
    private List<HopperInfo> fetchHopperInformation() {
        // Joining HopperCampaign to its campaign under the alias "cmp" lets the KeySecurity filter
        // test the campaign's fields for the current user.
        Criteria c = hibSess.createCriteria(HopperCampaign.class);
        
        c.createAlias("campaign", "cmp");
        c.add(KeySecurity.filterByCurrentUser("cmp", hibSess, resourceConsole));
        List<HopperCampaign> lhc = c.list();
        
        List<HopperInfo> lhi = new ArrayList<HopperInfo>();
        // Each call of each visible hopper campaign is checked; for example, two campaigns with
        // three calls each, one of them still IN_HOPPER, yield five rows.
        for (HopperCampaign hc : lhc) {
            for (HopperCall hcall : hc.getCalls()) {
                // Select only calls that are no longer waiting in the hopper
                if (hcall.getState()!=HopperState.IN_HOPPER) {
                    HopperInfo hi = buildHopperInfo(hcall, hc);
                    lhi.add(hi);
                }
            }
        }
        return lhi;
    }
    
    /**
     * Copies one call's fields into a HopperInfo and adds trunk, endpoint and campaign labels
     * drawn from the related objects.
     */
    private HopperInfo buildHopperInfo(HopperCall hcall, HopperCampaign hc) {
        HopperInfo hi = new HopperInfo();
        hi.hopperCallId = hcall.getHcId();
        hi.number = hcall.getCr().getNumber();
        hi.state = hcall.getState();
        
        Trunk trunk = hcall.getTrunk();
        // A call with no trunk gets the trunk name "?", size 0 and an empty server description, so
        // the row can still be shown.
        if (trunk!=null) {
            hi.trunk = trunk.getName();
            hi.trunk_size = trunk.getCapacity();
            hi.astServer = trunk.getAstSrv().getServerDesc();
        } else {
            hi.trunk = "?";
            hi.trunk_size = 0;
            hi.astServer = "";
        }
        
        EndPoint ep = hcall.getEp();
        if (null!=ep) {
            hi.endpoint = ep.getDebugName();
        } else {
            hi.endpoint = "?";
        }
        
        // Campaign name and hopper name are joined by a space, e.g. "Sales" and "H1" give "Sales
        // H1".
        hi.campaignRun = hc.getCampaign().getName() + " " + hc.getHopName();
        hi.tst_originate = hcall.getTst_originate();
        hi.tst_connect = hcall.getTst_connect();
        hi.tst_terminate = hcall.getTst_terminate();
        hi.astUnique = hcall.getAstUnique();
        hi.astChannel = hcall.getAstChannel();
        hi.nRetry = hcall.getnRetry();
        hi.statusExt = hcall.getStatusExt();
        hi.subEp = hcall.getSubEp();
        hi.bridgedChan = hcall.getBridgedChannel();
        
        return hi;
    }
    
}
