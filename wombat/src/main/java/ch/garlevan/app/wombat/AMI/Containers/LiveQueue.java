/*
 * Keeps a live snapshot of one queue: each agent's state keyed by agent name, the set of calls
 * waiting, and a millisecond timestamp of the last change. Agent changes go through setAgentState,
 * removeAgent, pauseAgent and connectCall, and calls go through queueCall and unqueueCall. Each
 * change made through these methods stamps lastUpdated; reset does not. The counting methods scan
 * the agent map, and getFreeCapacity combines those counts with the number of waiting calls.
 * createSafeCopy hands out a copy whose maps are read-only snapshots.
 */
package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.AMI.Commands.QueryQueueStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Mantengo le informazioni relative alla coda.
 * Deve sapere per ogni agente il suo stato
 * Riconciliare lo stato dell'agente
 * Tener traccia della lista di chiamate in coda da assegnare
 *
 */
public class LiveQueue {

    public String name = "";
    /**
     * Maps agent name to current state; an agent missing from the map reads as ERR through
     * getAgentState.
     */
    private Map<String, AgentQState> agents = new HashMap<>();
    /**
     * Used as a set of waiting call ids: the value is always the placeholder "x" and only the keys
     * are read.
     */
    private Map<UnqId, String> callsWaiting = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last change, 0 until the first one.
     */
    public long lastUpdated = 0;

    /**
     * Track the last moment in time when changes to the queue were posted
     * so we can easily estimate how much time ago something had happened
     */
    private void syncLastUpdated() {
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Reimposto lo stato dell'agente. Se non c'è lo aggiungo, se c'è lo riconcilio
     * Questo va fatto al login o logout dell'agente unicamente. Eventi successivi
     * possono cambiare lo stato, ma non rimuovere completamente l'agente.
     *
     * @param agent
     * @param state
     */
    public void setAgentState(String agent, AgentQState state) {
        // Remove-then-put replaces an existing agent outright; lastUpdated is stamped once inside
        // removeAgent and again after the put.
        removeAgent(agent);
        agents.put(agent, state);
        syncLastUpdated();
    }

    /**
     * Ottieni lo stato dell'agente.
     *
     * @param agent
     * @return AgentQState
     */
    public AgentQState getAgentState(String agent) {
        // Unknown agents yield ERR rather than null, so callers such as pauseAgent can compare
        // states without a null check.
        if (agents.containsKey(agent)) return agents.get(agent);
        else return AgentQState.ERR;
    }

    public void removeAgent(String agent) {
        if (agents.containsKey(agent)) {
            agents.remove(agent);
        }
        // Stamped even when the agent was absent, so removing an unknown name still counts as a
        // change.
        syncLastUpdated();
    }

    public int getIdleAgents() {
        int n = 0;
        for (String agent : agents.keySet()) {
            AgentQState stato = agents.get(agent);
            // Only Idle is counted; Paused, Ringing, Talking and ERR all fall to the empty
            // default.
            switch (stato) {
                case Idle:
                    n++;
                    break;
                default:
            }
        }
        return n;
    }

    public int getAllAgents() {
        return agents.keySet().size();
    }

    /**
     * Toggles only between Idle and Paused: pausing a Ringing or Talking agent, unpausing an Idle
     * one, or either on an unknown agent (ERR) changes nothing and leaves lastUpdated alone.
     */
    public void pauseAgent(String agent, boolean doPause) {
        AgentQState oldState = getAgentState(agent);
        if (doPause && oldState == AgentQState.Idle)
            setAgentState(agent, AgentQState.Paused);
        else if (!doPause && oldState == AgentQState.Paused)
            setAgentState(agent, AgentQState.Idle);
    }

    @Override
    public String toString() {
        // For a queue "sales" with 2 idle, 1 ringing, 0 talking and 1 paused agent plus 3 waiting
        // calls, this prints Q:sales-4=2i/1r/0t/1p+3wr; agents in ERR count in the total but in no
        // bucket.
        return "Q:" + name
                + "-" + agents.size()
                + "=" + getAgentsInState(AgentQState.Idle) + "i"
                + "/" + getAgentsInState(AgentQState.Ringing) + "r"
                + "/" + getAgentsInState(AgentQState.Talking) + "t"
                + "/" + getAgentsInState(AgentQState.Paused) + "p"
                + "+" + callsWaiting.size() + "wr";
    }

    public String toDebugString() {
        StringBuilder bAgenti = new StringBuilder();
        StringBuilder bCalls = new StringBuilder();

        for (String agent : agents.keySet()) {
            bAgenti.append(agent).append(":")
                    .append(agents.get(agent)).append(" ");
        }

        for (UnqId idUnq : callsWaiting.keySet()) {
            bCalls.append(idUnq).append(" ");
        }

        return toString() + " A:" + bAgenti.toString() + " C:" + bCalls.toString();
    }

    /**
     * Maps a numeric agent status from QueryQueueStatus to a state; an idle agent paused in at
     * least one queue (nPausedQueues > 0) becomes Paused, and any code not listed stays ERR.
     */
    public static AgentQState getState(int n, int nPausedQueues) {
        AgentQState s = AgentQState.ERR;
        switch (n) {
            case QueryQueueStatus.ASTSTATUS_AGENT_IDLE:
                s = (nPausedQueues > 0) ? AgentQState.Paused : AgentQState.Idle;
                break;
            case QueryQueueStatus.ASTSTATUS_AGENT_RINGING:
            case QueryQueueStatus.ASTSTATUS_AGENT_RINGINUSE:
                s = AgentQState.Ringing;
                break;
            case QueryQueueStatus.ASTSTATUS_AGENT_INUSE:
                s = AgentQState.Talking;
                break;

            // On call and on hold are both reported as Talking, like in use.
            case QueryQueueStatus.ASTSTATUS_AGENT_ONCALL:
                s = AgentQState.Talking;
                break;
            case QueryQueueStatus.ASTSTATUS_AGENT_ONHOLD:
                s = AgentQState.Talking;
                break;
        }
        return s;
    }

    /**
     * Replaces both maps with fresh empty ones, which also makes a copy from createSafeCopy
     * writable again; lastUpdated is left as it was.
     */
    public void reset() {
        agents = new HashMap<>();
        callsWaiting = new HashMap<>();
    }

    public void queueCall(UnqId idUnq) {
        // Queueing an id that is already waiting leaves the count unchanged, since the id is a map
        // key.
        callsWaiting.put(idUnq, "x");
        syncLastUpdated();
    }

    public void unqueueCall(UnqId idUnq) {
        callsWaiting.remove(idUnq);
        syncLastUpdated();
    }

    /**
     * Marks the agent Talking, adding it if unknown, and then drops the call from the waiting set.
     */
    public void connectCall(UnqId idUnq, String agente) {
        setAgentState(agente, AgentQState.Talking);
        unqueueCall(idUnq);
    }

    /**
     * Counts agents in any state other than ERR; for example, 5 agents with 1 in ERR gives 4.
     */
    public int getNConnectedAgents() {
        // Tutti gli stati meno quelli in errore
        return agents.size() - getAgentsInState(AgentQState.ERR);
    }

    // Agenti idle, in squillo e in conversazione
    public int getAgentsIdleAndTalking() {
        return getAgentsIdleAndRinging() + getAgentsInState(AgentQState.Talking);
    }

    public int getAgentsIdleAndRinging() {
        return getAgentsInState(AgentQState.Idle) + getAgentsInState(AgentQState.Ringing);
    }

    private int getAgentsInState(AgentQState s) {
        int n = 0;
        for (AgentQState st : agents.values()) {
            if (st == s) n++;
        }
        return n;
    }

    public int getNWaitingCalls() {
        return callsWaiting.size();
    }

    public int getFreeCapacity() {
        // Idle plus ringing agents minus waiting calls, floored at zero: 3 idle and 1 ringing with
        // 5 waiting gives -1, which is returned as 0.
        int n = getAgentsIdleAndRinging() - getNWaitingCalls();
        if (n < 0) n = 0;
        return n;
    }

    /**
     * Copies the name and timestamp and takes snapshot maps from getAgents and getCallsWaiting, so
     * later changes to this queue do not show in the copy. The copy's maps are unmodifiable, so
     * any of its methods that writes a map throws UnsupportedOperationException until reset is
     * called on it.
     */
    public LiveQueue createSafeCopy() {
        LiveQueue x = new LiveQueue();
        x.name = this.name;
        x.agents = this.getAgents();
        x.callsWaiting = this.getCallsWaiting();
        x.lastUpdated = this.lastUpdated;

        return x;
    }

    public Map<String, AgentQState> getAgents() {
        // Copies into a new map before wrapping it, so the returned view neither follows nor
        // allows changes to this queue.
        Map m = new HashMap();
        m.putAll(agents);
        return Collections.unmodifiableMap(m);
    }

    public Map<UnqId, String> getCallsWaiting() {
        Map m = new HashMap();
        m.putAll(callsWaiting);
        return Collections.unmodifiableMap(m);
    }
}
