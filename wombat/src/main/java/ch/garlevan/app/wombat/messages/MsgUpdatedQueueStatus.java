/*
 * Carries a snapshot of one live queue from a lower-level object toward the state tracker. build
 * stores the object returned by createSafeCopy together with the send time, and buildWithReply
 * also sets a flag asking the receiver to confirm receipt. Every getter then reads from that
 * stored snapshot.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.oss.slicedbread.containers.PID;

public class MsgUpdatedQueueStatus extends Msg_StateTracker {

    private long when = 0;
    private LiveQueue lq = null;
    private boolean pleaseConfirmReceipt = false;

    /**
     * Reads lq directly, so it works only on a message made through build. The counts print as
     * free/possible/total agents, followed by C for waiting calls and LU for the queue's last
     * update.
     */
    public String toString() {
        return super.toString() + " MsgUpdatedQueueStatus Q:" + getQueueName() + " "
                + this.getFreeAgents() + "/" + this.getPossAgents() + "/" + this.getTotalAgents() + " C:" + getCallsInQueue()
                + " LU:" + lq.lastUpdated + " " + lq.toString();
    }

    public static MsgUpdatedQueueStatus build(PID me, PID him, LiveQueue liveQueue) {
        MsgUpdatedQueueStatus m = new MsgUpdatedQueueStatus();
        m.lq = liveQueue.createSafeCopy();
        m.when = System.currentTimeMillis();

        m.setRecipients(me, him);
        return m;
    }

    public static MsgUpdatedQueueStatus buildWithReply(PID me, PID him, LiveQueue liveQueue) {
        MsgUpdatedQueueStatus m = build(me, him, liveQueue);
        m.pleaseConfirmReceipt = true;
        return m;
    }

    public String getQueueName() {
        return lq.name;
    }

    public long getWhen() {
        return when;
    }

    public int getTotalAgents() {
        return lq.getAllAgents();
    }

    public int getPossAgents() {
        return lq.getNConnectedAgents();
    }

    public int getFreeAgents() {
        return lq.getFreeCapacity();
    }

    public int getCallsInQueue() {
        return lq.getNWaitingCalls();
    }

    public LiveQueue getLiveQueue() {
        return lq;
    }

    public boolean needsReceiptConfirmation() {
        return pleaseConfirmReceipt;
    }


}
