/*
 * Message asking for a call to be placed to a dial string. It carries a timeout, a hopper id,
 * caller-id settings, an account code, an optional caller id for the second leg, extra variables
 * and a maximum call length. build sets the core fields and the PIDs. The remaining fields are
 * filled afterwards through the setters or directly, since every field is public.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import java.util.HashMap;
import java.util.Map;

/**
 * Tell the originator to originate a particular string;
 * number can be a special extension or a plain telephone
 * number.
 */
public class MsgOriginate extends MsgCustom {

    /**
     * Each constant stores its numeric code in val, running from 1 to 18 in declaration order.
     */
    public enum FrameType {
        HANGUP(1),
        RING(2),
        RINGING(3),
        ANSWER(4),
        BUSY(5),
        TAKEOFFHOOK(6),
        OFFHOOK(7),
        CONGESTION(8),
        FLASH(9),
        WINK(10),
        OPTION(11),
        RADIO_KEY(12),
        RADIO_UNKEY(13),
        PROGRESS(14),
        PROCEEDING(15),
        HOLD(16),
        UNHOLD(17),
        VIDUPDATE(18);

        private int val = 0;

        FrameType(int val) {
            this.val = val;
        }
    };

    public String dialString = "";
    public int timeout_ms = 0;
    public int hopperId = 0;
    public String callerId = "";
    public String accountCode = "";
    public String callingPres = "";
    public String callerIdForSecondLeg = "";

    public Map<String, String> additionalVars = new HashMap<String, String>();

    public int maxCallLength = 0;

    @Override
    public String toString() {
        return super.toString()
                + " MsgOriginate #" + hopperId + ":" + dialString;
    }

    /**
     * This is an instance method, not a static one, so a caller needs an existing MsgOriginate to
     * build a new one. The receiver itself is left unchanged.
     */
    public Msg build(PID fromPid, PID toPid, String dialString, int timeout_ms, int hopperId, String callerId, String accountCode, String callingPres) {
        MsgOriginate ret = new MsgOriginate();
        ret.accountCode = accountCode;
        ret.callerId = callerId;
        ret.callingPres = callingPres;
        ret.dialString = dialString;
        ret.hopperId = hopperId;
        ret.timeout_ms = timeout_ms;

        ret.setRecipients(fromPid, toPid);
        return ret;
    }

    /**
     * Passes the value through TU.shortenTrim with a limit of 80 before storing it as the
     * second-leg caller id.
     */
    public void setCallerIdForAgentsLeg(String s) {
        callerIdForSecondLeg = TU.shortenTrim(s, 80);
    }

    public void addAdditionalVar(String key, String val) {
        additionalVars.put(key, val);
    }

    /**
     * putAll overwrites entries that have equal keys, so a later call replaces values set earlier
     * through addAdditionalVar.
     */
    public void addAllVariables(Map<String, String> vars) {
        additionalVars.putAll(vars);
    }

    /**
     * The value is in seconds, unlike timeout_ms, and stays 0 unless set.
     */
    public void setMaxCallLength(int secs) {
        maxCallLength = secs;
    }


}
