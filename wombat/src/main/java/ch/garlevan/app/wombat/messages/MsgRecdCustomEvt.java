/*
 * Event message holding a type, a wombat id, a unique id, a key and a value, plus its creation
 * time in milliseconds. The string factory maps the name to an event type and delegates to the
 * enum factory. The enum factory fills every field, stamps the current time and sets the PIDs.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic message that spans the whole nodes and carries events/status updates
 *
 */
public class MsgRecdCustomEvt extends MsgCustom {

    @Override
    public String toString() {
        return super.toString()
                + " MsgRcvdCustomEvent "
                + eventName
                + " #"  + wombatId
                + " U:" + unqId
                + " K:" + key
                + " V:" + val;
    }


    public enum EvtType { UNKNOWN, CALLSTATUS, ATTRIBUTE, ATTR_APPEND, ATTR_CLEAR }
    public EvtType eventName = EvtType.UNKNOWN;
    public int wombatId = 0;
    public String unqId = "";
    public String key = "";
    public String val = "";
    /**
     * Epoch milliseconds taken when the message is built, not when it is received.
     */
    public long when = 0;

    private static final Logger logger = LoggerFactory.getLogger(MsgRecdCustomEvt.class);

    public static MsgRecdCustomEvt build(PID fromPid, PID toPid, String eventName, int wombatId, String unqId, String key, String val) {
        EvtType e = EvtType.UNKNOWN;
        try {
            // Case is ignored because the name is upper-cased first, so "callstatus" becomes
            // CALLSTATUS. An unmatched name is logged and stays UNKNOWN. A null name throws
            // NullPointerException, which this catch does not handle.
            e = EvtType.valueOf(eventName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            logger.error("Unknown event type '" + eventName + "' -> setting to UNKNOWN");
        }
        return build(fromPid, toPid, e, wombatId, unqId, key, val);
    }

    public static MsgRecdCustomEvt build(PID fromPid, PID toPid, EvtType eventName, int wombatId, String unqId, String key, String val) {
        MsgRecdCustomEvt evt = new MsgRecdCustomEvt();
        evt.eventName = eventName;
        evt.wombatId = wombatId;
        evt.unqId = unqId;
        evt.key = key;
        evt.val = val;
        evt.when = System.currentTimeMillis();

        evt.setRecipients(fromPid, toPid);
        return evt;
    }


}
