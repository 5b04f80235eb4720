/*
 * Reports one AstManagerProcess's connection status. build sets the status and the pids, and
 * toString shows the sender pid with that status.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.oss.slicedbread.containers.PID;

/**
 *
 * Current status of the AstManagerProcess
 *
 */
public class MsgAstMgrStatus extends Msg_StateTracker {

    /**
     * Starts as DISCONNECTED, which is what a message made with the bare constructor reports.
     */
    AstManagerProcess.ManagerStatus status = AstManagerProcess.ManagerStatus.DISCONNECTED;

    public MsgAstMgrStatus() {
    }
    
    @Override
    public String toString() {
        return super.toString() + " MsgAstMgrStatus " + getFromPid() + ": " + status;
    }
    
    public AstManagerProcess.ManagerStatus getManagerStatus() {
        return status;
    }
    
    public static MsgAstMgrStatus build(PID fromPid, PID toPid, AstManagerProcess.ManagerStatus s) {
        MsgAstMgrStatus m = new MsgAstMgrStatus();
        m.status = s;
        m.setRecipients(fromPid, toPid);
        return m;
    }

}
