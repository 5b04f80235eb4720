/*
 * Carries one AMI action between actors: build sets the sender and recipient pids, optionally
 * stamps an action id onto the action, and stores it, and getAction reads it back.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Asterisk Request message
 *
 */
public class AsteriskAMIRequest extends MsgCustom {

    private MgrAction action = null;

    public AsteriskAMIRequest() {
    }

    @Override
    public String toString() {
        return super.toString() + getAction();
    }

    public static AsteriskAMIRequest build(PID fromPid, PID toPid, String actionId, MgrAction action) {
        AsteriskAMIRequest m = new AsteriskAMIRequest();
        m.setRecipients(fromPid, toPid);
        // An empty actionId leaves whatever id the action already holds. A non-empty one is
        // written onto the caller's own action object before it is stored.
        if (actionId.length() > 0) {
            action.setActionId(actionId);
        }
        m.setAction(action);

        return m;
    }

    /**
     * @return the action
     */
    public MgrAction getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(MgrAction action) {
        this.action = action;
    }
}
