/*
 * Periodic job that frees calls stuck in two waiting states. A call in RD_RESERVED not seen for
 * over 10 minutes goes back to IN_HOPPER with its endpoint, sub-endpoint and trunk cleared. A call
 * in RD_AGENTREQ not seen for over 1 minute becomes RS_NOAGENT. Both counters grow over the
 * object's lifetime and are reported by dump.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import java.util.List;

import org.hibernate.Session;

public class UnreserveCalls extends RunAfterSomeTime implements DebugDump {


    public int unreservedCalls = 0;
    public int agentreqTimeoutCalls = 0;

    /**
     * 600,000 ms for reserved calls and 60,000 ms for calls waiting on an agent.
     */
    public final static long UNRESERVE_AFTER_MS   = 1000*60*10;
    public final static long AGENTREQ_TIMEOUT_MS    = 1000*60*1;


    @Override
    public void run(Session s) {

        logger.trace("RunAfterSomeTime: UnreserveCalls");

        long toTimeOutReserved  = System.currentTimeMillis() - UNRESERVE_AFTER_MS;
        long toTimeOutAgentReq = System.currentTimeMillis() - AGENTREQ_TIMEOUT_MS;

        List<HopperCall> allCalls = stateTracker.getAllLiveCalls();

        for (HopperCall hc : allCalls) {
            // Example: a RD_RESERVED call last seen 11 minutes ago is older than the cutoff and is
            // recycled, while one seen 9 minutes ago is kept.
            if (hc.getState() == HopperState.RD_RESERVED && hc.getTstLastSeen()<toTimeOutReserved) {
                recycleReserved(hc);
            }
            if (hc.getState() == HopperState.RD_AGENTREQ && hc.getTstLastSeen()<toTimeOutAgentReq) {
                timeoutAgentreq(hc);
            }
        }
    }


    private void timeoutAgentreq(HopperCall hc) {
        logger.trace("Timeout AGENTREQ {}", hc);
        hc.setState(HopperState.RS_NOAGENT);
        hc.updateLastSeen();
        agentreqTimeoutCalls++;
        logger.trace("Calls timed-out in AGENTREQ: {}", agentreqTimeoutCalls);
    }

    private void recycleReserved(HopperCall hc) {
        logger.trace("Unreserving {}",hc);
        recycle(hc);
        unreservedCalls++;
        logger.trace("Unreserved calls so far: {}", unreservedCalls);
    }


    private void recycle(HopperCall hc) {

        // The assignment is cleared so the call can be dispatched again; updateLastSeen then
        // restarts its timer.
        hc.setState(HopperState.IN_HOPPER);
        hc.setSubEp("");
        hc.setEp(null);
        hc.setTrunk(null);
        hc.updateLastSeen();

    }

    @Override
    public List<DebugItem> dump() {
        // Reports the lifetime totals of both counters.
        return DebugDumper.dumpSingleItem(this.getClass().getName(), "Unreserved calls: " + unreservedCalls + " AGENTREQ timeout: " + agentreqTimeoutCalls);
    }
}
