/*
 * Runs one dialing step over the campaigns held by the state tracker. initInitialState first
 * recomputes the shared per-run state: the campaign order, the licensed-call budget in
 * maxPlaceableCalls and the set of agent channels in use. run then updates each campaign's run
 * mode and, for campaigns allowed to dial, pulls calls from the hopper and binds each to a trunk
 * and an endpoint, logging one WbtRunReason per campaign. reserveAgent reuses the same state to
 * reserve a single call for one agent. setStateTracker must be called before any other method,
 * because all of them read the tracker.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.dialer.containers.HopperTrunk;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunCtrl;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunResult;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.rep.WbtRunReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Brain_SimpleDialer extends WombatBrain {

    static final Logger logger = LoggerFactory.getLogger(Brain_SimpleDialer.class);
    static final RamBasedLog ramLog = RamBasedLog.Singleton.get();
    /**
     * Null until setStateTracker runs; dump, startCampaign, run and reserveAgent dereference it
     * without a check.
     */
    WombatStateTracker stateTracker = null;


    @Override
    public void setStateTracker(WombatStateTracker tracker) {
        stateTracker = tracker;
    }


    @Override
    public String dump() {
        // Writes three sections, campaigns, trunks and endpoints, numbering entries from 1 within
        // each section and using each hopper object's toString.
        StringBuilder sb = new StringBuilder();

        sb.append("CAMPAIGNS:\n");
        int nn = 0;
        for(HopperCampaign hc: stateTracker.getHCs() ) {
            nn++;
            sb.append("#").append(nn).append(" ").append(hc).append("\n");
        }
        sb.append("\nTRUNKS:\n");
        nn = 0;
        for(HopperTrunk hc: stateTracker.getTKs() ) {
            nn++;
            sb.append("#").append(nn).append(" ").append(hc).append("\n");
        }
        sb.append("\nENDPOINTS:\n");
        nn = 0;
        for(HopperEP hc: stateTracker.getEPs() ) {
            nn++;
            sb.append("#").append(nn).append(" ").append(hc).append("\n");
        }


        return sb.toString();
    }


    @Override
    public void startCampaign(Campaign c) {
        // A campaign is added only if no existing HopperCampaign wraps an equal Campaign, so
        // starting it again changes nothing; new entries begin in UNSAVED mode.
        boolean exists = false;
        for(HopperCampaign hc: stateTracker.getHCs() ) {
            if(hc.getCampaign().equals(c)) {
                exists = true;
                break;
            }
        }
        if(!exists) {
            HopperCampaign hc = HopperCampaign.build(c);
            hc.setRunMode(RunModeHopperCampaign.UNSAVED);
            stateTracker.addAndInitHc(hc);
        }
    }

    @Override
    public void controlHopperCampaign(CampaignRunCtrl cc, HopperCampaign hp) {
        // Pause applies only to a RUNNING campaign and unpause only to a PAUSED one; any other
        // mode is left as it is.
        switch(cc) {
            case PAUSE_CAMPAIGN:
                if(hp.getRunMode() == RunModeHopperCampaign.RUNNING) {
                    hp.setRunMode(RunModeHopperCampaign.PAUSED);
                }
                break;

            case UNPAUSE_CAMPAIGN:
                if(hp.getRunMode() == RunModeHopperCampaign.PAUSED) {
                    hp.setRunMode(RunModeHopperCampaign.RUNNING);
                }
                break;

            case REMOVE_CAMPAIGN:
                if(hp.getRunMode() != RunModeHopperCampaign.COMPLETED) {
                    if(hp.getRunMode() != RunModeHopperCampaign.PAUSED) {
                        if(hp.getRunMode() == RunModeHopperCampaign.ERROR) {
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Obtains the fresh place calls - reset the usedChannels at the new run.
     */
    int maxPlaceableCalls = 0;
    /**
     * Rebuilt by every initInitialState call, in the rotated priority order produced by
     * resortCampaignList.
     */
    List<HopperCampaign> lCampaingsSorted = null;
    /**
     * Sub-endpoints held by live calls at the start of the run, plus the agents reserved during
     * the run, so one agent is not handed two calls.
     */
    Set<String> usedChannels = null;


    /**
     * Run initialization for this WombatBrain (calculate placeable calls, sort campaigns etc)
     */
    private void initInitialState() {
        ramLog.compact();
        // The counter rises on every run and on every reserveAgent call, so campaigns of equal
        // priority rotate one step further each time.
        nRun++;

        // Get the campaigns sorted in an expanded way
        lCampaingsSorted = resortCampaignList(stateTracker.getHCs(), nRun);

        // Get placeable calls
        int totalLiveCalls = getTotalLiveChannels(lCampaingsSorted);
        // Budget of new calls for this run, e.g. a limit of 10 with 7 calls past IN_HOPPER or
        // UNKNOWN leaves 3. placeCall lowers it by one per call, and calls are placed only while
        // it is above zero.
        maxPlaceableCalls = getMLC() - totalLiveCalls;

        // Get used channels for Reverse Dialing.
        usedChannels = loadUsedChannels(lCampaingsSorted);
    }


    /**
     * Starts the brain run, preparing the RunReasons and dumping them on the RamBasedLog
     */
    @Override
    public void run() {

        // Initialize the run
        initInitialState();

        // Create the list of originable campaigns
        List<HopperCampaign> allowedCampaigns = new ArrayList<HopperCampaign>();

        // A campaign that turns RUNNING here, from RUNNABLE or from WRONG_TIME, is not added to
        // allowedCampaigns, so it dials from the next run onward.
        for(HopperCampaign hp: lCampaingsSorted) {
            logger.debug("Processing campaign: " + hp.getHopName() + " " + hp.getRunMode().toString());
            switch(hp.getRunMode()) {
                case RUNNABLE:
                    hp.setRunMode(RunModeHopperCampaign.RUNNING);
                    break;
                case RUNNING:
                    // A campaign ends only when it has no hopper calls, no retries and all its
                    // lists are finished. With pause-when-finished it goes IDLE instead of
                    // COMPLETED.
                    if(hp.getCalls().size() + hp.getRetry_list().size() <= 0 && hp.allListsFinished() ) {

                        // All calls are scheduled, live or retry. All the lists are done. We might be finished here.
                        if(hp.getCampaign().isPauseWhenFinished()) {
                            hp.setRunMode(RunModeHopperCampaign.IDLE); // No possible calls, but this campaign is not dead or done.
                        } else {
                            hp.setRunMode(RunModeHopperCampaign.COMPLETED);
                        }
                    } else {
                        if(hp.getCampaign().isAllowedNow()) {
                            allowedCampaigns.add(hp);
                        } else {
                            hp.setRunMode(RunModeHopperCampaign.WRONG_TIME);
                        }
                    }
                    break;
                case WRONG_TIME:
                    if(hp.getCampaign().isAllowedNow()) {
                        hp.setRunMode(RunModeHopperCampaign.RUNNING);
                    }
                    break;
                default: // Do nothing
            }
        }

        // We have now a list of allowed campaigns for this run step. Resort them
        List<HopperCampaign> lAllowedSorted = resortCampaignList(allowedCampaigns, nRun);


        // Campaigns are processed in rotated priority order, so earlier ones take the shared
        // licensed budget first.
        for(HopperCampaign hp: lAllowedSorted) {

            // Keep current values
            int oldPlaceableCalls = maxPlaceableCalls;
            long tmStart = System.currentTimeMillis();

            // Run campaign
            List<CampaignRunResult> results = processCampaign(hp, usedChannels);

            long tmEnd = System.currentTimeMillis();

            // The licensed calls this campaign used up, e.g. 5 before and 2 after gives 3; it is 0
            // when nothing was placed.
            int fromNoLimit = maxPlaceableCalls < oldPlaceableCalls ? oldPlaceableCalls - maxPlaceableCalls : 0;

            WbtRunReason rr = WbtRunReason.build(
                    tmStart,
                    hp.getCampaign().getCampaignId(),
                    hp.getCampaign().getName(),
                    hp.getHopId(),
                    hp.getHopName(),
                    tmEnd - tmStart,
                    results,
                    fromNoLimit
            );


            ramLog.enqueueOne(rr);
        }
    }

    /**
     * Walks the campaign's trunks in order. For each one it checks trunk channels and the licensed
     * budget, picks the first endpoint with free channels on the trunk's server, caps the count,
     * pulls calls from the hopper and places them. Marks build up across trunks, so the same
     * result can appear more than once.
     */
    private List<CampaignRunResult> processCampaign(HopperCampaign hcamp, Set<String> usedChannels) {

        int nCalls = 0;
        List<CampaignRunResult> marks = new ArrayList<CampaignRunResult>(1);

        List<HopperEP> lEps = findTheseHEPs( hcamp.getCampaign().getEp_list() );
        List<Trunk> lTrunks = hcamp.getCampaign().getTrunk_list();
        if(lEps.isEmpty()) marks.add(CampaignRunResult.NO_ENDPOINTS_FOR_RUN);
        if(lTrunks.isEmpty()) marks.add(CampaignRunResult.NO_TRUNKS_FOR_RUN);

        double boostFactor = hcamp.getBoostFactor();

        // See what can be done on the different trunks
        for(Trunk t : lTrunks) {

            HopperTrunk ht = findThisTrunk(t);
            // Read before the licence check so that a trunk with no channels and a spent budget
            // records both marks.
            int allowedOnTrunk = ht.numAvailableChannels();

            if(allowedOnTrunk == 0) {
                marks.add(CampaignRunResult.NO_CHANNELS_ON_TRUNK);
            }

            if(maxPlaceableCalls == 0) {
                marks.add(CampaignRunResult.ALL_LICENSED_CHANNELS_USED);
            }

            if(allowedOnTrunk > 0 && maxPlaceableCalls > 0) {

                // Only endpoints on the same Asterisk server as the trunk qualify, and boostFactor
                // scales the free-channel count each endpoint reports.
                HopperEP ep = findEPwithFreeChannels(lEps, ht.getTk().getAstSrv(), boostFactor);

                if(ep != null) {

                    int maxOnEP = ep.getFreeChans(boostFactor);
                    int maxOnTK = ht.maxCallsLeftWithRateLimiting();

                    // The count is the smallest of the trunk's channels, the endpoint's free
                    // channels, the remaining licence and the trunk's rate-limited allowance.
                    allowedOnTrunk = limitCallsToPlace(marks, allowedOnTrunk, maxOnEP, maxPlaceableCalls, maxOnTK);

                    // Obtain calls, make sure they can be placed.
                    List<HopperCall> callsToPlace = hcamp.pullPossibleCallsFromHopper(allowedOnTrunk);

                    // When the cap is 0 and nothing is fetched, neither mark is added;
                    // limitCallsToPlace has already recorded CALLS_NOT_NEEDED.
                    if(callsToPlace.isEmpty() && allowedOnTrunk > 0) {
                        marks.add(CampaignRunResult.NO_CALLS_FETCHED);
                    } else if(callsToPlace.size() < allowedOnTrunk) {
                        marks.add(CampaignRunResult.LIMITED_BY_ACTUAL_FETCH);
                    }

                    // nCalls counts every pulled call, including those placeCallByMode does not
                    // place, such as stepwise reverse calls or calls with no free agent.
                    for( HopperCall call : callsToPlace) {
                        placeCallByMode(ep, usedChannels, call, ht);
                        nCalls++;
                    }

                    // nCalls accumulates over all trunks, so once any trunk has pulled calls,
                    // every later trunk that reaches this point adds CALLS_PLACED again.
                    if(nCalls > 0) {
                        marks.add(CampaignRunResult.CALLS_PLACED);
                    }

                } else {

                    // No EP with free channels found!
                    marks.add(CampaignRunResult.NO_EP_FOUND_WITH_FREE_CHANNELS);
                }
            }
        }

        logger.info("Run: #{} Calls: {} Results: {}",
                new Object[]{ hcamp.getHopId(), nCalls, marks }
        );

        return marks;
    }


    /**
     * Returns the smallest of the four limits and records one reason, checked in the order
     * endpoint, licence, trunk rate. Ties go to the earlier check, and no reason is added when the
     * trunk's own channels are the only minimum. For example, trunk 5, endpoint 3, licence 4 and
     * rate 6 returns 3 with LIMITED_BY_EP_SIZE. A result of 0 also adds CALLS_NOT_NEEDED. The
     * maxPlaceableCalls parameter shadows the field.
     */
    public int limitCallsToPlace(List<CampaignRunResult> marks, int allowedOnTrunk,
                                  int maxOnEP, int maxPlaceableCalls, int maxOnTK) {
        int min = Math.min(allowedOnTrunk, Math.min(maxOnEP, Math.min(maxPlaceableCalls, maxOnTK)));

        if( min == maxOnEP) {
            marks.add(CampaignRunResult.LIMITED_BY_EP_SIZE);
        } else if( min == maxPlaceableCalls) {
            marks.add(CampaignRunResult.LIMITED_BY_LICENSED_CHANS);
        } else if (min == maxOnTK ) {
            marks.add(CampaignRunResult.LIMITED_BY_TRUNK_RATE);
        }

        if(min == 0) {
            marks.add(CampaignRunResult.CALLS_NOT_NEEDED);
        }

        return min;
    }

    /**
     * Returns the smaller value and adds the reason only when b is strictly smaller; on equal
     * values it returns a with no mark.
     */
    private int min(List<CampaignRunResult> marks, int a, int b, CampaignRunResult reason) {
        if(a>b) {
            marks.add(reason);
            return b;
        } else {
            return a;
        }
    }


    /**
     * Places the call and ensures the states are kept
     */
    private void placeCallByMode(HopperEP ep, Set<String> usedChannels, HopperCall call, HopperTrunk ht) {
        // Plain endpoints always place the call. Stepwise reverse endpoints never place it here.
        // Other reverse endpoints place it only when a free agent can be reserved, and that agent
        // becomes the call's sub-endpoint.
        boolean shouldPlace = false;
        if(ep.getEp().isReverseDialing()) {
            if(ep.getEp().isStepwiseReverse()) {

                // Stepwise reverse dialing places no call here.

            } else {

                String agentChannel = findAndReservePossibleAgentInEp(ep, usedChannels);
                if(agentChannel != null ) {
                    call.setSubEp(agentChannel);
                    shouldPlace = true;
                } else {
                    logger.warn("Could not find agent for reverse - used {}", usedChannels);
                }
            }
        } else {
            shouldPlace = true;
        }

        if(shouldPlace) {
            // isConsult is false here, so the call ends in RD_SCHEDULED or SCHEDULED depending on
            // reverse dialing.
            placeCall(call, ep, ht, false);
        }
    }


    /**
     * Places the call and ensures the states are kept
     */
    private void placeCall(HopperCall call, HopperEP ep, HopperTrunk ht, boolean isConsult) {
        // Binds the call to its trunk and endpoint and sets its state, then registers it with both
        // hopper objects and spends one licensed call.
        call.setTrunk(ht.getTk());
        call.setEp(ep.getEp());

        // State depends on action
        if(isConsult) {
            // Calls reserved for a specific agent through reserveAgent are marked RD_RESERVED
            // rather than scheduled.
            call.setState(HopperState.RD_RESERVED);
        } else {
            if(ep.getEp().isReverseDialing()) {
                call.setState(HopperState.RD_SCHEDULED);
            } else {
                call.setState(HopperState.SCHEDULED);
            }
        }

        // Update
        ht.addCall(call);
        ep.addCall(call);
        // Keeps the shared budget current, so later trunks and campaigns in the same run see fewer
        // placeable calls.
        maxPlaceableCalls--;
    }


    /**
     * Find an EndPoint that still has channels
     */
    private HopperEP findEPwithFreeChannels(List<HopperEP> lEps, AstServer astSrv, double boostFactor) {
        // Returns the first match in the campaign's endpoint order, so earlier endpoints fill
        // first; null means none qualifies.
        for(HopperEP ep: lEps) {
            if(ep.getEp().getAstSrv().equals(astSrv) && ep.getFreeChans(boostFactor) > 0) {
                return ep;
            }
        }
        return null;
    }

    /**
     * Finds the hoppertrunks corresponding to a trunk - just integrity checks
     */
    private HopperTrunk findThisTrunk(Trunk t) {
        return stateTracker.findHopperTrunk(t.getTrunkId());
    }


    /**
     * Finds the hopper endpoint corresponding to an endpoint - just integrity checks
     */
    private HopperEP findThisEP(EndPoint ep) {
        return stateTracker.findEpById(ep.getEpId());
    }

    /**
     * Finds the hopper endpoints corresponding to an endpoint list - just integrity checks
     */
    private List<HopperEP> findTheseHEPs(List<EndPoint> ep) {
        // One entry per endpoint, in the same order, so endpoint priority follows the campaign's
        // configured list.
        List<HopperEP> hep_list = new ArrayList<HopperEP>();
        for(EndPoint t: ep) {
            hep_list.add(findThisEP(t));
        }
        return hep_list;
    }


    /**
     * Resorts a list and returns the expanded list of campaigns:
     * campaigns are sorted by priority, grouped by equal priority,
     * each group is rotated by the run number and the groups are
     * concatenated in priority order.
     */
    private int nRun = 0;
    /**
     * Example: priorities A=1, B=1, C=2 with nRun=1 give groups [A,B] and [C]; rotating by 1
     * yields B, A, C. Lists of size 0 or 1 are returned as the same object, unsorted and
     * unrotated.
     */
    protected List<HopperCampaign> resortCampaignList(List<HopperCampaign> all, int nRun) {

        int num = all.size();
        if( num == 0 || num == 1) return all;

        // Sorting works on a copy, so the caller's list keeps its order; Collections.sort is
        // stable, so equal priorities keep their input order before rotation.
        List<HopperCampaign> sorted = new ArrayList<HopperCampaign>(all);
        Collections.sort(sorted, new Comparator() {
            @Override
            public int compare(Object t, Object t1) {
                HopperCampaign hp1 = (HopperCampaign) t;
                HopperCampaign hp2 = (HopperCampaign) t1;
                // Ascending order, so lower priority numbers come first; the subtraction assumes
                // the priorities are small enough not to overflow.
                return hp1.getCampaign().getPriority() - hp2.getCampaign().getPriority();
            }
        });

        // Get a list of lists that we eventually want to rotate
        List<List<HopperCampaign>> rotatable = new ArrayList<List<HopperCampaign>>();
        List<HopperCampaign> chunk = new LinkedList<HopperCampaign>();

        for(int n=0; n<num; n++) {
            HopperCampaign hp = sorted.get(n);
            int priority =  hp.getCampaign().getPriority();
            chunk.add(hp);

            boolean isLast = true;
            // A chunk closes when the next campaign's priority differs or the list ends, so each
            // chunk holds one priority value.
            if( n < num - 1  ) {
                HopperCampaign hpn = sorted.get(n+1);
                if(hpn.getCampaign().getPriority() == priority) {
                    isLast = false;
                }
            }


            if(isLast) {
                rotatable.add(chunk);
                chunk = new LinkedList<HopperCampaign>();
            }
        }

        // Add the last element if still present
        if(chunk.size() > 0) {
            rotatable.add(chunk);
        }

        // Ok, let's expand
        List<HopperCampaign> cumulated = new ArrayList<HopperCampaign>();
        for(int n=0; n<rotatable.size(); n++) {
            List<HopperCampaign> rot = rotatable.get(n);
            // Collections.rotate moves the element at index i to (i + nRun) mod size, so the
            // growing run counter cycles through each group.
            Collections.rotate(rot, nRun);
            cumulated.addAll(rot);
        }

        return cumulated;
    }


    /**
     * Get the total number of live channels on the whole system.
     */
    private int getTotalLiveChannels(List<HopperCampaign> camps) {
        // A call counts as live in any state other than IN_HOPPER or UNKNOWN, whatever campaign it
        // belongs to.
        int live = 0;
        for (HopperCampaign hp: camps) {
            List<HopperCall> calls = hp.getCalls();
            for( HopperCall c: calls) {
                switch(c.getState()) {
                    case IN_HOPPER:
                    case UNKNOWN:
                        break;
                    default:
                        live++;
                }
            }
        }
        return live;
    }


    /**
     * Get all the subendpoints in use.
     */
    private Set<String> getSubEPsInUse(List<HopperCampaign> lCampaingsSorted) {
        // Collects the non-empty sub-endpoints of calls in a live state, which reverse dialing
        // uses as the agents already busy.
        Set<String> used = new HashSet<String>();
        for (HopperCampaign hp: lCampaingsSorted) {
            List<HopperCall> calls = hp.getCalls();
            for( HopperCall c: calls) {
                if( HopperState.isLive(c.getState()) ) {
                    String s = c.getSubEp();
                    if(!s.isEmpty()) {
                        used.add(s);
                    }
                }
            }
        }
        return used;
    }


    /**
     * Does the actual search for free agents and ensures we will not pick an agent that is already in use
     */
    private String findAndReservePossibleAgentInEp(HopperEP ep, Set<String> usedChannels) {
        String toReturn = null;
        List<String> ll = ep.getIdleAgentChannels();
        // The shuffle spreads the choice at random over idle agents; the first one not yet used is
        // added to usedChannels so later calls in this run skip it.
        Collections.shuffle(ll);
        for(String s: ll) {
            if(!usedChannels.contains(s)) {
                usedChannels.add(s);
                toReturn = s;
                break;
            }
        }

        return toReturn;
    }

    private Set<String> loadUsedChannels(List<HopperCampaign> lCampaingsSorted) {
        // The busy-agent set is built only when some campaign has a reverse-dialing endpoint;
        // otherwise an empty set is returned.
        boolean wantReverse = false;
        for(HopperCampaign hp: lCampaingsSorted) {
            List<EndPoint> lEp = hp.getCampaign().getEp_list();
            for(EndPoint ep : lEp) {
                if(ep.isReverseDialing()) {
                    wantReverse = true;
                }
            }
        }

        return wantReverse ? getSubEPsInUse(lCampaingsSorted) : new HashSet<String>();
    }

    /**
     * Reserves a call on a given agent.
     */
    @Override
    public int reserveAgent(String agentId) {
        // Resets the shared run state, so the budget and busy agents are fresh, and advances nRun.
        // It returns 0 when the agent is busy, the budget is 0 or no RUNNING campaign can supply a
        // call; otherwise it returns the id of the first call reserved in sorted order.
        initInitialState();
        if(usedChannels.contains(agentId)) {
            return 0;
        }

        if(maxPlaceableCalls == 0) {
            return 0;
        }

        for(HopperCampaign hp : lCampaingsSorted) {
            if(hp.getRunMode() == RunModeHopperCampaign.RUNNING) {
                int callId = reserveCallForAgent(hp, agentId);
                if(callId > 0) return callId;
            }
        }

        return 0;
    }


    /**
     * Actually reserves the call.
     */
    private int reserveCallForAgent(HopperCampaign hp, String agentId) {
        // find the EP
        for( EndPoint e: hp.getCampaign().getEp_list() ) {
            HopperEP hep = findThisEP(e);
            // The endpoint needs free channels under the campaign's boost factor and must list the
            // agent as idle; trunks are then tried in order until one with channels yields a call
            // from the hopper.
            if( hep.getFreeChans(hp.getBoostFactor()) > 0 ) {
                List<String> lFrees = hep.getIdleAgentChannels();
                if(lFrees.contains(agentId)) {

                    // Find a place for this agent
                    for(Trunk t: hp.getCampaign().getTrunk_list()) {
                        HopperTrunk ht = findThisTrunk(t);
                        if(ht.hasChannelsAvailable()) {
                            // The agent becomes the sub-endpoint of the reserved call
                            List<HopperCall> lc = hp.pullPossibleCallsFromHopper(1);
                            if(lc.size() > 0) {
                                HopperCall call = lc.get(0);
                                call.setSubEp(agentId);
                                placeCall(call, hep, ht, true);
                                // A positive id tells reserveAgent the reservation succeeded;
                                // placeCall has already spent one licensed call.
                                return call.getHcId();
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
}
