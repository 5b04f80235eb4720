/*
 * Message asking for the status of a named queue. The factory sets the PIDs and the name, and
 * toString shows the name. The field starts empty rather than null, but build stores whatever it
 * is given, so a null argument leaves it null.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgQueryQueueStatus extends MsgCustom {
    @Override
    public String toString() {
        return super.toString() + " MsgQueryQueueStatus: " + getQueueName();
    }

    private String queueName = "";

    /**
     * Returns a MsgQueryQueueStatus carrying the queue name.
     */
    public static MsgQueryQueueStatus build(PID fromPid, PID toPid, String queueName) {
        MsgQueryQueueStatus ret = new MsgQueryQueueStatus();
        ret.setRecipients(fromPid, toPid);
        ret.setQueueName(queueName);

        return ret;
    }

    /**
     * @return the queueName
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * @param queueName the queueName to set
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
