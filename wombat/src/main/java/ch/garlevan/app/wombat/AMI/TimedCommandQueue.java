package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of pending manager actions that releases at most nMsgsOutPerSlot actions per slot of
 * slotDurationMs; with the defaults that is 5 actions every 50 ms, about 100 per second.
 */
public class TimedCommandQueue {

    static Logger logger = LoggerFactory.getLogger(TimedCommandQueue.class);
    List<TimedMgrActionContainer> q = new LinkedList<>();

    int nMsgsOutPerSlot = 5;// how many messages may be taken per slot
    int slotDurationMs = 50;// length of a slot
    /**
     * Starts at 0 so nothing can be popped until the first slot check refills it from
     * nMsgsOutPerSlot.
     */
    int nMsgsLeftInSlot = 0;// where we are in mesasges left per slot
    /**
     * Epoch millis after which a new slot begins; 0 makes the very first check open a slot.
     */
    long resetSlotAfter = 0;

    public static final long WARN_WAIT_TIME = 500;
    public static final long ERR_WAIT_TIME = 5000;

    public void setup(int nMsgsOutPerSlot, int slotDurationMs) {
        this.nMsgsOutPerSlot = nMsgsOutPerSlot;
        this.slotDurationMs = slotDurationMs;
        // Zeroing the counter means no message can go out until the next slot boundary refills it
        // with the new limit.
        this.nMsgsLeftInSlot = 0;
    }

    public void push(MgrAction ma) {
        q.add(new TimedMgrActionContainer(ma));
    }

    public void pushInFront(MgrAction ma) {
        q.add(0, new TimedMgrActionContainer(ma));
    }

    /**
     * A special push method that allow to push items in front of
     * the queue, keeping consecutive commands in the same
     * order they are submitted.
     *
     * This is VERY SPECIFIC for Wombat and is not 100% safe.
     * Prepare for problems if the queue is very big.
     * This is because the last element of type NNN might not be the last
     * code. A possible solution is to add a timestamp.
     */
    public void pushInFrontKeepOrder(MgrAction ma) {
        // Inserts right after the last queued action with the same action name, so several pushes
        // of one type keep their submission order ahead of other types; with no match it goes to
        // the head.
        int lastElement = findLastActionOfType(ma.getAction());
        int pos = 0;
        if (lastElement > -1) {
            pos = lastElement + 1;
        } else {
            pos = 0;
        }
        q.add(pos, new TimedMgrActionContainer(ma));
    }

    // Very unsafe method. But for our purposes it apparently works
    public int findLastActionOfType(String actionName) {
        // Scans from the tail so the highest matching index is returned; the lookup is linear in
        // queue length.
        for (int a = q.size() - 1; a > -1; a--) {
            if (q.get(a).action.stAction.equalsIgnoreCase(actionName)) {
                return a;
            }
        }
        return -1;
    }

    public MgrAction pop() {
        MgrAction ma = null;
        // isReady() also rolls the slot forward, so it has to run before the counter is
        // decremented.
        if (isReady()) {
            TimedMgrActionContainer container = q.remove(0);
            nMsgsLeftInSlot--;

            // Wait time is measured at removal, from when the container was created to now.
            long timeSpentWaiting = container.waitingFor();
            ma = container.action;

            // Over 5000 ms logs an error, over 500 ms a warning; exactly at a threshold logs
            // nothing.
            if (timeSpentWaiting > ERR_WAIT_TIME) {
                logger.error("Msg parked too long:" + timeSpentWaiting + "ms -" + ma.toString());
            } else if (timeSpentWaiting > WARN_WAIT_TIME) {
                logger.warn("Msg parked too long:" + timeSpentWaiting + "ms -" + ma.toString());
            }

        }
        // Null when the queue is empty or this slot's quota is spent; callers must treat null as
        // "try later".
        return ma;
    }

    public boolean isReady() {
        return (q.size() > 0 && messageCanBeTaken());
    }

    private boolean messageCanBeTaken() {
        long now_at = System.currentTimeMillis();
        // A new slot starts only after the previous one has expired, so a slot lasts from the
        // first check past the boundary, not on a fixed grid.
        if (now_at > resetSlotAfter) {
            // Reset if it is time
            resetSlotAfter = now_at + slotDurationMs;
            nMsgsLeftInSlot = nMsgsOutPerSlot;
        }
        if (nMsgsLeftInSlot > 0) {
            return true;
        } else {
            return false;
        }
    }

    public List<MgrAction> asList() {
        List<MgrAction> maList = new ArrayList<MgrAction>();
        for (TimedMgrActionContainer mac : q) {
            maList.add(mac.action);
        }
        return maList;
    }

    public int avgWaitTime() {
        long wt = 0;
        int nc = 0;
        for (TimedMgrActionContainer c : q) {
            wt = wt + c.waitingFor();
            nc++;
        }
        // Integer average in ms, e.g. waits of 100 and 301 give 200; an empty queue gives 0.
        return nc > 0 ? (int) (wt / nc) : 0;
    }

    public int timeLeftInSlot() {
        // Goes negative once the slot has expired and no check has rolled it forward yet.
        return (int) (resetSlotAfter - System.currentTimeMillis());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MsgQ:");
        sb.append(" Len:").append(q.size());
        sb.append(" Left:").append(nMsgsLeftInSlot);
        sb.append(" Wait:").append(avgWaitTime());
        sb.append(" Setup:").append(nMsgsOutPerSlot).append("/").append(slotDurationMs).append(" ms");
        sb.append(" Reset in ").append(timeLeftInSlot()).append(" ms");
        return sb.toString();
    }

    public static class TimedMgrActionContainer {

        final MgrAction action;// The actual action to deal with
        final long queuedAt;//  local timestamp of when the action was queued

        public TimedMgrActionContainer(MgrAction action) {
            this.action = action;
            // Timestamp is fixed at wrap time, so pushInFront items also report their full wait.
            this.queuedAt = System.currentTimeMillis();
        }

        long waitingFor() {
            return (System.currentTimeMillis() - queuedAt);
        }

    }
}
