/*
 * Simulates a PBX manager process so the rest of the system can run without a real switch. Its run
 * loop wakes about every 50 ms, reads up to five inbound messages, reports connect and disconnect
 * to the parent, answers pings, treats each dial request as a fake call and answers every
 * call-status query with LOST. A dial schedules a timeline of status updates as DeferredActions in
 * a sorted set, and each pass sends the ones that have fallen due. Metrics registered under the
 * process id at start are removed when the loop ends. The test hooks all report OK.
 */
package ch.garlevan.app.wombat.AMI.fake;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.AMI.PbxHead;
import ch.garlevan.app.wombat.AMI.PbxTestInterface;
import ch.garlevan.app.wombat.messages.AsteriskAMIRequest;
import ch.garlevan.app.wombat.messages.MsgAmiStatus;
import ch.garlevan.app.wombat.messages.MsgAstMgrStatus;
import ch.garlevan.app.wombat.messages.MsgConnectToAsterisk;
import ch.garlevan.app.wombat.messages.MsgCurrentCallStatus;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgDisconnect;
import ch.garlevan.app.wombat.messages.MsgOriginate;
import ch.garlevan.app.wombat.messages.MsgPing;
import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;
import ch.garlevan.app.wombat.messages.MsgQueryQueueStatus;
import ch.garlevan.app.wombat.messages.MsgReverseDialExtension;
import ch.garlevan.app.wombat.messages.MsgStartChannelDiscovery;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.messages.MsgWriteQLog;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.PbxTestResult;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeAstManager extends PbxHead implements PbxTestInterface {

    public static final String HOST_PREFIX = "**";
    private Logger logger = null;
    MessagingConsole myConsole = null;
    long t0 = 0;
    /**
     * Counts receive attempts in the current pass, including the last attempt that returned
     * nothing.
     */
    int nMessaggiRicev = 0;

    /**
     * Must be set before the first dial request, because originate reads all its timings from it.
     */
    public FakeAstManagerConfig cfg = null;

    /**
     * Pending call updates, earliest due first, with creation order breaking ties.
     */
    SortedSet<DeferredAction> lActions = new TreeSet<>();

    final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();
    Meter m_msg_originate;
    Meter m_msg_chcheck;
    Meter m_msg_in;

    Timer timer;
    Histogram queue_size;


    private void registerGauges() {
        // Every metric name starts with this process id so that unregisterGauges can find them by
        // prefix; registering a gauge under a name already in the registry throws
        // IllegalArgumentException.
        String myId = this.getOwnPid().toString();

        registry.register(myId + ".actionsSize", new Gauge<Integer>() {

            @Override
            public Integer getValue() {
                // Reports the number of pending deferred actions each time the registry is read.
                return lActions.size();
            }
        });

        m_msg_originate = registry.meter(myId + ".msg.originate");
        m_msg_chcheck = registry.meter(myId + ".msg.check");
        m_msg_in = registry.meter(myId + ".msg.all");
        timer = registry.timer(myId + ".looptime");

        queue_size = registry.histogram(myId + ".queue-size");
    }

    private void unregisterGauges() {
        String myId = this.getOwnPid().toString();
        Set<String> metrics = registry.getMetrics().keySet();
        for (String m : metrics)
            if (m.startsWith(myId)) {
                logger.error("Unregistering: " + m);
                registry.remove(m);
            }
    }

    @Override
    public void run() {
        PID me = getOwnPid();
        registerGauges();
        logger = LoggerFactory.getLogger("FakeAMI." + me);
        logger.info(" Im here as " + getProcessDescription() + " (son of " + getParentDescription() + ")");
        myConsole = getConsole();
        t0 = System.currentTimeMillis();

        try {

            while (true) {

                // Throttles the loop: each pass waits 50 ms before reading messages.
                SbTools.sleep(50);
                long t_loop0 = System.currentTimeMillis();
                Timer.Context ctx = timer.time();


                // Read messages
                nMessaggiRicev = 0;
                Msg iMsg;
                // At most five receives per pass, stopping at the first empty one, so a burst of
                // messages spreads over several passes and cannot hold up the scheduled updates.
                do {
                    iMsg = myConsole.receive(me, 10);
                    nMessaggiRicev++;

                    if (iMsg instanceof MsgPleaseStop) {
                        logger.warn("Stopping");
                        // Returning still runs the finally block, so metrics are also unregistered
                        // on a requested stop.
                        return;
                    }

                    if (iMsg != null) {
                        processMessagesFromMaster(iMsg);
                    }

                } while (iMsg != null && nMessaggiRicev < 5);

                // Now let's take the action timeline and update !

                updateMasterWithQueueInfo();
                // Sends every update that has come due by now.
                avanzaChiamate();
                ctx.stop();
                // Samples the backlog of pending actions once per pass.
                queue_size.update(lActions.size());

                long t_loop = System.currentTimeMillis() - t_loop0;
                // A pass taking more than 100 ms is logged together with the backlog size.
                if (t_loop > 100) {
                    logger.error("Loop took:" + t_loop + "ms - Events:" + lActions.size());
                }
            } // Outer loop

        } catch (InterruptedException ex) {
            logger.error("Interrupted thread", ex);
            // Restores the interrupt flag after catching the exception, so code further up can
            // still see it.
            Thread.currentThread().interrupt();

        } catch (Throwable ex) {
            // Any other failure ends the loop after logging; the process does not restart itself.
            logger.error("Unexpected exception in AMI {}", Thread.currentThread().getName(), ex);

        } finally {
            unregisterGauges();
        }
    }

    private void processMessagesFromMaster(Msg iMsg) {
        // Every message counts toward the all-messages meter; the types whose branches below are
        // empty are accepted and ignored.
        m_msg_in.mark();
        if (iMsg instanceof MsgConnectToAsterisk) {
            // Connect and disconnect are only echoed to the parent as manager status changes.
            trackState(AstManagerProcess.ManagerStatus.CONNECTED);
        } else if (iMsg instanceof MsgDisconnect) {
            trackState(AstManagerProcess.ManagerStatus.DISCONNECTED);
        } else if (iMsg instanceof MsgQueryCallStatus) {
            m_msg_chcheck.mark();
            MsgQueryCallStatus qcs = (MsgQueryCallStatus) iMsg;
            // Any call-status query is answered at once as lost and terminated, whatever call it
            // names.
            doQueryCallStatus_alwaysLOST(qcs);
        } else if (iMsg instanceof MsgQueryQueueStatus) {
        } else if (iMsg instanceof MsgWriteQLog) {
        } else if (iMsg instanceof MsgAmiStatus) {
        } else if (iMsg instanceof MsgPing) {
            // Pings are answered immediately, within the same pass.
            myConsole.send(MsgPing.buildReply((MsgPing) iMsg));
        } else if (iMsg instanceof AsteriskAMIRequest) {
        } else if (iMsg instanceof MsgStartChannelDiscovery) {
        } else if (iMsg instanceof MsgCurrentCallStatus) {
        } else if (iMsg instanceof MsgDialExtension) {
            m_msg_originate.mark();
            MsgDialExtension mde = (MsgDialExtension) iMsg;
            // The requester's pid becomes the recipient of all of this call's updates.
            originate(mde.getFromPid(), mde.hopperId);
        } else if (iMsg instanceof MsgReverseDialExtension) {
        } else if (iMsg instanceof MsgOriginate) {
        }

    }

    private void trackState(AstManagerProcess.ManagerStatus status) {
        // The status goes from this process to its parent.
        myConsole.send(MsgAstMgrStatus.build(getOwnPid(), getParentPid(), status));
    }

    private void updateMasterWithQueueInfo() {
    }


    private void avanzaChiamate() {
        // Browse deferred actions
        List<DeferredAction> completedActions = new ArrayList<>();
        int nLoop = 0;
        // Stops at the first action that is not yet due: the set is ordered by due time, so
        // nothing after it can be due either.
        for (DeferredAction da : lActions) {
            nLoop++;
            if (da.needsRunning()) {
                completedActions.add(da);
            } else break;
        }

        // Due actions leave the set before any of them runs, so the next pass does not pick them
        // up again.
        lActions.removeAll(completedActions);

        // Now call the things
        completedActions.forEach((da) -> {
            Msg m = da.run();
            // A null message from an action is skipped rather than sent.
            if (m != null) {
                myConsole.send(m);
            }
        });
    }

    /**
     * Schedules the simulated call as a fixed sequence of updates sent from this process to the
     * requester. With a start at 1000 ms, waitPre 200, waitAft 3000 and talk 4000, REQUESTED
     * becomes due at 1000 and DIALLING at 1200. At 4200 comes either RS_BUSY, which ends the call,
     * or CONNECTED, followed by TERMINATED at 8200.
     */
    public void originate(PID me, int wombatId) {

        PID to = getOwnPid();
        long tst0 = System.currentTimeMillis();
        long tstDialling = tst0 + cfg.waitPre();
        long tstRinging = tstDialling + cfg.waitAft();
        long tstDone = tstRinging + cfg.talk();
        // The busy outcome is drawn once per call, before any update is scheduled.
        boolean busy = cfg.isBusy();

        // The first update is due immediately, so it goes out on the next pass.
        lActions.add(DeferredAction.updateCall(to, me, tst0, wombatId, HopperState.REQUESTED));
        lActions.add(DeferredAction.updateCall(to, me, tstDialling, wombatId, HopperState.DIALLING));

        if (busy)
            lActions.add(DeferredAction.updateCall(to, me, tstRinging, wombatId, HopperState.RS_BUSY));
        else {
            lActions.add(DeferredAction.updateCall(to, me, tstRinging, wombatId, HopperState.CONNECTED));
            lActions.add(DeferredAction.updateCall(to, me, tstDone, wombatId, HopperState.TERMINATED));
        }
    }

    private void doQueryCallStatus_alwaysLOST(MsgQueryCallStatus qcs) {
        myConsole.send(MsgUpdatedCallStatus.build(getOwnPid(), qcs.getFromPid(), qcs.getWombatId(), CallUpdate.LOST, HopperState.TERMINATED));
    }

    @Override
    public PbxTestResult serverTest(PbxTestMsg ptm) {
        // The test hooks perform no check and always report OK.
        return PbxTestResult.OK;
    }

    @Override
    public PbxTestResult trunkTest(PbxTestMsg ptm) {
        return PbxTestResult.OK;
    }

    @Override
    public PbxTestResult endpointTest(PbxTestMsg ptm) {
        return PbxTestResult.OK;
    }

}
