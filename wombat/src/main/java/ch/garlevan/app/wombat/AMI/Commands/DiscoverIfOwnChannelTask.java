package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgUpdateAsteriskData;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class goes directly to a channel name to see if
 * it has been originated by Wombat
 *
 */
public class DiscoverIfOwnChannelTask extends AstManagerTask {

    public final static Logger logger = LoggerFactory.getLogger(DiscoverIfOwnChannelTask.class);

    public ChanId myChannelName = ChanId.EMPTY;
    public String myActionID = "";
    public UnqId myUniqueID = UnqId.EMPTY;

    @Override
    public boolean isConcernedOnResponse(String aid) {
        // Safe check: we are waiting for something we know exists
        if (myActionID.length() > 0) {
            return myActionID.equalsIgnoreCase(aid);
        } else {
            return false;
        }
    }

    @Override
    public String taskName() {
        return "DiscoverIfOwnChannel / Channel:" + myUniqueID;
    }

    @Override
    public void prepareTask() {
        logger.info("Startup for UID: {}", myUniqueID);
        // Set the channel to "now checking"
        callsInProgress.calls.setChannelOwner(myUniqueID, WbtId.EMPTY, AmiChannelOwnership.NOW_CHECKING);

        // Build the GetVar action
        MgrAction ma = MgrAction.GetVar(myChannelName, "WOMBAT_HOPPER_ID");
        // Store the actionID so we later know which response is ours
        myActionID = ma.getActionID();

        // And push it to the queue
        cmdQ.pushInFront(ma);
    }

    @Override
    public void runTask(ResponseBlocks aBlock) {
        if (aBlock.blockState == BlockResponseState.OK) {
            // Only the first block is read; its value is the channel variable fetched by GetVar.
            AsteriskResponseBlock arb = (AsteriskResponseBlock) aBlock.asList().get(0);
            WbtId cId = WbtId.build(arb.getValue());

            // An invalid or empty value means the channel variable was not set, so the channel is
            // not ours.
            if (cId.isValid()) {
                // Ok found: mark this as ours. But do not run hopper stuff
                if (callsInProgress.isWombatIdAlreadyKnown(cId)) {
                    // Wombat id exists. Mark this call as an own call, but
                    // do not send out an update
                    callsInProgress.calls.setChannelOwner(myUniqueID, cId, AmiChannelOwnership.WOMBAT_DEPENDENT);
                } else {
                    // Wombat ID is new, means it has been started by Wombat outside of Hopper
                    callsInProgress.calls.setChannelOwner(myUniqueID, cId, AmiChannelOwnership.WOMBAT);
                    // We send a DIALLING state so wombat can do proper handling
                    console.send(MsgUpdatedCallStatus.build(ownPid, parentPid, cId.asInt(), CallUpdate.UPDATED, HopperState.DIALLING));
                    // we update asterisk data including our channel ID and its CDR unique
                    sendAsteriskInfo(myUniqueID, myChannelName, cId);
                }
            } else {
                // nope, no way
                callsInProgress.calls.setChannelOwner(myUniqueID, WbtId.EMPTY, AmiChannelOwnership.NON_WOMBAT);
            }
        } else if (aBlock.blockState == BlockResponseState.ASTERISK_ERROR || aBlock.blockState == BlockResponseState.STALE) {
            // For some reason we were unable to fetch this. Sadly.
            callsInProgress.calls.setChannelOwner(myUniqueID, WbtId.EMPTY, AmiChannelOwnership.UNKNOWN);
        }

        // Runs once, whatever the outcome.
        removeThisTask();
    }

    public static DiscoverIfOwnChannelTask build(UnqId uniqueId, ChanId channel) {
        DiscoverIfOwnChannelTask dict = new DiscoverIfOwnChannelTask();
        dict.myChannelName = channel;
        dict.myUniqueID = uniqueId;
        return dict;
    }

    public static DiscoverIfOwnChannelTask build(CallInProgress channelToCheck) {
        return build(channelToCheck.uniqueId, channelToCheck.chanName);
    }

    private void sendAsteriskInfo(UnqId myUniqueId, ChanId myChannel, WbtId cId) {
        logger.info("Sending msg UpdateAsteriskData: Unq: {} Chan: {}", myUniqueId, myChannel);
        console.send(MsgUpdateAsteriskData.build(ownPid, parentPid, cId.asInt(), myChannel.toString(), myUniqueId.toString()));
    }

}
