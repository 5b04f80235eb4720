/*
 * Drives the AMI process end to end through the shared MessagingConsole. The test thread registers
 * its own mailbox, WombatStateTracker starts the AMI process against an AmiStandIn, and each test
 * sends dial, query or disconnect messages and reads the replies from that mailbox. Setup waits
 * for CONNECTED and teardown waits for the process's MsgProcessEnded, so each test starts with a
 * logged-in process and leaves none running. Reading consumes: await and poll take every message
 * they look at off the queue and keep only the matching one, so a test must wait for messages in
 * the order they can arrive.
 */
package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.dialer.WombatStateTracker;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.messages.MsgAstMgrStatus;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgDisconnect;
import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;
import ch.garlevan.app.wombat.messages.MsgQueryQueueStatus;
import ch.garlevan.app.wombat.messages.MsgUpdateAsteriskData;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueStatus;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.*;

/**
 * The AMI process against the AMI stand-in, started as the dialer starts it
 * (WombatStateTracker.startAstManager: register "WD/AMI-addr:port", MsgConnectToAsterisk,
 * MsgStartChannelDiscovery) and stopped as the dialer stops it (MsgDisconnect + MsgPleaseStop).
 * The test thread plays the dialer's mailbox.
 */
public class AstManagerProcessTest {

    /**
     * The console is one shared instance for the whole JVM, so the test mailbox and the AMI
     * process are told apart by descriptions that include the port, and teardown must remove both.
     */
    static final MessagingConsole mc = MessagingConsole.getConsole();

    final WombatStateTracker tracker = new WombatStateTracker();
    AmiStandIn ami;
    AstServer srv;
    PID me;
    PID amiPid;

    @Before
    public void startAmiProcess() throws Exception {
        ami = new AmiStandIn("wombat", "s3cret");
        ami.addQueue("300", "SIP/201");
        ami.setTimes(500, 1500);
        // The port returned here is used in the mailbox name, the server record and the expected
        // AMI process description.
        int port = ami.start(0);
        // The mailbox must exist before startAstManager: send drops any message for an unknown
        // PID, so status replies sent earlier would be lost.
        me = mc.registerExistingThread("T/WOMBAT-" + port);
        srv = AstServer.build("stand-in", "127.0.0.1", port, "wombat", "s3cret", 1, 100);
        tracker.startAstManager(mc, me, srv);
        // This must be the description startAstManager registers the process under; any other
        // gives null, and the assert stops the test there.
        amiPid = mc.findByDescription("WD/AMI-127.0.0.1:" + port);
        assertNotNull(amiPid);
        // Status and other messages that arrive before CONNECTED are discarded by await.
        await(AstManagerProcessTest::connected, 5000);
    }

    @After
    public void stopAll() throws Exception {
        try {
            // Once the process returns from run(), the console deregisters it and sends
            // MsgProcessEnded; the wait matches on the sender, so the end of any other process is
            // skipped.
            tracker.decommissionAllServers(mc, me);
            await(m -> m instanceof MsgProcessEnded && amiPid.equals(m.getFromPid()), 5000);
        } finally {
            // Done in finally, so a failed wait still removes the mailbox and stops AmiStandIn
            // before the next test sets up its own.
            mc.removeQueue(me);
            ami.stop();
        }
    }

    @Test
    public void callsEndAnsweredBusyOrUnanswered() throws Exception {
        dial(101, "555-1");
        dial(102, "5552");
        dial(103, "5553");
        // The 8000 ms is one deadline for all three calls together, not 8000 ms each.
        Map<Integer, List<HopperState>> states = callStates(Arrays.asList(101, 102, 103), 8000);

        for (List<HopperState> s : states.values()) {
            // Each call's first reported state must be REQUESTED.
            assertEquals(s.toString(), HopperState.REQUESTED, s.get(0));
        }
        assertEnd(HopperState.TERMINATED, states.get(101));
        assertEnd(HopperState.RS_BUSY, states.get(102));
        assertEnd(HopperState.RS_NOANSWER, states.get(103));
    }

    @Test
    public void callAndQueueStatusQueries() throws Exception {
        // discovery at connect reports the queue with its one member
        MsgUpdatedQueueStatus q = (MsgUpdatedQueueStatus) await(m -> m instanceof MsgUpdatedQueueStatus, 3000);
        // This first queue status comes from the discovery started at connect, before any query;
        // one agent matches the single member added in setup.
        assertEquals("300", q.getQueueName());
        assertEquals(1, q.getTotalAgents());

        // Redefining queue 300 with two members and then querying checks that fresh numbers are
        // reported: 2 in total, and 2 free because no call is up yet.
        ami.addQueue("300", "SIP/201", "SIP/202");
        mc.send(MsgQueryQueueStatus.build(me, amiPid, "300"));
        q = (MsgUpdatedQueueStatus) await(m -> m instanceof MsgUpdatedQueueStatus, 3000);
        assertEquals("300", q.getQueueName());
        assertEquals(2, q.getTotalAgents());
        assertEquals(2, q.getFreeAgents());

        dial(104, "5554");
        await(m -> isCall(m, 104) && ((MsgUpdatedCallStatus) m).curStatus == HopperState.CONNECTED, 3000);
        // The channel name needed for the call status query comes in MsgUpdateAsteriskData,
        // awaited only after CONNECTED.
        MsgUpdateAsteriskData data = (MsgUpdateAsteriskData) await(m -> m instanceof MsgUpdateAsteriskData
                && ((MsgUpdateAsteriskData) m).wombatId == 104, 1000);
        mc.send(MsgQueryCallStatus.build(me, amiPid, data.channel, 104));
        MsgUpdatedCallStatus st = (MsgUpdatedCallStatus) await(m -> isCall(m, 104), 3000);
        assertEquals(CallUpdate.UPDATED, st.update);
        assertEquals(HopperState.CONNECTED, st.curStatus);

        // A channel that no call uses, with the new id 105, must come back as LOST instead of
        // UPDATED.
        mc.send(MsgQueryCallStatus.build(me, amiPid, "SIP/trunk-0000ffff", 105));
        st = (MsgUpdatedCallStatus) await(m -> isCall(m, 105), 3000);
        assertEquals(CallUpdate.LOST, st.update);
    }

    @Test
    public void reconnectsAfterTheConnectionDropsAndDialsAgain() throws Exception {
        ami.dropClients();
        // There is no keepalive: the drop is seen when a write fails, and the first one or two
        // writes after it still go out. So keep up the queue checks the dialer sends anyway.
        for (int i = 0; poll(m -> state(m) == AstManagerProcess.ManagerStatus.DISCONNECTED, 200) == null; i++) {
            assertTrue("drop not noticed", i < 25);
            mc.send(MsgQueryQueueStatus.build(me, amiPid, "300"));
        }
        // A new CONNECTED must then arrive with no request from the test, and a call dialled on
        // the new connection must end answered.
        await(AstManagerProcessTest::connected, 5000);
        dial(106, "5556");
        assertEnd(HopperState.TERMINATED, callStates(Arrays.asList(106), 8000).get(106));
    }

    @Test
    public void disconnectStaysDisconnected() throws Exception {
        mc.send(MsgDisconnect.build(me, amiPid));
        await(m -> state(m) == AstManagerProcess.ManagerStatus.DISCONNECTED, 3000);
        // poll, not await, because here seeing no CONNECTED within 1500 ms is the passing case.
        assertNull("reconnected after a disconnect", poll(AstManagerProcessTest::connected, 1500));
    }

    /** The last state is the end; only an answered call (TERMINATED) went through CONNECTED. */
    private static void assertEnd(HopperState end, List<HopperState> states) {
        assertEquals(states.toString(), end, states.get(states.size() - 1));
        // For TERMINATED, CONNECTED must appear among the states; for RS_BUSY or RS_NOANSWER it
        // must not.
        assertEquals(states.toString(), end == HopperState.TERMINATED, states.contains(HopperState.CONNECTED));
    }

    /** Sends the dial request as WombatDialerProcess.originateCall does for a direct dial. */
    private void dial(int hopId, String number) {
        Trunk trunk = Trunk.build(srv, "trunk", "SIP/trunk/${num}", 10);
        // The queue name 300 is the queue added to AmiStandIn in setup.
        MsgDialExtension msg = MsgDialExtension.build(me, amiPid, trunk.getDialstringForNumber(number), 30000,
                hopId, "", "", "", "300", "from-wombat");
        msg.addAllVariables(Collections.singletonMap("WOMBAT_DIALING_NUMBER", number));
        msg.setCallerIdForAgentsLeg("");
        msg.setMaxCallLength(0);
        mc.send(msg);
    }

    /** Collects the UPDATED states of the given calls until each has one that is not live. */
    private Map<Integer, List<HopperState>> callStates(List<Integer> ids, long maxMs) throws Exception {
        Map<Integer, List<HopperState>> states = new HashMap<>();
        List<Integer> open = new ArrayList<>(ids);
        long end = System.currentTimeMillis() + maxMs;
        // Calls may end in any order; each id is removed when it ends, and every message other
        // than an UPDATED call status is skipped.
        while (!open.isEmpty()) {
            // At least 1 ms is waited, so after the deadline receive times out and the null fails
            // the assert below.
            Msg m = mc.receive(me, Math.max(1, end - System.currentTimeMillis()));
            assertNotNull("no end for calls " + open + ", states so far " + states, m);
            if (m instanceof MsgUpdatedCallStatus && ((MsgUpdatedCallStatus) m).update == CallUpdate.UPDATED) {
                MsgUpdatedCallStatus u = (MsgUpdatedCallStatus) m;
                states.computeIfAbsent(u.wombatId, k -> new ArrayList<>()).add(u.curStatus);
                if (!HopperState.isLive(u.curStatus)) {
                    // Integer.valueOf selects remove(Object); remove(int) would take the id, e.g.
                    // 101, as a list index.
                    open.remove(Integer.valueOf(u.wombatId));
                }
            }
        }
        return states;
    }

    private static boolean connected(Msg m) {
        return state(m) == AstManagerProcess.ManagerStatus.CONNECTED;
    }

    private static AstManagerProcess.ManagerStatus state(Msg m) {
        // Any other message gives null, so it never compares equal to a status.
        return m instanceof MsgAstMgrStatus ? ((MsgAstMgrStatus) m).getManagerStatus() : null;
    }

    private static boolean isCall(Msg m, int id) {
        return m instanceof MsgUpdatedCallStatus && ((MsgUpdatedCallStatus) m).wombatId == id;
    }

    /** Reads the test mailbox until a message matches; the others are dropped. */
    private Msg await(Predicate<Msg> p, long maxMs) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        Msg m = poll(p, maxMs, seen);
        assertNotNull("not seen in " + maxMs + " ms; got " + seen, m);
        return m;
    }

    private Msg poll(Predicate<Msg> p, long maxMs) throws InterruptedException {
        return poll(p, maxMs, new ArrayList<String>());
    }

    private Msg poll(Predicate<Msg> p, long maxMs, List<String> seen) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        // A null from receive just loops again until the deadline.
        while (System.currentTimeMillis() < end) {
            Msg m = mc.receive(me, Math.max(1, end - System.currentTimeMillis()));
            if (m != null && p.test(m)) {
                return m;
            }
            if (m != null) {
                // Skipped messages are kept only as text for await's failure message.
                seen.add(m.toString());
            }
        }
        return null;
    }
}
