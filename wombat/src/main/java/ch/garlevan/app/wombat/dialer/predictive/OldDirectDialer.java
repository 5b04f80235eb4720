package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCallList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the most simple model: whatever is available, we call
 * according to the requested over-dialing rate.
 * The model does NOT have any stats-based brains or any smartness.
 * If you need something *really simple* and without any complex logic, choose this module.
 */
public class OldDirectDialer extends PredictiveBrainImpl {

    Logger logger = LoggerFactory.getLogger(OldDirectDialer.class);


    @Override
    public int predict(
            long now,
            List<HopperCall> lcalls,
            AbstractQueueState qstat,
            double requestedOverdialingRate,
            int allowableWaitingCallsBreak
    ) {

        // These three counts come from the hopper lists; nDialling and nConnectedAgs are not used
        // below.
        int nLiveCalls             = HopperCallList.getNLiveNonTransferredCalls(lcalls);
        int nDialling              = HopperCallList.getNDiallingCalls(lcalls);
        int nConnectedAgs          = HopperCallList.getNAgentConnectedCalls(lcalls);

        int nReadyAgentsAndRinging = qstat.agReady + qstat.agRinging;
        int nReadyAgents           = nReadyAgentsAndRinging + qstat.agTalking;

        int nWaitingCalls          = qstat.waitingCalls;
        // This works out to qstat.agTalking.
        int nTalkingAgs            = nReadyAgents - nReadyAgentsAndRinging;



        // Free agents minus waiting calls, scaled by the rate and truncated, e.g. (5 - 1) * 1.5 =
        // 6.
        int toCall = (int)(Math.max(nReadyAgentsAndRinging-nWaitingCalls,0) * requestedOverdialingRate);
        // The result is capped at toCall; with 6 to call, 2 talking, 1 waiting and 4 live calls,
        // this gives min(5, 6) = 5.
        int wombatWouldCall = Math.min(toCall+nTalkingAgs+nWaitingCalls-nLiveCalls, toCall);


        boolean brakeCheck = brakeIfTooManyWaitingCalls(qstat, allowableWaitingCallsBreak);
        // Ok, is a brake check on ?
        if (brakeCheck || wombatWouldCall<=0) {
            return 0;
        } else {
            return wombatWouldCall;
        }
    }

    private boolean brakeIfTooManyWaitingCalls(AbstractQueueState qstat, int allowableWaitingCallBeforeBraking) {

        int nReadyAgentsAndRinging = qstat.agReady + qstat.agRinging;
        // Waiting calls beyond the ready and ringing agents; the brake fires only when this is
        // strictly greater than the threshold.
        return qstat.waitingCalls - nReadyAgentsAndRinging > allowableWaitingCallBeforeBraking;

    }



    @Override
    public String getModelName() {
        return "OldDirectDialer";
    }

    @Override
    public String getShortName() {
        return "Off";
    }
}
