package ch.garlevan.app.wombat.AMI.Commands.tools;

import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgDialExtension;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgUpdateAsteriskData;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import it.garlevan.tpf.Str;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * DialExtensionTask
 *
 * -----------------------------------------------------------------
 *  Place a call
 * -----------------------------------------------------------------
 *
 *
 * Place a call to an internal extension.
 * Sets up callerID and account code.
 *
 * arguments:
 *  dialstring : a string pointing to a sip device
 *  ext : extension name to dial
 *  ctxt : extension context to dial
 *  timeout : do not try for more than.
 *  maxcall : maximum call length
 *
 */
public class DialExtensionTask_old extends AstManagerTask {

    public static final Logger  logger                  = LoggerFactory.getLogger( DialExtensionTask_old.class );

    /**
     * Only set through build. prepareTask dereferences it, so instances must come from build and
     * then get setup.
     */
    MsgDialExtension    sourceMessage       = null;
    public String       myActionId          = "";
    public UnqId        myUniqueId          = UnqId.EMPTY;
    /**
     * Copied from the source message at build time and used as the id in every status message.
     */
    public int          myHopperId          = 0;
    public boolean      isCallConnected     = false;


    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        // Matches nothing useful until a successful OriginateResponse sets myUniqueId.
        return this.myUniqueId.equals( uid );
    }

    @Override
    public boolean isConcernedOnResponse(String responseAID) {
        // Action ids are compared ignoring case.
        return this.myActionId.equalsIgnoreCase( responseAID );
    }

    @Override
    public String taskName() {
        return "DialExtensions / AID: " + myActionId;
    }


    @Override
    public void prepareTask() {
        MgrAction action = null;
        // Empty application and data make this an extension@context originate.
        action = MgrAction.Originate(
                sourceMessage.dialString,
                sourceMessage.extension,
                sourceMessage.context,
                "",
                "",
                sourceMessage.timeout_ms
        );
        action.addParm("CallerID", sourceMessage.callerId);
        action.addParm("Account", sourceMessage.accountCode);
        // The hopper id variable is only added for positive ids.
        if (sourceMessage.hopperId > 0) {
            action.addVar("WOMBAT_HOPPER_ID", Str.s(sourceMessage.hopperId));
        }

        for (String k: sourceMessage.additionalVars.keySet()) {
            action.addVar(k, sourceMessage.additionalVars.get(k));
        }

        if (sourceMessage.maxCallLength>0) {
            // A value of 0 or less means no absolute call limit; Asterisk reads the value in
            // seconds.
            action.addVar("TIMEOUT(absolute)", "" + sourceMessage.maxCallLength);
        }
        this.isCallConnected = false;

        // We own the action
        this.myActionId = action.getActionID();

        // We push the action out
        cmdQ.push( action );

        // Signal to the queue
        sendStatus(HopperState.REQUESTED);

        // Let's log the request
        logger.info("Originating : {} AID: {}", sourceMessage.dialString, myActionId);
    }

    // Receive

    @Override
    public void runTask(ResponseBlocks blocks) {
        logger.info("BlockState: {}", blocks.blockState);
        switch( blocks.blockState ) {
            case CALL_EVENT:
                // Here "connected" is set by a successful OriginateResponse, not by the channel
                // reaching UP.
                if (isCallConnected) {
                    processCallConnectedEvent( blocks );
                } else {
                    logger.error("I do not expect events on calls not connected. Event: {}", blocks);
                }
                break;

            case OK:
            case ASTERISK_ERROR:
                {
                    // Is the block carrying an originate response ?
                    AsteriskResponseBlock aResp = blocks.getEvent(AmiCallEvt.OriginateResponse);
                    if (aResp != null) {
                        processOriginateResponse(aResp);
                    } else {
                        if (blocks.blockState == BlockResponseState.ASTERISK_ERROR) {
                            // An error without an OriginateResponse reports RS_ERROR but leaves
                            // the task alive.
                            sendStatus(HopperState.RS_ERROR);
                        }
                    }
                }
                break;

            // Any other block state is final: RS_ERROR, then removal.
            default:
                sendStatus(HopperState.RS_ERROR);
                // We have done here - need to clear this task.
                removeThisTask();
        }

    }


    // Others

    public static DialExtensionTask_old build( MsgDialExtension sourceMessage) {
        DialExtensionTask_old dt = new DialExtensionTask_old();
        // build does not call setup, so console and cmdQ stay null until the owner does.
        dt.sourceMessage = sourceMessage;
        dt.myHopperId = sourceMessage.hopperId;
        return dt;
    }

    private void sendStatus(HopperState state) {
        logger.info("Sending msg UpdateCallStatus: {}", state);
        // Every status change is sent straight to the parent as its own message.
        console.send(MsgUpdatedCallStatus.build(
                this.ownPid,
                this.parentPid,
                myHopperId,
                CallUpdate.UPDATED,
                state
        ));
    }

    private void sendAsteriskInfo(UnqId myUniqueId, ChanId channelName) {
        logger.info("Sending msg UpdateAsteriskData: Unq: {} Chan: {}", myUniqueId, channelName);
        console.send(
            MsgUpdateAsteriskData.build(
                ownPid,
                parentPid,
                myHopperId,
                channelName.toString(),
                myUniqueId.toString()
            )
        );
    }

    /**
     * When the call is connected there is more options we can process.
     * We check hangups and user events.
     *
     * This should in theory be filtered already. But anyway we have to
     * make sure that we are processing an event for this job.
     *
     * @param blocks
     * @return
     */
    public boolean processCallConnectedEvent(ResponseBlocks blocks)
    {
        AsteriskResponseBlock block = blocks.getEvent(AmiCallEvt.Hangup);
        // Hangup is checked first and ends the task, so other events in the same group are not
        // processed.
        if (block != null) {
            int isdnCode = block.getSafeI("Cause");
            sendStatus( HopperState.byISDNCode(isdnCode) );
            // The call has terminated - end here
            removeThisTask();
            return true;
        }

        AsteriskResponseBlock block3 = blocks.getEvent(AmiCallEvt.UserEvent);
        if (block3!=null) {
            String _ue = block3.getSafe("UserEvent").toUpperCase();
            UnqId uid = block3.getUniqueID();
            // User events are only forwarded when the unique id is found among calls in progress.
            // Otherwise they are dropped, yet true is still returned.
            CallInProgress cip = callsInProgress.fetchChannelIfExistsByUNQ(uid);
            if (cip != null) {
                // The hopper id comes from the call store entry, not from myHopperId.
                int hid = cip.wombatId.asInt();
                // Loop through all the vars, and send them out
                List<String> filter = Arrays.asList("Event", "Privilege", "UserEvent", "Uniqueid");
                for (String key: block3.getAllKeysBut(filter)) {
                    String val = block3.getSafe(key);
                    logger.info("userevent " + _ue + " #" + hid + " " + key + ": " + val);
                    // One message is sent for each key
                    console.send(
                            MsgRecdCustomEvt.build(
                                this.ownPid,
                                this.parentPid,
                                _ue,
                                hid,
                                uid.toString(),
                                key,
                                val
                            )
                    );
                }
            }
            return true;
        }

        return false;
    }

    /**
     * If we reach this point AsteriskResponseBlock contains an OriginateResponse.
     * Policy is to look at the REASON and extract the UNIQUE ID
     * @param block
     */
    public void processOriginateResponse(AsteriskResponseBlock block)
    {
        // if the response tells us that a failure has occurred
        // then we need to turn this call to be completed

        // Look at the failure reason.
        String response = block.getSafe("Response");
        int reason = block.getSafeI("Reason");

        // Only "Failure", in any case, is a failure; anything else is taken as success.
        if (response.equalsIgnoreCase("Failure")) {
            // We know that this call Failed
            HopperState sta = HopperState.byChanFrameStatus(reason);
            sendStatus(sta);
            // This job should be definitively removed
            removeThisTask();
            logger.info("Logging Originate failure: " + myUniqueId + " Reason " + reason + " -> " + sta);
        } else {
            // Success: the call is considered connected

            myUniqueId = block.getUniqueID();
            logger.info("On Originate OK: UniqueID:" + myUniqueId + " - WombatId:" + myHopperId + " - AID:" + myActionId);
            // Success is treated as connected immediately, without waiting for the channel to
            // reach UP.
            isCallConnected = true;
            sendStatus(HopperState.CONNECTED);

            // Get the channel number and assign the callerId
            ChanId chan = block.getChannelName();
            // Channel and unique id are reported after the CONNECTED status.
            sendAsteriskInfo(myUniqueId, chan);
            String callerId = sourceMessage.callerIdForSecondLeg;
            // The second-leg caller id is only set when one was configured.
            if (callerId.length()>0) {
                logger.info("Setting callerId for incoming leg {} to {}", chan, callerId);
                MgrAction a1 = MgrAction.SetCallerId(chan, callerId);
                // Pushed to the front of the queue so the caller id change goes out before
                // commands already waiting.
                cmdQ.pushInFront(a1);
            }
        }
    }

}
