package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.components.CampaignStatusShortInfo;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * La copia di una campagna, con l'insieme da chiamare e le modalita' correnti.
 *
 */
public class HopperCampaign {
    public static final String FORMAT_DATE = "yy.MM.dd HH:mm:ss";

    private int hopId = 0;
    private String hopName = "";
    private RunModeHopperCampaign runMode = RunModeHopperCampaign.ERROR;
    private Campaign campaign = null;
    private List<HopperCall> calls = new LinkedList<>();
    private List<CampaignRetry> retry_list = new LinkedList<>();
    private int noOfCallListActive = 0;
    private int idOfLastCallRecord = 0;
    private int estimatedRemainingCalls = 0;
    private int estimatedRetrySize = 0;  // calls waiting in the retry list and in the hopper
    private int totalAttemptedCalls = 0;
    private int totalCallsCompleted = 0;
    private Date createdOn = new Date();
    private Date completedOn = null;
    private Date lastCallOn = null;

    private boolean sendEmailNow = false;
    private double boostFactor = 1d;
    private PredictiveModel predictiveModel = PredictiveModel.OFF;

    // List of active lists for this hopper
    private List<HopperList> lists = new LinkedList<>();

    /**
     * Estrai le chiamate nella hopper fino alla dimensione richiesta.
     *
     * @return una lista di chiamate IN_HOPPER, se esistenti
     */
    public List<HopperCall> pullPossibleCallsFromHopper(int batchSize) {
        if (batchSize == 0) {
            return Collections.EMPTY_LIST;
        }
        List<HopperCall> currentCalls = getCalls();
        // The cap counts all calls, whatever their state, but only IN_HOPPER calls are returned.
        // With batchSize 5 and 3 calls, 2 of them IN_HOPPER, the cap is 3 and 2 calls are
        // returned. Calls are returned, not removed from the hopper.
        int noOfCallsToReturn = Math.min(batchSize, currentCalls.size());

        List<HopperCall> result = new ArrayList<>(noOfCallsToReturn + 1);
        for (int i = 0; i < currentCalls.size(); i++) {
            HopperCall call = currentCalls.get(i);
            if (call.getState() == HopperState.IN_HOPPER) {
                result.add(call);
                if (result.size() >= noOfCallsToReturn) {
                    return result; // NOTE: early return!
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getHopName()).append(" ").append(getRunMode().toString()).append("");

        if (getCampaign() != null) {
            // Prefixes the campaign name, giving "Name/hopName MODE"; with no campaign it is just
            // "hopName MODE".
            sb.insert(0, "/").insert(0, getCampaign().getName());
        }
        return sb.toString();
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public List<HopperCall> getCalls() {
        return calls;
    }

    public void setCalls(List<HopperCall> calls) {
        this.calls = calls;
    }

    public List<CampaignRetry> getRetry_list() {
        return retry_list;
    }

    public void setRetry_list(List<CampaignRetry> retry_list) {
        this.retry_list = retry_list;
    }

    public int getHopId() {
        return hopId;
    }

    public void setHopId(int hopId) {
        this.hopId = hopId;
    }

    /**
     * Opinioated builder.
     */
    public static HopperCampaign build(Campaign c) {
        Date now = new Date();
        // The run name defaults to the creation time in FORMAT_DATE.
        String defaultName = U.gtData(FORMAT_DATE, now);
        HopperCampaign hc = new HopperCampaign();
        // The campaign must be set before initLists(), which reads its call lists.
        hc.setCampaign(c);
        hc.setHopName(defaultName);
        hc.setCreatedOn(now);
        // Pick the lists we want to use here
        hc.initLists();
        return hc;
    }

    /**
     * If this method is true, we have to query the call lists and pull in more numbers to be called.
     *
     * @return true if we need more calls on the hopper
     */
    public boolean needsMoreHopperCalls() {
        // Counts calls in every state, not only IN_HOPPER ones. The campaign must not be null
        // here.
        if (getCalls().size() < campaign.getBatchSize()) {
            return true;
        }
        return false;
    }

    /**
     * Add a single call to the hopper
     *
     * @param l
     */
    public void addCallToHopper(HopperCall l) {
        calls.add(l);
    }

    public void removeCallFromHopper(HopperCall hc) {
        if (calls.contains(hc)) {
            calls.remove(hc);
        }
    }

    public void addCallToRetry_debug(HopperCall l, int disp, String msg) {
        CampaignRetry cr = CampaignRetry.build(l, RescheduleMatch.matches(disp, 1), msg);
        addCallToRetry(cr);
    }

    public void addCallToRetry(CampaignRetry cr) {
        retry_list.add(cr);
    }

    public String getHopName() {
        return hopName;
    }

    public void setHopName(String hopName) {
        this.hopName = hopName;
    }

    public RunModeHopperCampaign getRunMode() {
        return runMode;
    }

    /**
     * Set a new mode to this campaign/hopper
     *
     * @param tRunMode the new run mode
     */
    public void setRunMode(RunModeHopperCampaign tRunMode) {
        // Record the last state we had
        RunModeHopperCampaign olsState = this.runMode;

        // Set the actual state
        this.runMode = tRunMode;

        if (tRunMode == RunModeHopperCampaign.RUNNING) {
            // Runs on every switch to RUNNING, even RUNNING to RUNNING, so every list is read
            // again from its high-water mark.
            forceRescanOfAllLists(); // make sure we have the numbers
        }

        // recompute if we have to send an email now here, according to
        // switch settings
        if (olsState != tRunMode) {
            Campaign c = getCampaign();
            if (c != null) {
                if (c.getEmailEvents().sendEmail(tRunMode)) {
                    sendEmailNow = true;
                }
            }
        }
    }

    /**
     * It's time to send the email?
     *
     * @return true, and clear the flag.
     */
    public boolean emailSendingRequired() {
        // Read-and-clear: a second call returns false until setRunMode raises the flag again.
        boolean value = sendEmailNow;
        sendEmailNow = false;
        return value;
    }

    /**
     * This method must be called when a call is completed. It will update the counters shown in the
     * details.
     *
     * @param answered whether the call was answered or not
     */
    public void markCallCompleted(boolean answered) {
        setTotalAttemptedCalls(getTotalAttemptedCalls() + 1);

        // Clamped so the estimate never goes below zero, even with more completions than estimated
        // calls.
        int remainingCalls = getEstimatedRemainingCalls() - 1;
        if (remainingCalls < 0) {
            remainingCalls = 0;
        }
        setEstimatedRemainingCalls(remainingCalls);

        if (answered) {
            setTotalCallsCompleted(getTotalCallsCompleted() + 1);
        }

        // Recompute the estimated retry size
        int countWaiting = 0;
        for (HopperCall hc : calls) {
            if (hc.getState() == HopperState.IN_HOPPER) {
                countWaiting++;
            }
        }
        // Retry entries plus calls still IN_HOPPER, e.g. 3 retries and 2 waiting calls give 5.
        // This is recomputed only here, so getStatusResponse reports the value from the last
        // completed call.
        setEstimatedRetrySize(getRetry_list().size() + countWaiting);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HopperCampaign other = (HopperCampaign) obj;
        // Equality and hash use only hopName, runMode and campaign. Changing the run mode or the
        // name changes the hash, so do not change them while this object is a key in a hash-based
        // collection.
        if ((this.hopName == null) ? (other.hopName != null) : !this.hopName.equals(other.hopName)) {
            return false;
        }
        if (this.runMode != other.runMode) {
            return false;
        }
        if (this.campaign != other.campaign && (this.campaign == null || !this.campaign.equals(other.campaign))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.hopName != null ? this.hopName.hashCode() : 0);
        hash = 97 * hash + (this.runMode != null ? this.runMode.hashCode() : 0);
        hash = 97 * hash + (this.campaign != null ? this.campaign.hashCode() : 0);
        return hash;
    }

    public int getNoOfCallListActive() {
        return noOfCallListActive;
    }

    public void setNoOfCallListActive(int noOfCallListActive) {
        this.noOfCallListActive = noOfCallListActive;
    }

    public int getIdOfLastCallRecord() {
        return idOfLastCallRecord;
    }

    public void setIdOfLastCallRecord(int idOfLastCallRecord) {
        this.idOfLastCallRecord = idOfLastCallRecord;
    }

    /**
     * Top up the hopper pulling calls from the current list of callList
     *
     * @param s         The DB session
     * @param batchSize number of calls to pick up
     * @return a list of HopperCalls.
     *
     */
    public List<HopperCall> feedHopper(Session s, int batchSize) {
        // Only lists not marked as finished are used; the first one with available data wins.
        for (HopperList hl : getLists()) {
            // Disabled or finished lists are skipped. A list whose read comes back empty is marked
            // finished inside loadCallsFromList, so the loop moves on to the next list. The built
            // calls are only returned; they are not added to this hopper here.
            if (hl.isEnabled() && !hl.isFinished()) {
                List<CallRecord> newCalls = loadCallsFromList(s, hl, batchSize);
                if (!newCalls.isEmpty()) {
                    List<HopperCall> result = new ArrayList<>(newCalls.size());
                    for (CallRecord cr : newCalls) {
                        result.add(HopperCall.build(cr, this));
                    }
                    return result;
                }
            }
        }

        // Returned when every usable list is exhausted or disabled, or when there are no lists.
        return Collections.EMPTY_LIST;
    }

    /**
     * Execute the query and load the calls from the correct call list
     *
     * @param batchSize the maximum number of records to load
     * @return a list of persistent objects, which have {@code l} as list_id
     */
    private List<CallRecord> loadCallsFromList(Session s, HopperList l, int batchSize) throws HibernateException {
        CallList callList = l.getList();
        // Reads the next page after the list's high-water mark, in ascending numberId order, at
        // most batchSize rows. The ascending order is what lets the loop below leave the mark on
        // the highest id read: with mark 100, batch 3 and ids 101, 105, 107 available, the mark
        // ends at 107 and the next read starts after 107.
        int lastId = l.getHighWaterMark();

        Criteria callPicker = s.createCriteria(CallRecord.class);
        callPicker.add(Restrictions.and(
                Restrictions.eq("listId", callList),
                Restrictions.gt("numberId", lastId))
        );

        // Order
        callPicker.addOrder(Order.asc("numberId"));

        // max calls!
        callPicker.setFirstResult(0);
        callPicker.setMaxResults(batchSize);

        // Run
        List records = callPicker.list();
        // An empty read marks the list finished; only setRunMode(RUNNING) clears the flag again,
        // so records added later are picked up only after that.
        if (records.isEmpty()) {
            l.setFinished(true);
        } else {
            for (CallRecord clr : (List<CallRecord>) records) {
                l.setHighWaterMark(clr.getNumberId());
            }
        }
        return records;
    }

    public int getEstimatedRemainingCalls() {
        return estimatedRemainingCalls;
    }

    public void setEstimatedRemainingCalls(int estimatedRemainingCalls) {
        this.estimatedRemainingCalls = estimatedRemainingCalls;
    }

    public int getEstimatedRetrySize() {
        return estimatedRetrySize;
    }

    public void setEstimatedRetrySize(int estimatedRetrySize) {
        this.estimatedRetrySize = estimatedRetrySize;
    }

    public int getTotalAttemptedCalls() {
        return totalAttemptedCalls;
    }

    public void setTotalAttemptedCalls(int totalAttemptedCalls) {
        this.totalAttemptedCalls = totalAttemptedCalls;
    }

    public int getTotalCallsCompleted() {
        return totalCallsCompleted;
    }

    public void setTotalCallsCompleted(int totalCallsCompleted) {
        this.totalCallsCompleted = totalCallsCompleted;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Date completedOn) {
        this.completedOn = completedOn;
    }

    public Date getLastCallOn() {
        return lastCallOn;
    }

    public void setLastCallOn(Date lastCallOn) {
        this.lastCallOn = lastCallOn;
    }

    /**
     * Return a small response object for the CampaignStatusShort
     *
     * @return a new instance, initialized with status
     */
    public CampaignStatusShortInfo getStatusResponse() {
        CampaignStatusShortInfo r = new CampaignStatusShortInfo();
        // The campaign must not be null here.
        r.campaignName = getCampaign().getName();
        r.runName = getHopName();
        r.runMode = getRunMode();
        r.callsAttempted = getTotalAttemptedCalls();
        r.callsWaiting = getEstimatedRetrySize();
        return r;
    }

    /**
     * Empty the internal lists and mark this hopper as removed
     */
    public void removeHopperCampaign() {
        calls.clear();
        retry_list.clear();
        completedOn = new Date();
        // Set directly, not through setRunMode, so no rescan happens and no email flag is raised
        // for REMOVE.
        runMode = RunModeHopperCampaign.REMOVE;
    }

    public List<HopperList> getLists() {
        return lists;
    }

    public void setLists(List<HopperList> lists) {
        this.lists = lists;
    }

    /**
     * Fill the lists with the pointers to be used by the hopper, given the configuration of this hopper.
     */
    public void initLists() {
        List<HopperList> result = new ArrayList<>();
        // Keeps only CALL_LIST entries and replaces the current lists, dropping their high-water
        // marks and finished flags.
        for (CampaignsCallList cl : getCampaign().getCl_list()) {
            if (cl.getClType() == CallListType.CALL_LIST) {
                result.add(HopperList.build(cl.getCl()));
            }
        }
        setLists(result);
    }

    /**
     * Mark as BLACKLISTED any call which matches numbers (active) in the blacklist(s) for this campaign
     *
     * @param s Hibernate session
     */
    public void washAgainstBlacklists(Session s, List<HopperCall> calls) {
        Date now = new Date();
        // One time snapshot, so every blacklist record is checked against the same instant.
        Long nowLong = now.getTime();

        // Get the names
        List<CallList> blacklists = getBlackLists();

        // washcyle
        if (blacklists.isEmpty() || calls.isEmpty()) {
            return;
        }

        // Get the numbers
        List<String> numbers = new ArrayList<>(calls.size());
        for (HopperCall hc : calls) {
            numbers.add(hc.getCr().getNumber());
        }

        // Get all current call records from the DB
        List<CallRecord> clrs = loadCallRecordsFromBlacklists(s, blacklists, numbers);
        if (clrs.isEmpty()) {
            return;
        }

        // Place them in a map. We will use them in a context of current time - we need to compare dates
        // Get the list of numbers which are actively blacklisted
        Map<String, String> blacklistedNumbers = getActivelyBlacklistedEntries(nowLong, clrs);

        // Wash the calls
        for (HopperCall hc : calls) {
            // Numbers are compared as exact strings. Matching calls are only marked RS_BLACKLIST
            // and stay in the list.
            if (blacklistedNumbers.containsKey(hc.getCr().getNumber())) {
                hc.setState(HopperState.RS_BLACKLIST);
            }
        }
    }

    public static List<CallRecord> loadCallRecordsFromBlacklists(Session s, List<CallList> blackLists, List<String> numbers) {
        Criteria crit = s.createCriteria(CallRecord.class);
        Criterion justTheseLists = Restrictions.in("listId", blackLists);
        crit.add(Restrictions.and(
                Restrictions.in("number", numbers),
                justTheseLists)
        );
        List<CallRecord> clrs = crit.list();
        if (clrs.isEmpty()) {
            return Collections.emptyList();
        }
        // flush the session
        s.flush();
        return clrs;
    }

    /**
     * Create and return the list of actively blacklisted numbers.
     *
     * @return a map keyed by the blacklisted number.
     */
    protected Map<String, String> getActivelyBlacklistedEntries(Long nowLong, List<CallRecord> clrs) {
        Map<String, String> blacklistedNumbers = new HashMap<>();
        for (CallRecord clr : clrs) {
            if (clr.isCurrentlyBlacklisted(nowLong)) {
                // The map is used as a set, and its values carry no meaning. A number found in
                // several blacklists is stored once.
                blacklistedNumbers.put(clr.getNumber(), "x");
            }
        }
        return blacklistedNumbers;
    }

    /**
     * Get only blacklisted lists. We can discard all the other types - especially CALL LISTS
     */
    private List<CallList> getBlackLists() {
        List<CallList> result = new ArrayList<>();
        for (CampaignsCallList cl : getCampaign().getCl_list()) {
            if (cl.getClType() == CallListType.BLACK_LIST) {
                result.add(cl.getCl());
            }
        }
        return result;
    }

    private void forceRescanOfAllLists() {
        for (HopperList hl : getLists()) {
            hl.setFinished(false);
        }
    }

    /**
     * Check if the list passed is missing from our current CallList, and in that case add it.
     */
    public void addCallListIfNotPresent(CallList l) {
        int probe = l.getListId();
        boolean missing = true;
        for (HopperList hl : lists) {
            // Lists are matched by listId. A list that is added starts from a fresh HopperList.
            if (hl.getList().getListId() == probe) {
                missing = false;
            }
        }
        if (missing) {
            lists.add(HopperList.build(l));
        }
    }

    /**
     * Checks whether the call lists associated to this hopper have exhausted all the numbers or not
     *
     * @return true if no more numbers are to be expected
     */
    public boolean allListsFinished() {
        // With no lists this is true. A disabled list is never read by feedHopper, so it is never
        // marked finished and keeps this false.
        for (HopperList hl : getLists()) {
            if (!hl.isFinished()) {
                return false;
            }
        }
        return true;
    }

    public double getBoostFactor() {
        return boostFactor;
    }

    public void setBoostFactor(double boostFactor) {
        this.boostFactor = boostFactor;
    }

    public PredictiveModel getPredictiveModel() {
        return predictiveModel;
    }

    public void setPredictiveModel(PredictiveModel predictiveModel) {
        this.predictiveModel = predictiveModel;
    }

    // ---------- Predictiveness
    public int estimatePlaceableCalls() {
        // This is the same IN_HOPPER count that markCallCompleted uses.
        return (int)getCalls().stream().filter( c -> c.getState() == HopperState.IN_HOPPER).count();
    }

}
