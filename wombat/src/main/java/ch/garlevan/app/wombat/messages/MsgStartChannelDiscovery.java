package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Start to listen for Asterisk messages and discover already existing
 * channels. This will have to build a cache for all the current channels
 * matching those that were used by wombat.
 *
 */
public class MsgStartChannelDiscovery extends MsgCustom {

    /**
     * Starts listening for Asterisk messages and discovering existing channels; toString uses a
     * different name than the class.
     */
    @Override
    public String toString() {
        return super.toString() + " MsgDiscoverWombatChannels ";
    }

    /**
     * Carries no data; the recipient does the discovery.
     */
    public static Msg build(PID fromPid, PID toPid) {
        MsgStartChannelDiscovery s = new MsgStartChannelDiscovery();
        s.setRecipients(fromPid, toPid);
        
        return s;
    }

}
