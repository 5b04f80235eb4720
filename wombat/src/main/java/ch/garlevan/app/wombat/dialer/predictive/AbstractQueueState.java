package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;

import java.util.Map;
import java.util.Set;

/**
 * The AbstractQueueState describes briefly how the queue 
 * is on a certain point in time. This is the input to the 
 * predictive brain
 */
public class AbstractQueueState {

    public int agReady = 0;
    public int agRinging = 0;
    public int agTalking = 0;
    public int agOther = 0;
    public int waitingCalls = 0;

    /**
     * Ready, ringing and talking agents count as active; agents in any other state are kept apart
     * in agOther.
     */
    public int totalActiveAgents() {
        return agReady + agRinging + agTalking;
    }


    /**
     * Takes one snapshot of the queue: each agent is counted in exactly one bucket, so the four
     * counters add up to the number of agents in the map.
     */
    public static AbstractQueueState build(LiveQueue lq) {
        int agReady = 0;
        int agRinging = 0;
        int agTalking = 0;
        int agOther = 0;

        Map<String, AgentQState> agMap = lq.getAgents();
        Set<String> kss = agMap.keySet();
        for (String key : kss) {
            AgentQState ags =  agMap.get(key);
            switch (ags) {
                case Idle: {
                    agReady++;
                    break;
                }
                case Ringing: {
                    agRinging++;
                    break;
                }
                case Talking: {
                    agTalking++;
                    break;
                }
                // Any state that is not Idle, Ringing or Talking falls in here.
                default:
                    agOther++;
            }
        }

        // and finally...we ask the Abstract State class
        // to build the struct.
        AbstractQueueState af = new AbstractQueueState();
        af.agReady = agReady;
        af.agRinging = agRinging;
        af.agTalking = agTalking;
        af.agOther = agOther;
        // Waiting calls are read from the queue itself, not worked out from agent states.
        af.waitingCalls = lq.getNWaitingCalls();
        return af;
    }
}
