package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Tell the originator to originate a particular string Originate a string
 * taking first an original channel, like SIP/phone_01. A 2nd call is then done,
 * and finally the 2 channels are bridged
 */
public class MsgReverseDialExtension extends MsgOriginate {

    /**
     * Channel called first, e.g. SIP/phone_01, before dialString is dialled and the two are
     * bridged.
     */
    public String agentChannel = "";

    @Override
    public String toString() {
        return super.toString()
                + " MsgReverseDialExtension "
                + agentChannel
                + "-> " + dialString;
    }

    /**
     * Sets the same fields as MsgOriginate.build plus agentChannel; maxCallLength and extra
     * variables stay at their defaults.
     */
    public static MsgReverseDialExtension build(PID fromPid, PID toPid, String dialString, int timeout_ms, int hopperId, String callerId, String accountCode, String callingPres, String agentChannel) {
        MsgReverseDialExtension ret = new MsgReverseDialExtension();
        ret.accountCode = accountCode;
        ret.callerId = callerId;
        ret.callingPres = callingPres;
        ret.dialString = dialString;
        ret.hopperId = hopperId;
        ret.timeout_ms = timeout_ms;
        ret.agentChannel = agentChannel;
        ret.setRecipients(fromPid, toPid);
        return ret;
    }
}
