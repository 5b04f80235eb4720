/*
 * Originate request that dials toward an extension in a context: build fills the inherited
 * MsgOriginate dial fields, then the extension and context, and toString shows them as
 * extension@context.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;

/**
 * Dial an extension / context
 * 
 */
public class MsgDialExtension extends MsgOriginate {

    /**
     * Both default to empty strings, so toString prints just "@" when build was not used.
     */
    public String extension = "";
    public String context = "";

    public MsgDialExtension() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgDialExtension " + extension + "@" + context;
    }

    public static MsgDialExtension build(PID fromPid, PID toPid,
            String dialString, int timeout_ms, int hopperId,
            String callerid, String accountcode, String callingPres,
            String extension, String context) {
        MsgDialExtension m = new MsgDialExtension();
        m.accountCode = accountcode;
        m.callerId = callerid;
        m.callingPres = callingPres;
        m.dialString = dialString;
        m.hopperId = hopperId;
        m.timeout_ms = timeout_ms;
        m.extension = extension;
        m.context = context;

        m.setRecipients(fromPid, toPid);

        return m;
    }
}
