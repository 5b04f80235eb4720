/*
 * Command with no payload: build sets the sender and recipient pids, and the message type alone
 * tells the recipient to disconnect itself.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Command a process to gracefully disconnect itself
 * 
 */
public class MsgDisconnect extends MsgCustom {

    public MsgDisconnect() {
    }

    @Override
    public String toString() {
        return super.toString() + " MsgDisconnect";
    }
    
    public static Msg build(PID fromPid, PID toPid) {
        MsgDisconnect m = new MsgDisconnect();
        
        m.setRecipients(fromPid, toPid);
        
        return m;
    }
}
