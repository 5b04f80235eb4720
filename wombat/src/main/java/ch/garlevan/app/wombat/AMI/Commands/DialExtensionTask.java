/*
 * Originates a call described by a dial-extension message and keeps the parent informed as the
 * call progresses. prepareTask feeds the message fields into an AmiDial helper, whose actions go
 * out through this task's command queue via the anonymous override, and then reports the initial
 * state. Each claimed response block, matched by action id or by call unique id, is handed to the
 * helper. When the helper flags a state change, a call status message goes to the parent, plus
 * channel and unique id once the call is connected. The task removes itself once the helper
 * reports the call as terminated.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AmiDial;
import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgUpdateAsteriskData;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class dials an extension and reports the call status
 * back to the parent.
 *
 */
public class DialExtensionTask extends AstManagerTask {

    public final static Logger logger = LoggerFactory.getLogger(DialExtensionTask.class);

    MsgDialExtension sourceMessage = null;
    /**
     * The anonymous subclass routes the helper's actions onto this task's queue and turns user
     * events into custom-event messages for the parent, so the helper never needs a reference to
     * the task.
     */
    public AmiDial amiDial = new AmiDial() {
        @Override
        public void pushMessage(MgrAction ma) {
            DialExtensionTask.this.cmdQ.push(ma);
        }

        @Override
        public void userEvent(String eventName, String userField, String userData) {
            DialExtensionTask.logger.info("userevent " + eventName + " #" + wombatId + " " + userField + ": " + userData);
            DialExtensionTask.this.console.send(MsgRecdCustomEvt.build(DialExtensionTask.this.ownPid, DialExtensionTask.this.parentPid, eventName, U.cint(wombatId), myUniqueId.toString(), userField, userData));
        }
    };

    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        return amiDial.myUniqueId.equals(uid);
    }

    @Override
    public boolean isConcernedOnResponse(String aid) {
        return amiDial.myActionId.equalsIgnoreCase(aid);
    }

    @Override
    public String taskName() {
        return "DialExtensions / AID: " + amiDial.myActionId;
    }

    @Override
    public void prepareTask() {
        amiDial.dialExtCtxt(sourceMessage.dialString,
                sourceMessage.extension,
                sourceMessage.context);
        amiDial.setTimeouts(sourceMessage.timeout_ms, sourceMessage.maxCallLength);
        amiDial.setAccountCodes(sourceMessage.callerId, sourceMessage.callerIdForSecondLeg, sourceMessage.accountCode, Str.s(sourceMessage.hopperId));
        amiDial.addVars(sourceMessage.additionalVars);
        amiDial.originate();

        // The state reached right after originate is reported once here; every later change is
        // reported only from runTask.
        sendStatus(amiDial.currentState);

        logger.info("Originating : {} AID: {}", sourceMessage.dialString, amiDial.myActionId);
    }

    @Override
    public void runTask(ResponseBlocks aBlock) {
        logger.info("BlockState: {}", aBlock.blockState);
        amiDial.blockReceived(aBlock);
        if (amiDial.currentStateUpdated) {
            sendStatus(amiDial.currentState);
            // Clearing the flag after sending keeps the same state from being reported again on
            // the next block.
            amiDial.currentStateUpdated = false;

            // Channel and unique id are sent only when the changed state is CONNECTED, because
            // this check sits inside the state-changed branch.
            if (amiDial.currentState == HopperState.CONNECTED) {
                sendAsteriskInfo(amiDial.myUniqueId, amiDial.myChannel);
            }
        }

        if (amiDial.isCallTerminated) {
            removeThisTask();
        }
    }

    /**
     * prepareTask reads sourceMessage fields directly, so tasks must be created through build with
     * a non-null message.
     */
    public static DialExtensionTask build(MsgDialExtension msg) {
        DialExtensionTask task = new DialExtensionTask();
        task.sourceMessage = msg;
        return task;
    }

    private void sendStatus(HopperState hopperState) {
        logger.info("Sending msg UpdateCallStatus: {}", hopperState);
        console.send(MsgUpdatedCallStatus.build(ownPid, parentPid, U.cint(amiDial.wombatId), CallUpdate.UPDATED, hopperState));
    }

    private void sendAsteriskInfo(UnqId myUniqueId, ChanId myChannel) {
        logger.info("Sending msg UpdateAsteriskData: Unq: {} Chan: {}", myUniqueId, myChannel);
        console.send(MsgUpdateAsteriskData.build(ownPid, parentPid, U.cint(amiDial.wombatId), myChannel.toString(), myUniqueId.toString()));
    }

}
