/*
 * Serializable bean holding a state text, an uptime in milliseconds, sent and received message
 * counters and a licensed channel limit. Its fields are reachable only through getters and
 * setters, and toString renders all five on one line.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import java.io.Serializable;

public class WombatStatusInfo implements Serializable {

    private String state               = "";
    private long uptimeMs              = 0;
    private int msgSent                = 0;
    private int msgReceived            = 0;
    private int maxLicensedChannels    = 0;

    public String getState() {
        return state;
    }

    /**
     * The state is stored without validation, so a null stays null and toString then prints it as
     * 'null' inside the quotes.
     */
    public void setState(String state) {
        this.state = state;
    }

    public long getUptimeMs() {
        return uptimeMs;
    }

    /**
     * uptimeMs is a long while the counters below are int, so the counters hold at most
     * Integer.MAX_VALUE.
     */
    public void setUptimeMs(long uptimeMs) {
        this.uptimeMs = uptimeMs;
    }

    public int getMsgSent() {
        return msgSent;
    }

    public void setMsgSent(int msgSent) {
        this.msgSent = msgSent;
    }

    public int getMsgReceived() {
        return msgReceived;
    }

    public void setMsgReceived(int msgReceived) {
        this.msgReceived = msgReceived;
    }

    public int getMaxLicensedChannels() {
        return maxLicensedChannels;
    }

    public void setMaxLicensedChannels(int maxLicensedChannels) {
        this.maxLicensedChannels = maxLicensedChannels;
    }

    @Override
    public String toString() {
        // toString quotes the state and labels maxLicensedChannels as maxLicensed, so a search of
        // the output for the field name will not find it.
        return "WombatStatusInfo{" +
                "state='" + state + '\'' +
                ", uptimeMs=" + uptimeMs +
                ", msgSent=" + msgSent +
                ", msgReceived=" + msgReceived +
                ", maxLicensed=" + maxLicensedChannels +
                '}';
    }
}
