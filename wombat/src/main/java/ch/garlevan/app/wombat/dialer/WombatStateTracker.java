/*
 * Keeps the dialer's in-memory state of campaigns, their calls, endpoints, trunks and Asterisk
 * manager connections, and applies incoming status messages to it. update() sends each
 * Msg_StateTracker subtype to a handler. The handler finds the call by wombat id, scanning every
 * campaign's calls, or finds the server by the sender's PID, then changes the matching HopperCall,
 * HopperEP or HopperTrunk. Endpoints and trunks are built on first lookup from campaign
 * definitions, so a campaign must be added before its endpoints can be found. A server status
 * change is passed on to every endpoint and trunk on that server, and call state transitions go to
 * a QLogTracker whose buffered messages are sent by flushMessageList.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.AMI.AmiHeadFactory;
import ch.garlevan.app.wombat.AMI.AstManagerProcess.ManagerStatus;
import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.AsteriskInternalEntity;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperAstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.dialer.containers.HopperTrunk;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.messages.MsgAstMgrStatus;
import ch.garlevan.app.wombat.messages.MsgConnectToAsterisk;
import ch.garlevan.app.wombat.messages.MsgDisconnect;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgStartChannelDiscovery;
import ch.garlevan.app.wombat.messages.MsgUpdateAsteriskData;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueCall;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueStatus;
import ch.garlevan.app.wombat.messages.Msg_StateTracker;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrProcessDied;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WombatStateTracker implements DebugDump {

    static final Logger logger = LoggerFactory.getLogger(WombatStateTracker.class);
    /**
     * Campaigns in the order added; every call lookup walks these and their calls, so lookup cost
     * grows with total calls.
     */
    private final List<HopperCampaign> lHC = new ArrayList<HopperCampaign>();
    /**
     * Endpoints built lazily by createEpById or eagerly by addAndInitHc; queue status updates only
     * search this list and never add to it.
     */
    private final List<HopperEP> lEP = new ArrayList<HopperEP>();
    private final List<HopperTrunk> lTK = new ArrayList<HopperTrunk>();
    private final List<HopperAstServer> lAS = new ArrayList<HopperAstServer>();
    /**
     * Receives each call's previous state after a state machine update and buffers messages until
     * flushMessageList sends them.
     */
    private QLogTracker qlogTracker = new QLogTracker();


    /**
     * Returns true only for a MsgUpdatedQueueStatus that asks for receipt confirmation; all other
     * handled messages return false. Any subtype not listed here throws IllegalArgumentException
     * rather than being ignored.
     */
    public boolean update(Msg_StateTracker msg) throws IllegalArgumentException {

        boolean needReceipt = false;

        if (msg instanceof MsgUpdatedCallStatus) {

            MsgUpdatedCallStatus m = (MsgUpdatedCallStatus) msg;
            updateCallStatus(m.update, m.curStatus, m.wombatId, m.when);

        } else if (msg instanceof MsgUpdatedQueueStatus) {

            MsgUpdatedQueueStatus c = (MsgUpdatedQueueStatus) msg;
            // A sender PID not in the server list gives null, and findEpsByQueueName then only
            // matches API-type endpoints on that queue name.
            AstServer as = findASbyPID(c.getFromPid());
            updateQueueStatus(as, c.getLiveQueue());
            if (c.needsReceiptConfirmation()) {
                needReceipt = true;
            }

        } else if (msg instanceof MsgUpdateAsteriskData) {

            MsgUpdateAsteriskData info = (MsgUpdateAsteriskData) msg;
            logger.info("AsteriskInfo " + info.toString());
            updateAsteriskData(info.wombatId, info.uniqueId, info.channel);

        } else if (msg instanceof MsgAstMgrStatus) {

            MsgAstMgrStatus st = (MsgAstMgrStatus) msg;
            updateAsteriskStatus(st.getFromPid(), st.getManagerStatus());

        } else if (msg instanceof MsgUpdatedQueueCall) {

            MsgUpdatedQueueCall queueCall = (MsgUpdatedQueueCall) msg;
            updateQueueAgentConnection(queueCall.getQueue(), queueCall.getWombatId(),
                    queueCall.getAgentConnected(), queueCall.getBridgedUnique());

        } else {
            throw new IllegalArgumentException("Unknown msg: " + msg.getClass().getCanonicalName());
        }
        return needReceipt;
    }


    /**
     * A dead AMI process is treated as a CRASHED status, which brings down every endpoint and
     * trunk tied to that server.
     */
    public void update(MsgErrProcessDied msg) throws IllegalArgumentException {
    
    	logger.error("AMI process "+msg+" has died unexpectedly");
    	updateAsteriskStatus(msg.getFromPid(), ManagerStatus.CRASHED);
    	
    }

    /**
     * Returns the first match paired with its campaign, or null when no campaign holds a call with
     * this id.
     */
    public HopperCampCall findCallByWombatId(int wombatId) {
        for (HopperCampaign hc : getHCs()) {
            for (HopperCall i : hc.getCalls()) {
                if (i.getHcId() == wombatId) {
                    return HopperCampCall.build(hc, i);
                }
            }
        }
        return null;
    }

    /**
     * Find-or-create: an endpoint not yet tracked is built from campaign data, and the result is
     * still null when no campaign lists this id.
     */
    public HopperEP findEpById(int epid) {
        for (HopperEP hp : getEPs()) {
            if (hp.getEp().getEpId() == epid) {
                return hp;
            }
        }
        return createEpById(epid);
    }


    public List<HopperEP> findEpsByQueueName(AstServer as, String qName) {
        List<HopperEP> r = new ArrayList<HopperEP>();
        // A blank or whitespace-only queue name matches nothing, so endpoints without a queue
        // never receive queue status.
        if (qName.trim().length() == 0) {
            return r;
        }
        for (HopperEP hp : lEP) {
            EndPoint ep = hp.getEp();
            if (ep.getQueueName().equals(qName)) {
                // Besides an exact queue name, the endpoint must be on the same server; with no
                // server known, only API endpoints qualify.
                if (ep.getAstSrv().equals(as) || (as == null && ep.getType() == EpType.API)) {
                    r.add(hp);
                }
            }
        }
        return r;
    }


    /**
     * The first campaign whose endpoint list has this id wins, and the new entry takes that
     * campaign's initial predictive model. It is added to the shared list so later lookups find it
     * directly.
     */
    private HopperEP createEpById(int epId) {
        for (HopperCampaign hc : getHCs()) {
            Campaign campaign = hc.getCampaign();
            for (EndPoint ep : campaign.getEp_list()) {
                if (ep.getEpId() == epId) {
                    HopperEP item = HopperEP.buildDefault(ep, campaign.getInitialPredictiveModel());
                    getEPs().add(item);
                    return item;
                }
            }
        }
        return null;
    }


    public HopperTrunk findHopperTrunk(int trunkId) {
        for (HopperTrunk hk : getTKs()) {
            if (hk.getTk().getTrunkId() == trunkId) {
                return hk;
            }
        }
        return createHopperTrunkById(trunkId);
    }


    /**
     * Same lazy creation as for endpoints, searching each campaign's trunk list; returns null if
     * no campaign has the trunk.
     */
    private HopperTrunk createHopperTrunkById(int tkId) {
        for (HopperCampaign hc : getHCs()) {
            Campaign campaign = hc.getCampaign();
            for (Trunk ep : campaign.getTrunk_list()) {
                if (ep.getTrunkId() == tkId) {
                    HopperTrunk item = HopperTrunk.buildDefault(ep);
                    getTKs().add(item);
                    return item;
                }
            }
        }
        return null;
    }


    public void updateCallStatus(CallUpdate update, HopperState curStatus, int wombatId, long when) {
        HopperCampCall hcc = findCallByWombatId(wombatId);
        // An unknown call is logged only for UPDATED; a LOST report for a call no longer tracked
        // is dropped silently.
        if (hcc == null) {
            if (update == CallUpdate.UPDATED) {
                logger.error("CALL NOT FOUND: #" + wombatId + " trying to update to " + curStatus);
            }
            return;
        }

        HopperCall theCall = hcc.hopperCall;

        switch (update) {
            case LOST:
                // Loss takes two reports: the first LOST only flags the call and refreshes its
                // last-seen time, and a second one with no UPDATED between them sets RS_LOST. For
                // example LOST, UPDATED, LOST leaves the call only flagged.
                if (theCall.isPossiblyLost()) {
                    logger.error("Call {} set to LOST", theCall);
                    theCall.updateTimestampLost(when);
                    theCall.setState(HopperState.RS_LOST);
                } else {
                    logger.error("Call {} possibly LOST - will check again", theCall);
                    theCall.setPossiblyLost(true);
                    theCall.updateLastSeen();
                }
                break;

            case UPDATED:
                theCall.setPossiblyLost(false);
                // The state before the transition is captured so the queue log tracker can compare
                // it with the new state.
                HopperState oldState = theCall.getState();
                theCall.updateCallStateMachine(curStatus, when);
                qlogTracker.logIfNeeded(oldState, this, hcc);
                break;
        }
    }


    public void updateAsteriskData(int wombatId, String uniqueId, String channel) {
        HopperCampCall hcc = findCallByWombatId(wombatId);

        if (hcc != null) {
            HopperCall call = hcc.hopperCall;

            // Empty strings leave the stored channel or unique id unchanged, so partial updates
            // don't erase known values.
            if (channel.length() > 0) {
                call.setAstChannel(channel);
            }

            if (uniqueId.length() > 0) {
                call.setAstUnique(uniqueId);
            }
        }
    }


    /**
     * Each endpoint serving this queue on this server gets the same live queue data; no match
     * means no change.
     */
    public void updateQueueStatus(AstServer as, LiveQueue lq) {
        List<HopperEP> lhp = findEpsByQueueName(as, lq.name);
        for (HopperEP hp : lhp) {
            hp.syncLiveQueue(lq);
        }
    }

    // ===== HELPERS ====================================


    private AstServer findASbyPID(PID fromPid) {
        // Matches on PID equality; returns null when no registered server has this PID.
        for (HopperAstServer has : lAS) {
            if (has.getPid().equals(fromPid)) {
                return has.getAs();
            }
        }
        return null;
    }


    public List<HopperCall> getAllLiveCalls() {
        List<HopperCall> r = new ArrayList<HopperCall>();
        for (HopperCampaign hc : getHCs()) {
            for (HopperCall c : hc.getCalls()) {
                // Which states count as live is decided by HopperState.isLive, not here.
                if (HopperState.isLive(c.getState())) {
                    r.add(c);
                }
            }
        }
        return r;
    }

    public List<HopperCall> getAllCallInState(HopperState state) {
        List<HopperCall> r = new ArrayList<HopperCall>();
        for (HopperCampaign hc : getHCs()) {
            for (HopperCall c : hc.getCalls()) {
                if (c.getState() == state) {
                    r.add(c);
                }
            }
        }
        return r;
    }


    /**
     * Matches by Asterisk id rather than object equality, so a different AstServer instance with
     * the same id still finds the PID.
     */
    public PID getPidForAstServer(AstServer as) {
        if (as == null) return null;
        int asId = as.getAsteriskId();
        for (HopperAstServer has : getAsterisks()) {
            int ha_id = has.getAs().getAsteriskId();
            if (ha_id == asId) {
                return has.getPid();
            }
        }
        return null;
    }


    /**
     * Records the new status, then passes it to every endpoint and trunk whose server has the same
     * Asterisk id; an unknown PID is logged in the lookup and ignored.
     */
    private void updateAsteriskStatus(final PID pid, final ManagerStatus managerStatus) {
        HopperAstServer has = getAstServerFromPid(pid);
        if (has == null) return;

        // Store the status
        has.setState(managerStatus);
        int asId = has.getAs().getAsteriskId();

        // Tell my children
        for (HopperEP hep : getEPs()) {
            int id = hep.getEp().getAstSrv().getAsteriskId();
            if (id == asId) {
                notifyAsteriskStatus(managerStatus, hep);
            }
        }

        for (HopperTrunk tk : getTKs()) {
            int id = tk.getTk().getAstSrv().getAsteriskId();
            if (id == asId) {
                notifyAsteriskStatus(managerStatus, tk);
            }
        }
    }

    /**
     * Only acts on a change of state: CONNECTED raises entities that are down, and every other
     * status, including CONNECTING, lowers entities that are up. A repeated status therefore
     * triggers nothing.
     */
    private void notifyAsteriskStatus(final ManagerStatus managerStatus, AsteriskInternalEntity p) {
        if (managerStatus == ManagerStatus.CONNECTED) {
            if (!p.isEntityUp()) {
                p.asteriskUp();
            }
        } else {
            if (p.isEntityUp()) {
                p.asteriskDown();
            }
        }
    }

    
    private HopperAstServer getAstServerFromPid(PID pid) {
    	for (HopperAstServer has : getAsterisks()) {
            if (has.getPid().equals(pid)) {
                return has;
            }
        }
        logger.error("HopperAstServer not found for PID: "+pid);
        return null;
    }


    public void startAstManager(MessagingConsole mb, PID myPID, AstServer val) {

        // The server's toString() is the description key used to find an existing manager process
        // and to register a new one.
        PID astPid = mb.findByDescription(val.toString());

        if (astPid == null) {
            // Not yet discovered

            // Register and start up
            astPid = mb.register(myPID, val.toString(), AmiHeadFactory.getAmiHead(SrvTools.getAmiType(val)));

            MsgConnectToAsterisk m = MsgConnectToAsterisk.build(myPID,
                    astPid,
                    val.getAddress(),
                    val.getPort(),
                    val.getLogin(),
                    val.getPassword(),
                    val.getMaxMsg(),
                    val.getMsgEvery());
            // Connect is sent before channel discovery, so the new process receives its connection
            // details first.
            mb.send(m);

            HopperAstServer ha = HopperAstServer.build(val, astPid);
            // The server starts as CONNECTING; the real status arrives later as a MsgAstMgrStatus,
            // which updates this entry by PID.
            ha.setState(ManagerStatus.CONNECTING);
            getAsterisks().add(ha);

            // Discover
            mb.send(MsgStartChannelDiscovery.build(myPID, astPid));
            logger.info("Reqd activation and discovery on " + val.toString());


        } else {
            // Discovered, just put it in the asterisk list
            HopperAstServer ha = HopperAstServer.build(val, astPid);
            // An already running process is reused without a new connect or discovery, but it is
            // still added to the server list in CONNECTING state.
            ha.setState(ManagerStatus.CONNECTING);
            getAsterisks().add(ha);
        }
    }


    /**
     * Sends disconnect and then stop to the manager process and marks it DISCONNECTING; the entry
     * stays in the server list.
     */
    static public void decommissionAstServer(MessagingConsole mb, PID myPID, HopperAstServer toDie) {
        PID astPid = toDie.getPid();
        mb.send(MsgDisconnect.build(myPID, astPid));
        mb.send(MsgPleaseStop.build(myPID, astPid));
        toDie.setState(ManagerStatus.DISCONNECTING);
        logger.info("Decommissioning " + toDie.getAs().toString());
    }

    /**
     * Applies decommissioning to every server in the list, whatever its current status.
     */
    public void decommissionAllServers(MessagingConsole mb, PID myPID) {
        for (HopperAstServer has : getAsterisks()) {
            decommissionAstServer(mb, myPID, has);
        }
    }


    /**
     * Linear search by hopper id; null when not found.
     */
    public HopperCampaign findHopCampaignById(int hopId) {
        for (HopperCampaign hc : getHCs()) {
            if (hc.getHopId() == hopId) {
                return hc;
            }
        }
        return null;
    }


    /**
     * Sends whatever queue log messages the tracker has buffered since the last flush.
     */
    public void flushMessageList(MessagingConsole sender, PID myPid) {
        qlogTracker.flushMessageList(sender, myPid);
    }


    public List<HopperCampaign> getHCs() {
        return lHC;
    }


    /**
     * Endpoints of type QUEUE are created at once, because queue status updates only search the
     * existing endpoint list and would miss endpoints not yet built. Other endpoint types are
     * still created on first lookup.
     */
    public void addAndInitHc(HopperCampaign val) {
        getHCs().add(val);
        for (EndPoint ep : val.getCampaign().getEp_list()) {
            if (ep.getType() == EpType.QUEUE) {
                findEpById(ep.getEpId());
            }
        }
    }


    public List<HopperEP> getEPs() {
        return lEP;
    }

    public List<HopperTrunk> getTKs() {
        return lTK;
    }

    public List<HopperAstServer> getAsterisks() {
        return lAS;
    }


    /**
     * Given a custom event, update the call.
     *
     * @param wombatId
     * @param type
     * @param name
     * @param value
     * @return true if the call was found
     */
    public boolean processCustomEvent(int wombatId, MsgRecdCustomEvt.EvtType type, String name, String value) {
        // Returns true whenever the call exists, even if the event type is not handled and only
        // logged.
        boolean recognized = false;

        HopperCampCall hcc = findCallByWombatId(wombatId);
        if (hcc != null) {
            recognized = true;
            HopperCall call = hcc.hopperCall;
            switch (type) {

                case CALLSTATUS:
                    // Only the variable named V, in any case, sets the extended status; other
                    // names under CALLSTATUS are ignored.
                    if ("V".equalsIgnoreCase(name)) {
                        call.setStatusExt(value);
                    }
                    break;

                case ATTR_CLEAR:
                    // ATTR_CLEAR, ATTRIBUTE and ATTR_APPEND all work on the call's output
                    // attributes through getCr(), passing false as the first argument of the add
                    // and append calls.
                    call.getCr().clearOutputAttributes();
                    break;

                case ATTRIBUTE:
                    call.getCr().addAttribute(false, name, value);
                    break;

                case ATTR_APPEND:
                    call.getCr().appendAttribute(false, name, value);
                    break;

                default:
                    logger.error("Unknown event: {}", type);
            }
        } else {
            logger.error("Unknown call " + wombatId);
        }
        return recognized;
    }


    /**
     * Lists debug items for campaigns, then endpoints, trunks and servers, in that order.
     */
    @Override
    public List<DebugItem> dump() {

        List<DebugItem> r = new ArrayList<DebugItem>();

        r.addAll(DebugDumper.dumpAll(lHC));
        r.addAll(DebugDumper.dumpAll(lEP));
        r.addAll(DebugDumper.dumpAll(lTK));
        r.addAll(DebugDumper.dumpAll(lAS));
        return r;
    }


    private void updateQueueAgentConnection(String queue, String wombatId, String agentConnected, String bridgedUnique) {

        // The wombat id arrives as text and is converted with U.cint before the lookup; an unknown
        // call is ignored without logging.
        HopperCampCall campCall = findCallByWombatId(getIntWbtId(wombatId));
        if (campCall != null) {
            HopperCall c = campCall.hopperCall;
            c.setSubEp(agentConnected);
            c.setBridgedChannel(bridgedUnique);
        }
    }

    private int getIntWbtId(String wombatId) {
        return U.cint(wombatId);
    }


    /**
     * Asks each tracked endpoint and trunk to drop its closed calls; calls held by campaigns are
     * not touched here.
     */
    void purgeClosedCalls() {

        for (HopperEP ep: lEP) {
            ep.purgeClosedCalls();    
        }
        
        for (HopperTrunk tk: lTK) {
            tk.purgeClosedCalls();    
        }
        
    }
}
