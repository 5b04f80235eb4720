/*
 * Reply message with an integer status code and a text description. The factory's errorCode
 * argument becomes statusCode, and toString prints the pair as "code: description". The defaults
 * are 0 and an empty string.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Generic reply carrying a status code and a description
 */
public class MsgTextReply extends MsgCustom {
    @Override
    public String toString() {
        return super.toString() + " MsgTextReply " + statusCode + ": " + description;
    }

    public int statusCode = 0;
    public String description = "";

    public static MsgTextReply build(PID fromPid, PID toPid, int errorCode, String description) {
        MsgTextReply r = new MsgTextReply();
        r.statusCode = errorCode;
        r.description = description;
        r.setRecipients(fromPid, toPid);
        return r;
    }
}
