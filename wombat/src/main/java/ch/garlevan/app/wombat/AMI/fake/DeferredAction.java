/*
 * Represents a message to be produced at or after a given wall-clock time. Subclasses supply run,
 * needsRunning tells when the action is due, and compareTo orders actions by due time and then by
 * creation, so a sorted set yields them earliest first. updateCall builds the only concrete kind
 * here, an action whose run returns a call-status update.
 */
package ch.garlevan.app.wombat.AMI.fake;

import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DeferredAction
        implements Comparable<DeferredAction> {

    /**
     * Due time in milliseconds since the epoch; 0 means the action is due at once.
     */
    public long minTst;

    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * Global creation counter; it makes compareTo a strict order, so distinct actions never
     * compare as equal.
     */
    private final long seq = SEQ.getAndIncrement();

    {
        minTst = 0;
    }

    public abstract Msg run();

    public boolean needsRunning() {
        // The comparison is strictly greater: an action due at 1000 runs only once the clock reads
        // 1001 or later.
        return System.currentTimeMillis() > minTst;
    }

    @Override
    public int compareTo(DeferredAction o) {
        // Unsigned comparison gives the same order as signed comparison for the non-negative
        // timestamps set here.
        int c = Long.compareUnsigned(this.minTst, o.minTst);
        return c != 0 ? c : Long.compare(this.seq, o.seq);
    }

    @Override
    public String toString() {
        return "T:" + this.minTst + "/" + this.hashCode() + "\n";
    }

    /**
     * Equality and hashing use only minTst. compareTo breaks ties by creation order, so in a
     * sorted set two actions for the same instant are both kept.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + (int) (this.minTst ^ (this.minTst >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DeferredAction other = (DeferredAction) obj;
        if (this.minTst != other.minTst) {
            return false;
        }
        return true;
    }

    public static DeferredAction updateCall(PID from, PID to, long minTst, int wombatId, HopperState state) {
        // The anonymous subclass captures the arguments, so each call to run builds a fresh
        // UPDATED status message for wombatId with the given state.
        DeferredAction a = new DeferredAction() {
            @Override
            public Msg run() {
                return MsgUpdatedCallStatus.build(from, to, wombatId, CallUpdate.UPDATED, state);
            }
        };
        a.minTst = minTst;
        return a;
    }
}
