/*
 * State-tracker message reporting a call on a queue, with the connected agent, the bridged unique
 * id and a wombat id. The fields are private and have getters only, so the factory is the only
 * code that sets them, and it also stamps the creation time.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Notify the system that a call was received for a given queue
 *
 */
public class MsgUpdatedQueueCall extends Msg_StateTracker {

    @Override
    public String toString() {
        return super.toString()
                + " MsgUpdatedQueueCall #" + getWombatId()
                + " Q:" + getQueue()
                + " A:" + getAgentConnected()
                + " Br:" + getBridgedUnique();
    }

    private long when = 0;
    private String queue = "";
    private String agentConnected = "";
    private String bridgedUnique = "";
    /**
     * The wombat id is a String here, while other messages in this package hold it as an int.
     */
    private String wombatId = "";


    /**
     * Parameter order is wombatId, queue, agentConnected, bridgedUnique, which differs from the
     * order of the field assignments below. Callers must match the signature.
     */
    public static MsgUpdatedQueueCall build(PID fromPid, PID toPid, String wombatId, String queue, String agentConnected, String bridgedUnique) {
        MsgUpdatedQueueCall ret = new MsgUpdatedQueueCall();

        ret.wombatId = wombatId;
        ret.agentConnected = agentConnected;
        ret.bridgedUnique = bridgedUnique;
        ret.queue = queue;
        // Epoch milliseconds taken at build time, not when the message is delivered.
        ret.when = System.currentTimeMillis();
        ret.setRecipients(fromPid, toPid);

        return ret;
    }

    /**
     * @return the queue
     */
    public String getQueue() {
        return queue;
    }

    /**
     * @return the agentConnected
     */
    public String getAgentConnected() {
        return agentConnected;
    }

    /**
     * @return the bridgedUnique
     */
    public String getBridgedUnique() {
        return bridgedUnique;
    }

    /**
     * @return the wombatId
     */
    public String getWombatId() {
        return wombatId;
    }

    /**
     * @return the when
     */
    public long getWhen() {
        return when;
    }

}
