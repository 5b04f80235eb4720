/*
 * Exercises the process-wide MessagingConsole: children registered under a parent, the start, end
 * and death messages the parent receives, ending processes with MsgPleaseStop, and plain send and
 * receive on queues. The console is shared by every test, so each uses its own "T/" names and
 * removes its queues. The test thread gets a PID of its own so it can read what its children send.
 */
package ch.garlevan.oss.slicedbread;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessStarted;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrProcessDied;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessagingConsoleTest {

    private final MessagingConsole mc = MessagingConsole.getConsole();

    /** Runs until it receives MsgPleaseStop, as the dialer's processes do. */
    static class StopOnRequest extends TaskProcess {
        @Override
        public void run() {
            try {
                // receive returns null on a 1000 ms timeout, which is not a MsgPleaseStop, so the
                // loop ends only on a stop request.
                while (!(getConsole().receive(getOwnPid(), 1000) instanceof MsgPleaseStop)) {
                }
            } catch (InterruptedException e) {
                // run cannot throw a checked exception, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    private Msg expect(PID pid, Class<?> type, PID from) throws InterruptedException {
        // A timeout gives null, which fails isInstance, so a missing message fails the test after
        // 5 seconds.
        Msg m = mc.receive(pid, 5000);
        assertTrue("got " + m, type.isInstance(m));
        assertEquals(from, m.getFromPid());
        return m;
    }

    @Test
    public void crashedChildReachesParentDeregisteredAndIsRestarted() throws Exception {
        PID parent = mc.registerExistingThreadByName("T/crashParent");
        final RuntimeException boom = new RuntimeException("boom");
        PID child = null;
        // Crashes and restarts a few times, as the watchdog does: on MsgErrProcessDied the name
        // must already be free.
        for (int i = 0; i < 20; i++) {
            // Each round checks that the name was freed before MsgErrProcessDied reached the
            // parent.
            assertNull(mc.whois("T/crashChild"));
            PID again = mc.register(parent, "T/crashChild", new TaskProcess() {
                @Override
                public void run() {
                    throw boom;
                }
            });
            // Every registration gets a new PID; in the first round child is still null.
            assertNotEquals(child, again);
            child = again;
            expect(parent, MsgProcessStarted.class, child);
            Msg died = expect(parent, MsgErrProcessDied.class, child);
            // The parent is told the very exception the child threw.
            assertSame(boom, ((MsgErrProcessDied) died).getCause());
        }
        assertNull(mc.whois("T/crashChild"));

        // After twenty crashes the name is still free for a process that runs normally.
        PID again = mc.register(parent, "T/crashChild", new StopOnRequest());
        assertNotEquals(child, again);
        assertEquals(again, mc.findByDescription("T/crashChild"));
        expect(parent, MsgProcessStarted.class, again);
        mc.send(MsgPleaseStop.build(parent, again));
        // A stop request ends the child, the parent gets MsgProcessEnded, and the name is freed.
        expect(parent, MsgProcessEnded.class, again);
        assertNull(mc.findByDescription("T/crashChild"));
    }

    @Test
    public void pleaseStopEndsChildrenAndParentIsTold() throws Exception {
        PID parent = mc.registerExistingThread("T/stopParent");
        // Registering the same thread name a second time gives back the PID already held.
        assertEquals(parent, mc.registerExistingThreadByName("T/stopParent"));
        PID a = mc.register(parent, "T/stopA", new StopOnRequest());
        PID b = mc.register(parent, "T/stopB", new StopOnRequest());
        mc.send(MsgPleaseStop.build(parent, a));
        mc.send(MsgPleaseStop.build(parent, b));
        WaitOnEvent gone = new WaitOnEvent() {
            @Override
            public boolean stopWhenTrue() {
                return mc.findByDescription("T/stopA") == null && mc.findByDescription("T/stopB") == null;
            }
        };
        // Returns true once both names are gone, well before the 5000 ms limit, as getWaitTime
        // confirms.
        assertTrue(gone.wait(10, 5000));
        assertTrue(gone.getWaitTime() < 5000);

        Set<PID> started = new HashSet<>();
        Set<PID> ended = new HashSet<>();
        // Four messages are expected, a start and an end for each child in any order, so they are
        // gathered into sets.
        for (int i = 0; i < 4; i++) {
            Msg m = mc.receive(parent, 5000);
            if (m instanceof MsgProcessStarted) {
                started.add(m.getFromPid());
            } else {
                assertTrue("got " + m, m instanceof MsgProcessEnded);
                ended.add(m.getFromPid());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(a, b)), started);
        assertEquals(started, ended);
        // With a zero timeout, receive returns null at once on an empty queue.
        assertNull(mc.receive(parent, 0));
    }

    @Test
    public void sendKeepsOrderAndDropsWhatCannotBeDelivered() throws Exception {
        // Queues made straight from PIDs, with no process behind them; gone is removed before
        // anything is sent.
        PID q = PID.getNextPid("T");
        PID gone = PID.getNextPid("T");
        mc.addQueue(q);
        mc.addQueue(gone);
        mc.removeQueue(gone);
        Msg first = MsgPleaseStop.build(null, q);
        Msg second = MsgPleaseStop.build(gone, q);
        mc.send(first);
        // A null message, a null target and a removed target are dropped without throwing, and
        // none reaches q.
        mc.send(null);
        mc.send(MsgPleaseStop.build(q, null));
        mc.send(MsgPleaseStop.build(q, gone));
        // The sender's PID does not matter: a message from the removed queue is still delivered to
        // q.
        mc.send(second);
        assertSame(first, mc.receive(q, 0));
        assertSame(second, mc.receive(q, 0));
        assertNull(mc.receive(q, 0));
        assertNull(mc.findByDescription(gone.getDescr()));
        mc.removeQueue(q);

        WaitOnEvent never = new WaitOnEvent() {
            @Override
            public boolean stopWhenTrue() {
                return false;
            }
        };
        // A condition that never holds makes wait return false after at least the 50 ms limit.
        assertFalse(never.wait(5, 50));
        assertTrue(never.getWaitTime() >= 50);
    }
}
