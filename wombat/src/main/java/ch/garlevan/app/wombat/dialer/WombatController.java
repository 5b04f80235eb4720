/*
 * Handles control messages for a running dialer: processMessage dispatches each Msg_Controller
 * subtype by its runtime class to a private handler. Those handlers read or change the in-memory
 * hopper state kept by stateTracker, query or save through Hibernate via db, and ask brains for
 * agent reservations. Replies are not sent directly but queued by console_send, and a caller
 * drains them with getReplyMsgs after processing. The four collaborator fields start as null and
 * must be assigned before any message is processed.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.CallRecordAttribute;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignRetry;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperAstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.dialer.containers.HopperList;
import ch.garlevan.app.wombat.dialer.containers.HopperTrunk;
import ch.garlevan.app.wombat.messages.MsgAddCallToCampaign;
import ch.garlevan.app.wombat.messages.MsgCampaignRunCtrl;
import ch.garlevan.app.wombat.messages.MsgCampaignStats;
import ch.garlevan.app.wombat.messages.MsgCampaignStats.CampaignAttribute;
import ch.garlevan.app.wombat.messages.MsgCancelBlacklistedNumbers;
import ch.garlevan.app.wombat.messages.MsgDumpJson;
import ch.garlevan.app.wombat.messages.MsgListStartStop;
import ch.garlevan.app.wombat.messages.MsgReservation;
import ch.garlevan.app.wombat.messages.MsgWombatStatus;
import ch.garlevan.app.wombat.messages.Msg_Controller;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rep.WbtRunReasons;
import ch.garlevan.oss.slicedbread.messages.Msg;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.TimeFormat;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.CAMPAIGN_CALLS_PLACED;
import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.CAMPAIGN_CALLS_TERMINATED;
import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.CAMPAIGN_EST_LEFT;
import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.CAMPAIGN_STATUS;
import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.INCOMPLETE_CALLS;
import static ch.garlevan.app.wombat.messages.MsgCampaignStats.KnownAttr.RESERVABLE_CALLS;

public class WombatController {
    
    static final Logger logger = LoggerFactory.getLogger(WombatController.class);
    
    /**
     * Pending replies built by the handlers; console_send fills it, and getReplyMsgs hands it over
     * and replaces it with a fresh list.
     */
    List<Msg> replies = new ArrayList();
    /**
     * Holds the tracked hopper campaigns, endpoints, trunks and Asterisk servers that most
     * handlers search and change.
     */
    public WombatStateTracker stateTracker = null;
    public DbLayer db = null;
    public WombatBrain brains = null;
    /**
     * Counters and start time, read only when building a status reply.
     */
    public DialerStats stats = null;
    
    
    public void processMessage(Msg_Controller msg) {
        
        // The commit is repeated after dispatch, so each handler runs between two forced commits,
        // even for a message type that matches no branch.
        db.forceHibernateCommit();
        
        if (msg instanceof MsgWombatStatus) {
            MsgWombatStatus m = (MsgWombatStatus)msg;
            logger.info("Get Wombat status " + m.toString() );
            console_send(replyWombatStatus(m));
        }
        else if (msg instanceof MsgCampaignRunCtrl) {
            MsgCampaignRunCtrl m = (MsgCampaignRunCtrl)msg;
            logger.info("Campaign controller: " + m.toString());
            // An action outside these six cases falls through and does nothing.
            switch(m.action) {
                case PAUSE_CAMPAIGN:
                    pauseCampaign(m.hopperCampaignId);
                    break;
                case UNPAUSE_CAMPAIGN:
                    unpauseCampaign(m.hopperCampaignId);
                    break;
                case REFRESH_CAMPAIGN_DB:
                    // Unlike the other actions, this one touches no in-memory state here and only
                    // passes the hopper campaign id to db.
                    db.reloadHopCampaignNextCycle(m.hopperCampaignId);
                    break;
                case REMOVE_CAMPAIGN:
                    removeCampaign(m.hopperCampaignId);
                    break;
                case SET_BOOST_FACTOR:
                    setBoostFactor(m.hopperCampaignId, m.boostFactor);
                    break;
                // Start is the only action keyed by the campaign id rather than the hopper
                // campaign id, because no hopper campaign exists for it yet.
                case START_CAMPAIGN:
                    startNewCampaign(m.campaignId);
                    break;
            }            
        }
        else if (msg instanceof MsgAddCallToCampaign) {
            MsgAddCallToCampaign m = (MsgAddCallToCampaign)msg;
            addCallToCampaign(m);
        }
        else if (msg instanceof MsgCancelBlacklistedNumbers) {
            MsgCancelBlacklistedNumbers m = (MsgCancelBlacklistedNumbers)msg;
            // The current time is passed in so that the blacklist check and the cancellation stamp
            // use the same instant.
            console_send(cancelBlacklistedNumbers(m, new Date()));
        }
        else if (msg instanceof MsgListStartStop) {
            MsgListStartStop m = (MsgListStartStop)msg;
            performListStartStop(m);
        }
        else if (msg instanceof MsgReservation) {
            MsgReservation m = (MsgReservation)msg;
            processReservation(m);
        }        
        else if (msg instanceof MsgCampaignStats) {
            MsgCampaignStats m = (MsgCampaignStats)msg;
            processCampaignStats(m);
        }  
        else if (msg instanceof MsgDumpJson) {
            MsgDumpJson m = (MsgDumpJson)msg;
            console_send(dumpJson(m));
        }              
        
        db.forceHibernateCommit();
        
    }
    
    
    /**
     * Only queues the message; nothing leaves until getReplyMsgs is called.
     */
    public void console_send(Msg m) {
        replies.add(m);
    }

    
    /**
     * Hands over the accumulated list itself and starts a new one, so the caller owns the returned
     * list; with nothing queued it returns the immutable empty list and keeps the current one.
     */
    public List<Msg> getReplyMsgs() {
        if (!replies.isEmpty()) {
            List<Msg> rc = replies;
            replies = new ArrayList();
            return rc;
        }
        return Collections.<Msg>emptyList();
    }
    
    
    /**
     * Fills the message returned by m.reply() with dialer counters, uptime, one status entry per
     * tracked Asterisk server, hopper campaign, endpoint and trunk, a state dump and the run
     * reasons logged recently.
     */
    private MsgWombatStatus replyWombatStatus(MsgWombatStatus m) {
        
        m = m.reply();
        
        WombatStatusInfo ws = new WombatStatusInfo();
        
        ws.setMsgSent(stats.msgSent);
        ws.setMsgReceived(stats.msgReceived);
        // Uptime is now minus the dialer start, e.g. a start of 1,000,000 ms and a current time of
        // 1,060,000 ms give 60,000 ms.
        ws.setUptimeMs(System.currentTimeMillis()- stats.dialer_start);
        ws.setState(stats.state.toString());
        
        m.wombatInfo = ws;
        
        for(HopperAstServer h: stateTracker.getAsterisks())
            m.lStatuses.add(h.getStatusResponse());
        
        for(HopperCampaign h: stateTracker.getHCs())
            m.lCampaigns.add(h.getStatusResponse());
                
        for(HopperEP h: stateTracker.getEPs() )
            m.lEps.add(h.getStatusResponse());
        
        for(HopperTrunk t: stateTracker.getTKs())
            m.lTrunks.add(t.getStatusResponse());
            
        ws.setMaxLicensedChannels(brains.getMLC());

        m.lDebugItems = stateTracker.dump();
        m.lWbtRunReasons = readDiagnosticItemsFromRamLog();
        
        // Collect the PID descriptions of the asterisk servers
        List<String> pids = new ArrayList();
        // Each Asterisk server contributes one PID description, in the order getAsterisks returns
        // them.
        for (HopperAstServer h: stateTracker.getAsterisks())
            pids.add( h.getPid().getDescr() );
        m.lAstPids = pids;
        
        return m;
    }
    
    
    private List<WbtRunReasons> readDiagnosticItemsFromRamLog() {
        // Only entries from the last 10,000 ms are read; at a current time of 50,000 ms the
        // cut-off is 40,000 ms.
        long since = System.currentTimeMillis() - 10000;
        return WbtRunReasons.pack(RamBasedLog.Singleton.get().read(since));
    }
    
    
    
    
    /**
     * An unknown hopper campaign id, or a campaign in any other run mode including one already
     * paused, is left unchanged and nothing is logged.
     */
    private void pauseCampaign(int hc) {
        HopperCampaign hcampa = stateTracker.findHopCampaignById(hc);
        if (hcampa != null) {
            // Only running, idle or out-of-time campaigns can be paused
            switch(hcampa.getRunMode()) {
                case RUNNING:
                case IDLE:
                case WRONG_TIME:
                    hcampa.setRunMode(RunModeHopperCampaign.PAUSED);
                    db.logSyslog("Paused campaign", hcampa.toString());
                    break;
                default:
                    break;
            }
        }        
    }
    
    
    /**
     * Only a PAUSED campaign is resumed, and it always goes to RUNNING, whether it was IDLE,
     * WRONG_TIME or RUNNING before the pause.
     */
    private void unpauseCampaign(int hc) {
        HopperCampaign hcampa = stateTracker.findHopCampaignById(hc);
        if (hcampa != null && hcampa.getRunMode() == RunModeHopperCampaign.PAUSED) {
            hcampa.setRunMode(RunModeHopperCampaign.RUNNING);
            db.logSyslog("Unpause campaign", hcampa.toString());
        }        
    }    
    
    
    /**
     * Every call still live is set to RS_ERROR and logged before the campaign is dropped, so no
     * pending call leaves without a log entry.
     */
    private void removeCampaign(int hc) {
        HopperCampaign hcampa = stateTracker.findHopCampaignById(hc);
        if (hcampa != null) {
            // Before getting rid of it, log down the pending call status
            for(HopperCall hcall: hcampa.getCalls()) {
                // HopperState.isLive decides which calls count as pending; calls in other states
                // keep their state and get no entry here.
                if (HopperState.isLive(hcall.getState())) {
                    hcall.setState(HopperState.RS_ERROR);
                    db.buildAsyncLogEntry(hcall, hcampa, 0);
                }
            }
            hcampa.removeHopperCampaign();
            db.logSyslog("Removed campaign", hcampa.toString());
        }        
    }
    
    
    /**
     * Refuses a campaign that already has a non-COMPLETED hopper campaign, or one db cannot load,
     * with a warning in both cases; otherwise builds an UNSAVED hopper campaign with the initial
     * boost factor, predictive model and a row-count estimate of its lists.
     */
    public void startNewCampaign(int cid) {
        
        // Ensure we don't run twice the same campaign
        if (campaignAlreadyPresent(cid)) {
            logger.warn("Campaign #" + cid + " is already running. Cannot start.");
            return;
        }
        
        Campaign c = db.deepRefreshCampaignById(cid);
        if (c == null) {
            logger.warn("Campaign #" + cid + " does not exist?.");
            return;
        }
        
        db.logSyslog("Start campaign", "#" + cid + " " + c.getName());
        
        HopperCampaign h = HopperCampaign.build(c);
        h.setRunMode(RunModeHopperCampaign.UNSAVED);
        h.setEstimatedRemainingCalls( estimateCallsForCampaign( c.getCl_list() ) );
        h.setBoostFactor( c.getInitialBoostFactor() );
        h.setPredictiveModel( c.getInitialPredictiveModel() );
        // The save comes before addAndInitHc, so the tracker receives the hopper campaign only
        // after it has been passed to Hibernate.
        db.saveOnHibernate(h, false);
        stateTracker.addAndInitHc(h);
        logger.info("Campaign #" + cid + " started.");
    }
    
    
    /**
     * Sums the record counts of the entries of type CALL_LIST only; e.g. call lists of 120 and 30
     * records plus a list of another type give 150, and an empty list gives 0.
     */
    private int estimateCallsForCampaign(List<CampaignsCallList> lcl) {
        int rc = 0;
        for(CampaignsCallList c: lcl) {
            if (c.getClType()==CallListType.CALL_LIST) {
                Criteria cr = db.hibernate_hs().createCriteria(CallRecord.class);
                cr.add( Restrictions.eq("listId", c.getCl()) );
                cr.setProjection(Projections.rowCount());
                List p = cr.list();
                // A rowCount projection yields one row holding a Number, so get(0) reads the
                // count.
                rc += ((Number) p.get(0)).intValue();
            }
        }
        return rc;
    }
    
    
    /**
     * COMPLETED hopper campaigns are skipped, so a finished campaign can be started again while
     * its completed entry is still tracked.
     */
    private boolean campaignAlreadyPresent(int cid) {
        for(HopperCampaign hcampa: stateTracker.getHCs())
            if (hcampa.getRunMode()!=RunModeHopperCampaign.COMPLETED && 
                    hcampa.getCampaign().getCampaignId() == cid )
                return true;
        return false;
    }
    
    
    /**
     * An unknown id is ignored; otherwise the factor is stored as given.
     */
    private void setBoostFactor(int hc, double f) {
        HopperCampaign h = stateTracker.findHopCampaignById(hc);
        if (h != null) {
            h.setBoostFactor(f);    
        }        
    }
    
    
    /**
     * Saves a new call record for the number on the campaign's automatic list, then queues it as a
     * retry with zero attempts on each tracked hopper campaign of that campaign whose mode allows
     * it, and echoes the request when a confirmation id is present.
     */
    public void addCallToCampaign(MsgAddCallToCampaign msg) {
        // An empty number is dropped before any lookup, with no log entry and no confirmation
        // reply.
        if (msg.getNumberToDial().length() == 0) return;
        
        Campaign c = (Campaign)db.hibernate_hs().get(Campaign.class, msg.getCampaignId());
        if (c == null) {
            logger.warn("Campaign #" + msg.getCampaignId() + " does not exist?.");
            return;
        }
        // Numbers added this way go to a list named after the campaign, created on first use.
        CallRecord cr = CallRecord.build(fetchOrCreateAutoCallList(c), msg.getNumberToDial());
        
        Map<String,String> numberAttributes = msg.getNumberAttibutes();
        if (numberAttributes != null) {
            for(Map.Entry<String,String> att: numberAttributes.entrySet())
                cr.addAttribute(true, att.getKey(), att.getValue());
        }
            
        db.logSyslog("Add call", "#" + c.getCampaignId() + " " + c.getName());

        // The record is saved before any retry is built from it, so each CampaignRetry refers to a
        // record already handed to Hibernate.
        db.saveOnHibernate(cr, false);    
        
        for(HopperCampaign hcampa: stateTracker.getHCs()) {
            if (hcampa.getCampaign().getCampaignId() == msg.getCampaignId() ) {
                // Run modes not listed here, such as COMPLETED or UNSAVED, get no retry entry and
                // no change to their estimates.
                switch (hcampa.getRunMode()) {
                    case RUNNING:
                    case IDLE:
                    case WRONG_TIME:
                    case PAUSED:
                    case RUNNABLE:
                        CampaignRetry cre = CampaignRetry.build(cr, msg.getScheduleAfter(), "");
                        cre.setRetry(0);
                        hcampa.getRetry_list().add( cre );
                        // An IDLE campaign is woken so the new call can be picked up; the other
                        // accepted modes keep their mode, so a PAUSED campaign stays paused.
                        if (hcampa.getRunMode() == RunModeHopperCampaign.IDLE) {
                            hcampa.setRunMode(RunModeHopperCampaign.RUNNING);
                        }
                        // Update the DB during next update
                        hcampa.setEstimatedRemainingCalls( hcampa.getEstimatedRemainingCalls() + 1 );
                        // Example: a retry list of 4 entries reports 5 after the add, and the
                        // remaining-calls estimate grows by one for each matching hopper campaign.
                        hcampa.setEstimatedRetrySize( hcampa.getRetry_list().size() );
                }
            }
        }

        // If we have a confirmation, send the message back.
        if (!msg.getConfirmationId().isEmpty()) {
            // The echo swaps the sender and receiver pids and repeats every other field, including
            // the confirmation id, so the sender can match it to its request.
            console_send(MsgAddCallToCampaign.build(msg.getToPid(), msg.getFromPid(), 
                    msg.getCampaignId(), msg.getNumberToDial(),
                    msg.getScheduleAfter(), msg.getNumberAttibutes(), 
                    msg.getConfirmationId()));
            logger.info("Confirmed delivery of " + msg.getNumberToDial() +
                    " confirmationId:" + msg.getConfirmationId());
        }
        
    }
    
    
    /**
     * Example: a campaign named Sales uses the list Sales/AUTO, which is created with the
     * campaign's security key if no list has that name.
     */
    public CallList fetchOrCreateAutoCallList(Campaign c) {
        return fetchOrCreateCallList(c.getName() + "/AUTO", c.getSecurityKey());
    }
    
    
    /**
     * Looks the list up by exact name, and uniqueResult throws if several lists share it; a
     * missing list is created, saved and logged, while an existing list keeps its own key even if
     * securityKey differs.
     */
    public CallList fetchOrCreateCallList(String name, String securityKey) {                
        Criteria cr = db.hibernate_hs().createCriteria(CallList.class);
        cr.add( Restrictions.eq("name", name) );
        CallList cl = (CallList) cr.uniqueResult();
        if (cl == null) {
            cl = CallList.build(name, securityKey);
            db.hibernate_hs().save(cl);
            db.logSyslog("Created new list:" + name, "");
        }        
        return cl;
    }
    
    
    /**
     * Enables or disables one list of a hopper campaign: a stop purges that list's calls still
     * IN_HOPPER and lowers its high-water mark, and a start re-enables the list or loads it from
     * the DB, then wakes an IDLE campaign by feeding its hopper.
     */
    private void performListStartStop(MsgListStartStop msg) {
        boolean wantFeed = false;
        boolean foundList = false;
        
        HopperCampaign hc = stateTracker.findHopCampaignById(msg.hopCampId);
        if (hc == null) {
            logger.error("The HoperCampaign " + msg.hopCampId + " was not found in State Tracker");
            return;
        }
        
        for (HopperList hl: hc.getLists()) {
            if (hl.getList().getListId() == msg.listId) {
                
                foundList = true;

                logger.debug("List #" + msg.listId + " enabled = " + msg.isStart);
                hl.setEnabled(msg.isStart);

                if (!msg.isStart) {

                    // Now remove the call records from the hopper
                    List<HopperCall> toRemove = new ArrayList<HopperCall>();
                    for(HopperCall hcall: hc.getCalls()) {
                        // Only calls still waiting IN_HOPPER are dropped, so calls in any other
                        // state keep going; calls whose record has no list are skipped by the null
                        // check.
                        if (hcall.getState() == HopperState.IN_HOPPER && hcall.getCr().getListId() != null &&
                                hcall.getCr().getListId().getListId() == msg.listId) {
                            toRemove.add(hcall);

                            // Adjust the HWM also, if the removed call has an ID
                            // greater than our HWM. Othewise we will reload the call
                            // from DB
                            int loozedCallId = hcall.getCr().getNumberId();
                            logger.debug("Removing call " + hcall.toString() + " from hopper because of list pause");
                            // Example: with a mark of 500, dropped ids 320 and 410 leave it at 319
                            // in either order, one below the smallest dropped id; a dropped id of
                            // 600 leaves it at 500.
                            if (hl.getHighWaterMark() > loozedCallId) {
                                hl.setHighWaterMark(loozedCallId - 1);
                            }
                        }
                    }

                    // Remove from hopper the stale calls                
                    hc.getCalls().removeAll(toRemove);
                }
                else {
                    // Activated
                    wantFeed = true;
                }
                // Only the first list with the matching id is handled.
                break;
            }
        }
        
        // A stop for a list the campaign does not hold changes nothing but the retry-size
        // estimate; only a start loads a missing list.
        if (msg.isStart && !foundList) {
            // Ok, we have to load the list from DB and add it to the campaign            
            CallList cl = (CallList) db.hibernate_hs().get(CallList.class, msg.listId);
            if (cl != null) {
                HopperList hl = HopperList.build(cl);
                hc.getLists().add(hl);
                wantFeed = true;
                // Now ask to the DB how many calls are there in this list
                hc.setEstimatedRemainingCalls( hc.getEstimatedRemainingCalls() + getNumberOfCallsForList(cl) );
            }
            else
                logger.error("Null object for list #" + msg.listId);
        }
        
        // RUNNING or PAUSED campaigns are not fed here; only an IDLE one is switched to RUNNING
        // and fed at once.
        if (wantFeed && hc.getRunMode()==RunModeHopperCampaign.IDLE) {
            hc.setRunMode(RunModeHopperCampaign.RUNNING);
            hc.feedHopper(db.hibernate_hs(), 1);
        }
        
        // Update the DB during next update
        hc.setEstimatedRetrySize( hc.getRetry_list().size() );
        
    }
    
    
    /**
     * Counts the records of one list with a rowCount projection; uniqueResult returns the single
     * Number.
     */
    private int getNumberOfCallsForList(CallList cl) {
        Criteria cr = db.hibernate_hs().createCriteria(CallRecord.class);
        cr.add( Restrictions.eq("listId", cl) );
        cr.setProjection(Projections.rowCount());
        return ((Number) cr.uniqueResult()).intValue();
    }
    
    
    
    /**
     * RESERVE looks for a call for the agent, while DIAL and SKIP act on a call already reserved
     * under its wombat id; the outcome is queued as the reply.
     */
    private void processReservation(MsgReservation msg) {
        MsgReservation r = null;
        
        switch(msg.action) {
            case RESERVE:
                r = doReservation(msg);
                break;
            case DIAL:
                r = doSkipOrDial(false, msg);
                break;
            case SKIP:
                r = doSkipOrDial(true, msg);
                break;                
        }
        
        console_send(r);
        
    }
    
    
    /**
     * An agent's existing reservation wins: a matching call in RD_AGENTREQ is demoted to
     * RD_RESERVED and, like any RD_RESERVED call with a positive id, is returned. Otherwise the
     * agent must be idle on an up stepwise-reverse endpoint before brains reserves a new call, and
     * 0 from brains yields AGENT_CANNOT_RESERVE.
     */
    private MsgReservation doReservation(MsgReservation msg) {
        int wid = 0;
        
        // Check if the agent has some leaked calls that should be 
        // returned now.
        for(HopperCampaign hc: stateTracker.getHCs()) {
            for(HopperCall hcall: hc.getCalls()) {
                // Agents match the call's sub-endpoint case-insensitively.
                if (hcall.getSubEp().equalsIgnoreCase(msg.agent)) {
                    if (hcall.getState() == HopperState.RD_AGENTREQ) {
                        logger.warn("Call that was RD_AGENTREQ now demoted to RESERVED for " + msg.agent);
                        hcall.setState(HopperState.RD_RESERVED);
                    }
                    if (hcall.getState() == HopperState.RD_RESERVED) {
                        wid = hcall.getHcId();
                        // A call with an id of 0 or less is passed over, and the search goes on
                        // and may end in a new reservation.
                        if (wid > 0) {
                            return prepareReservationMessage(wid, msg);
                        }
                    }
                }
            }
        }
                    
        
        // Check that the agent is idle on an active stepwise-reverse endpoint
        
        boolean foundAgent = false;
        // Every endpoint is scanned even after a match; one qualifying endpoint is enough.
        for(HopperEP hep: stateTracker.getEPs()) {
            if (hep.isEntityUp() && hep.getEp().isStepwiseReverse() && 
                    hep.getIdleAgentChannels().contains(msg.agent)) {
                foundAgent = true;
            }
        }
        
        if (!foundAgent) {
            return MsgReservation.replyNoDetails(msg, MsgReservation.Response.AGENT_NOT_AVAILABLE);
        }
        else {
            wid = brains.reserveAgent(msg.agent);
            if (wid == 0) {
                return MsgReservation.replyNoDetails(msg, MsgReservation.Response.AGENT_CANNOT_RESERVE);
            }
            else {
                return prepareReservationMessage(wid, msg);
            }
        }
    }
    
    
    
    /**
     * Builds the OK reply from the reserved call: the record's number, the number currently
     * dialed, the retry count and the record id, with attributes split by their isInput flag into
     * input values and in-out values.
     */
    private MsgReservation prepareReservationMessage(int wombatId, MsgReservation msg) {
        // A zero id yields AGENT_CANNOT_RESERVE, the same response doReservation gives when brains
        // returns 0.
        if (wombatId == 0)
            return MsgReservation.replyNoDetails(msg, MsgReservation.Response.AGENT_CANNOT_RESERVE);
        
        HopperCampCall c = stateTracker.findCallByWombatId(wombatId);
        HopperCall hcall = c.hopperCall;
        String numberToDial = hcall.getCr().getNumber();
        String numberDialed = hcall.getCurrentNumber();
        int nRetry = hcall.getnRetry();
        int numberId = hcall.getCr().getNumberId();
        
        List<CallRecordAttribute> listAttributes = hcall.getCr().getAttributes();
        Map<String, String> attInOutValues = new HashMap();
        Map<String, String> attInValues = new HashMap();
        
        // Example: NAME marked as input and OUTCOME not marked go to attInValues and
        // attInOutValues respectively; a repeated name keeps its last value.
        for(CallRecordAttribute cra: listAttributes) {
            if (cra.getIsInput())
                attInValues.put( cra.getAttrName(), cra.getAttrValue() );
            else
                attInOutValues.put( cra.getAttrName(), cra.getAttrValue() );
        }
        
        return MsgReservation.reply(msg,MsgReservation.Response.OK, wombatId,
                numberToDial, numberDialed, numberId, attInValues, attInOutValues, nRetry);
    }

    
    
    
    /**
     * Only a call in RD_RESERVED can be acted on, so a second DIAL or SKIP for the same id gets
     * ID_FOUND_WRONG_STATE because the first one moved it on.
     */
    private MsgReservation doSkipOrDial(boolean isSkip, MsgReservation msg) {
        HopperCampCall hcc = stateTracker.findCallByWombatId(msg.wombatId);
        if (hcc != null) {
            HopperCall hc = hcc.hopperCall;
            if (hc.getState() != HopperState.RD_RESERVED)
                return MsgReservation.replyNoDetails(msg, MsgReservation.Response.ID_FOUND_WRONG_STATE);

            // SKIP ends the call as RS_AGENTSKIP and stores the extended status from the message;
            // DIAL moves it to RD_SCHEDULED.
            if (isSkip) {
                hc.setState( HopperState.RS_AGENTSKIP);
                hc.setStatusExt(msg.extStatus);
            }
            else
                hc.setState( HopperState.RD_SCHEDULED);
            
            return MsgReservation.replyNoDetails(msg, MsgReservation.Response.OK);
        }
        else
            return MsgReservation.replyNoDetails(msg, MsgReservation.Response.ID_NOT_FOUND);
    }
    
    
    private Msg dumpJson(MsgDumpJson msg) {
        Object o = null;
        // An include value other than these five gets a text payload naming it, not an error.
        switch(msg.include) {
            
            case CAMPAIGN_RUNS:
                o = stateTracker.getHCs();
                break;
            case AST_SERVERS:
                o = stateTracker.getAsterisks();
                break;
            case ENDPOINTS:
                o = stateTracker.getEPs();
                break;
            case LIVE_CALLS:
                o = stateTracker.getAllLiveCalls();
                break;
            case TRUNKS:
                o = stateTracker.getTKs();
                break;
            default:
                o = "Unknown request for: " + msg.include;
                break;
        }
        
        return msg.buildReply(o);
        
    }


    /**
     * Adds a BLACKLISTED_CANCEL attribute holding the reason and time to each record on the list
     * that matches one of the given numbers and is blacklisted at the timestamp. The reply carries
     * 1, the matched count and the cancelled count, or 0, -1, -1 when the list does not exist.
     */
    protected Msg cancelBlacklistedNumbers(MsgCancelBlacklistedNumbers m, 
            Date timestamp) {
        
        String addAttributeBlacklisted = cancellationMsg(m.cancelReason, timestamp);

        logger.debug("Will now cancel blacklists on list #{} for '{}' - numbers: {}",
                new Object[]{m.listId, addAttributeBlacklisted, m.numbers}
        );

        // Find all call records on list and mark the numbers as shunted
        CallList cl = (CallList)db.hibernate_hs().get(CallList.class, m.listId);
        if (cl == null) {
            logger.error("Could not find CallList #" + m.listId);
            return m.reply(0, -1, -1);
        }
        // The loader takes a list of lists, so the single list is wrapped in one.
        List<CallList> lists = new ArrayList<CallList>();
        lists.add(cl);
        
        List<CallRecord> lcr = HopperCampaign.loadCallRecordsFromBlacklists(db.hibernate_hs(), lists, m.numbers);
        
        int cancelled = 0;
        for(CallRecord x: lcr) {
            // Matched records not blacklisted at the timestamp count toward the total but are left
            // unchanged; e.g. 5 found with 3 blacklisted gives the reply 1, 5, 3.
            if (x.isCurrentlyBlacklisted( timestamp.getTime() )) {
                x.addAttribute( false, "BLACKLISTED_CANCEL", addAttributeBlacklisted);
                cancelled++;
            }
        }
        
        return m.reply(1, lcr.size(), cancelled);
    }
    
    
    /**
     * Joins the reason, " @" and the text U.gtData returns for the timestamp; a blank or
     * whitespace-only reason becomes NONE.
     */
    private String cancellationMsg(String cancelReason, Date timestamp) {
        String d = U.gtData(TimeFormat.DATA_TIMESTAMP, timestamp);
        if (cancelReason.trim().isEmpty())
            cancelReason = "NONE";
        return Str.str(new Object[]{cancelReason, " @", d});
    }
    
    
    /**
     * Answers campaign names and queue names in one reply, names first and then queues; a campaign
     * can appear under both.
     */
    protected void processCampaignStats(MsgCampaignStats msg) {
        
        // First, fetch stats for the campaigns
        List<CampaignAttribute> cas = new ArrayList<CampaignAttribute>();
        
        for(String cname: msg.campaigns) {
            cas.addAll( campaignStats(cname)) ;
        }

        for(String q: msg.queues) {
            cas.addAll( campaignStatsByQueue(q) );
        }
        
        console_send(MsgCampaignStats.build(msg, cas));
        
    }
    
    
    /**
     * Names match case-insensitively, and each tracked hopper campaign with that name adds a group
     * of six entries, including completed runs; an unknown name adds none.
     */
    private List<CampaignAttribute> campaignStats(String campaignName) {
        
        List<CampaignAttribute> cas = new ArrayList<CampaignAttribute>();
        
        // Look on Hoppercampaigns
        for(HopperCampaign hc: stateTracker.getHCs()) {
            if (hc.getCampaign().getName().equalsIgnoreCase(campaignName))
                addStats(cas, hc, campaignName, "");
        }
        
        return cas;
    }
    
    
    private List<CampaignAttribute> campaignStatsByQueue(String queueName) {
        
        List<CampaignAttribute> cas = new ArrayList<CampaignAttribute>();
        
        // Look on Hoppercampaigns
        for(HopperCampaign hc: stateTracker.getHCs()) {
            String cname = hc.getCampaign().getName();
            
            // Each matching endpoint adds a group of six entries, so a campaign with two endpoints
            // on the same queue is reported twice.
            for (EndPoint ep: hc.getCampaign().getEp_list())
                if (ep.getQueueName().equalsIgnoreCase(queueName))
                    addStats(cas, hc, cname, queueName);
        }
        
        return cas;
    }
    
    
    /**
     * Adds six attributes for one hopper campaign, tagged with the campaign and queue names (the
     * queue is empty for name lookups): run mode, attempted calls, completed calls, estimated
     * remaining calls, retry-size estimate and placeable-call estimate.
     */
    private static void addStats(List<CampaignAttribute> cas, HopperCampaign hc, String cname, String qname) {
        int rcr = hc.estimatePlaceableCalls();
        // Uses the stored retry-size estimate, which addCallToCampaign and performListStartStop
        // refresh, not the list length.
        int crr = hc.getEstimatedRetrySize();
        
        int totalTrials = hc.getTotalAttemptedCalls();
        int totalTerminated = hc.getTotalCallsCompleted();
        int estTotalCalls = hc.getEstimatedRemainingCalls();
        String runMode = hc.getRunMode().toString();
        
        cas.add( CampaignAttribute.build(CAMPAIGN_STATUS, 
                    cname, qname, "", runMode) ); 
        
        
        cas.add( CampaignAttribute.build(CAMPAIGN_CALLS_PLACED, 
                    cname, qname, "", totalTrials) ); 
        
        cas.add( CampaignAttribute.build(CAMPAIGN_CALLS_TERMINATED, 
                    cname, qname, "", totalTerminated) ); 
        
        cas.add( CampaignAttribute.build(CAMPAIGN_EST_LEFT, 
                    cname, qname, "", estTotalCalls) ); 
        
        cas.add( CampaignAttribute.build(INCOMPLETE_CALLS, 
                    cname, qname, "", crr) ); 
        
        cas.add( CampaignAttribute.build(RESERVABLE_CALLS, 
                    cname, qname, "", rcr) ); 
    }
    
}
