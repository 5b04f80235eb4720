package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic functions for all entities needing to manage a list
 * of calls in the various stages of the process.
 * You should extend this class and add the calls to a central
 * call list and manage them there as well.
 * The HopperCall is created and stays here until the call
 * is terminated.
 *
 */
public abstract class HopperCallList extends AsteriskInternalEntity {

    /**
     * Lookups and removals below are linear scans, so the list is not indexed by id.
     */
    private List<HopperCall> calls = new LinkedList<HopperCall>();

    public List<HopperCall> getCalls() {
        return calls;
    }

    public void setCalls(List<HopperCall> calls) {
        this.calls = calls;
    }

    public void addCall(HopperCall hc) {
        calls.add(hc);
    }

    /**
     * Removes every entry with a matching id, not just the first. An id that is not present is a
     * no-op.
     */
    public void removeCallByHopperId(int hopperId) {
        Iterator<HopperCall> iterator = getCalls().iterator();
        
        while (iterator.hasNext()) {
            HopperCall call = iterator.next();

            if (call.getHcId() == hopperId) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes all calls in our call list which has reached termination
     * and returns them in a separate list so we can remove them subsequently
     * from other lists.
     * @return List of dead calls.
     */
    public List<HopperCall> removeTerminatedCalls() {
        
        // Dead calls are collected first and removed afterwards, because removing while iterating
        // with for-each would throw ConcurrentModificationException.
        List<HopperCall> deadCalls = new ArrayList<HopperCall>();

        for (HopperCall hc : calls) {
            if (! HopperState.isLive(hc.getState())) {
               deadCalls.add(hc);
            }
        }

        if (deadCalls.size() > 0) {
            // removeAll uses HopperCall equality, which is not overridden, so only these exact
            // instances are removed.
            calls.removeAll(deadCalls);
        }
        
        return deadCalls;
    }

    /**
     * Returns the number of calls on the list
     * @return # of calls
     */
    public int getCallsSize() {
        return calls.size();
    }

    /**
     * Counts how many calls are in the DIALLING stage
     * @param list List of calls
     * @return Number of calls in dialling stage
     */
    public static int getNDiallingCalls(List<HopperCall> list) {
        int ctr = 0;

        for (HopperCall hc : list) {
            if (HopperState.isDialling(hc.getState())) {
                ctr++;
            }
        }

        return ctr;
    }

    /**
     * Returns the number of calls in dialling stage in the current list.
     * @return Number of calls in dialling stage
     */
    public int getNDiallingCalls() {
        return getNDiallingCalls(calls);
    }
    
    /**
     * Counts how many calls are actually connected to agents
     * @param list List of calls to analyze
     * @return How many calls are connected
     */
    public static int getNAgentConnectedCalls(List<HopperCall> list) {
        int ctr = 0;

        // A connected call counts only once a bridged channel is recorded. Connected calls with an
        // empty bridged channel are excluded.
        for (HopperCall hc : list) {
            if (HopperState.isConnected(hc.getState())) {
                if (! hc.getBridgedChannel().isEmpty()) {
                    ctr++;
                }
            }
        }

        return ctr;
    }

    /**
     * Returns the number of calls which are bridged to an agent in the current list.
     * @return Number of calls bridged
     */
    public int getNAgentConnectedCalls() {
        return getNAgentConnectedCalls(calls);
    }

    /**
     * Counts how many calls are currently "alive" in the
     * linked calendar.
     * @param list List of calls to analyze
     * @return Number of live calls
     */
    public static int getNLiveCalls(List<HopperCall> list) {
        int ctr = 0;

        for (HopperCall hc : list) {
            if (HopperState.isLive(hc.getState())) {
                ctr++;
            }
        }

        return ctr;
    }

    /**
     * Returns the number of live calls in our current calendar
     * @return Number of live calls
     */
    public int getNLiveCalls() {
        return getNLiveCalls(calls);
    }

    /**
     * Counts how many calls are actually transferred to
     * an agent ready to speak with a customer
     * @param list List of calls to analyze
     * @return Number of transferred calls
     */
    public static int getNTransferredCalls(List<HopperCall> list) {

        int ctr = 0;

        for (HopperCall hc : list) {
            if (HopperState.isTransferred(hc.getState())) {
                ctr++;
            }
        }

        return ctr;
    }

    /**
     * Returns the number of calls which are ready to be
     * transferred. This value can be a bit short since the
     * state is updated only after the transfer. There is no
     * implementation of a call "being transferred".
     * @return Number of transferred calls
     */
    public int getNTransferredCalls() {
        return getNTransferredCalls(calls);
    }

    /**
     * Returns the number of "live" calls which are
     * not transferred to an agent. This basically means
     * calls which are being dialled or waiting for a transfer
     * @param list List of calls to analyze
     * @return Number of live calls not transferred
     */
    public static int getNLiveNonTransferredCalls(List<HopperCall> list) {
        // Computed from two separate scans, and goes through TU.sub rather than plain subtraction.
        return TU.sub(getNLiveCalls(list), getNTransferredCalls(list));
    }

    /**
     * Returns the number of "live" calls which are
     * not transferred to an agent. This basically means
     * calls which are being dialled or waiting for a transfer
     * in the current calendar
     * @return Number of calls not transferred to agent
     */
    public int getNLiveNonTransferredCalls() {
        return getNLiveNonTransferredCalls(calls);
    }

    /**
     * Scans the list of calls and return the number
     * of calls that were originated or scheduled
     * on a certain timestamp. Note that this should
     * involve a <i>future</i> timestamp in case of rescheduled
     * calls.
     * @param tst Unix timestamp to check calls against
     * @return Number of calls rescheduled or not caught by the previous reset
     */
    public int getNCallsOriginatedAfter(long tst) {
        // Counts calls scheduled at or after tst, plus every call in SCHEDULED or RD_SCHEDULED
        // state regardless of its schedule time.
        int nn = 0;

        for (HopperCall hc : calls) {
            HopperState state = hc.getState();
            boolean stateCheckOk = ((state != HopperState.SCHEDULED) && (state != HopperState.RD_SCHEDULED));
            // Strictly before tst: a call scheduled exactly at tst is counted.
            if (hc.getTst_schedule() < tst && stateCheckOk) {
                // Scheduled before the timestamp and not (re)scheduled: not counted
            }
            else {
                nn++;
            }
        }

        return nn;
    }

}
