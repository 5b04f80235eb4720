package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Asks for the status of the call on a given channel.
 *
 */
public class MsgQueryCallStatus extends MsgCustom {

    /**
     * Asks for the status of the call on one channel; toString quotes the channel id so empty or
     * padded ids show in the log.
     */
    @Override
    public String toString() {
        return super.toString() + " MsgQueryCallStatus ChId: '" + getChannelId() + "' #" + getWombatId();
    }

    private String channelId;
    private int wombatId;

    /**
     * Channel and wombat id are stored as given, with no check.
     */
    public static MsgQueryCallStatus build(PID fromPid, PID toPid, String channel, int wombatId) {

        MsgQueryCallStatus c = new MsgQueryCallStatus();
        c.setRecipients(fromPid, toPid);

        c.setChannelId(channel);
        c.setWombatId(wombatId);


        return c;
    }

    /**
     * @return the channelId
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * @param channelId the channelId to set
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * @return the wombatId
     */
    public int getWombatId() {
        return wombatId;
    }

    /**
     * @param wombatId the wombatId to set
     */
    public void setWombatId(int wombatId) {
        this.wombatId = wombatId;
    }

}
