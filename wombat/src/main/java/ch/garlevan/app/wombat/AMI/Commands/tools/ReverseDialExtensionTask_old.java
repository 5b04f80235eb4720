/*
 * Runs a two-leg reverse dial as a manager task. prepareTask originates the agent channel into
 * MusicOnHold. runTask routes each response by block state, and the agent leg's OriginateResponse
 * triggers a second originate that dials the callee and bridges it to the recorded agent channel.
 * Once the callee leg succeeds, call events are handled for hangup and custom user events.
 * dialingAgentsLeg, isCallConnected and myActionId carry the state between steps, so build must
 * supply the source message before prepareTask runs.
 */
package ch.garlevan.app.wombat.AMI.Commands.tools;

import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgReverseDialExtension;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverse dialer (agent delegation).
 *
 * When receiving a MsgReverseDialExtension, the agent channel is called first
 * and put on Music on Hold; once it answers, the callee is dialed and bridged
 * to the agent channel.
 */
public class ReverseDialExtensionTask_old extends AstManagerTask {

    public static final Logger logger = LoggerFactory.getLogger(ReverseDialExtensionTask_old.class);

    /**
     * Set only by build; prepareTask and the agent-leg handler read its channel, caller ids,
     * timeouts and variables.
     */
    MsgReverseDialExtension sourceMessage = null;
    /**
     * Replaced when the callee originate is queued, so from then on only responses for the second
     * action match.
     */
    public String myActionId = "";
    public UnqId unqCalleeLeg = UnqId.EMPTY;  // The unqid of the callee leg
    public UnqId unqAgentLeg = UnqId.EMPTY;  // The unqid of the agent leg
    public int myHopperId = 0;
    public boolean isCallConnected = false;
    /**
     * True while the first originate is outstanding; runTask uses it to pick which
     * OriginateResponse handler runs.
     */
    public boolean dialingAgentsLeg = true;
    /**
     * Filled from the agent leg's OriginateResponse; it is the bridge target and the channel hung
     * up when the call ends or the callee leg fails.
     */
    public ChanId agentChannelId = ChanId.EMPTY;
    public ChanId calleeChannelId = ChanId.EMPTY;

    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        return unqCalleeLeg.equals(uid);
    }

    @Override
    public boolean isConcernedOnResponse(String aid) {
        // Compared without regard to case.
        return myActionId.equalsIgnoreCase(aid);
    }

    @Override
    public String taskName() {
        return "ReverseDialExtension / AID: " + myActionId;
    }

    @Override
    public void prepareTask() {
        // An empty exten and context, with application "MusicOnHold", holds the agent on music.
        // Timeout 0 leaves out the Timeout parameter.
        MgrAction cmd = MgrAction.Originate(sourceMessage.agentChannel, "", "", "MusicOnHold", "", 0);
        cmd.addParm("CallerID", sourceMessage.callerIdForSecondLeg);

        // Append the additional channel vars to this command
        for (String key : sourceMessage.additionalVars.keySet()) {
            cmd.addVar(key, sourceMessage.additionalVars.get(key));
        }

        isCallConnected = false;
        dialingAgentsLeg = true;
        // The id is read after Originate has generated it and before the push, so the first
        // response can be matched to this task.
        myActionId = cmd.getActionID();
        cmdQ.push(cmd);
        sendStatus(HopperState.RD_AGENTREQ);
        logger.info("Originating 1st leg: {} AID: {}", sourceMessage.dialString, myActionId);
    }

    @Override
    public void runTask(ResponseBlocks response) {

        AsteriskResponseBlock block;

        logger.info("BlockState: {}", response.blockState);

        switch (response.blockState) {

            // We received the originate response. 
            case OK:
            // OK and ASTERISK_ERROR share this path: if the block carries an OriginateResponse,
            // the leg flag decides the handler. Without one, OK just keeps waiting, while
            // ASTERISK_ERROR reports RS_ERROR and ends the task.
            case ASTERISK_ERROR:
                block = response.getEvent(AmiCallEvt.OriginateResponse);
                if (block != null) {
                    // CASE : AGENT'S PHONE DIALING
                    if (dialingAgentsLeg) {
                        processOriginateResponse_agentLeg(block);
                        break;
                    } else {
                        // CASE : CALLEE'S DIALING
                        processOriginateResponse_calleeLeg(block);
                        break;
                    }
                } else {
                    if (response.blockState == BlockResponseState.ASTERISK_ERROR) {                        
                        sendStatus(HopperState.RS_ERROR);
                        removeThisTask();
                    }
                }
                break;

            // Call events count only after the callee leg is connected; before that they are
            // logged and ignored.
            case CALL_EVENT:
                if (isCallConnected) {
                    processCallConnectedEvent(response);
                } else {
                    // Nothing to do if the agent leg is still dialing
                    logger.info("Event from the agent leg. Doing nothing. Event: {}", response);
                }
                break;

            // We are just waiting for messages                    
            case IN_PROGRESS:
            case STALE:
                break;

            // Any other block state reports RS_ERROR and removes the task.
            default:
                sendStatus(HopperState.RS_ERROR);
                removeThisTask();
                break;

        }

    }

    /**
     * Copies the hopper id so status messages can be tagged before prepareTask runs.
     */
    public static ReverseDialExtensionTask_old build(MsgReverseDialExtension mr) {
        ReverseDialExtensionTask_old rdt = new ReverseDialExtensionTask_old();
        rdt.sourceMessage = mr;
        rdt.myHopperId = mr.hopperId;
        return rdt;
    }

    /**
     * Send CallStatus Update message
     */
    private void sendStatus(HopperState newState) {
        logger.info("Sending msg UpdateCallStatus: {}", newState);
        console.send(MsgUpdatedCallStatus.build(ownPid, parentPid, myHopperId, CallUpdate.UPDATED, newState));
    }

    /**
     * Send UNQ <-> Wombat update message
     */
    private void sendAsteriskInfo(UnqId unqId, ChanId chanId) {
        logger.info("Sending msg UpdateAsteriskData: Unq: {} Chan: {}", unqId, chanId);
        console.send(MsgUpdateAsteriskData.build(ownPid, parentPid, myHopperId, chanId.toString(), unqId.toString()));
    }

    /**
     * Returns true when it handled a Hangup or UserEvent block, false otherwise. runTask ignores
     * the result.
     */
    public boolean processCallConnectedEvent(ResponseBlocks r) {
        // HANGUP on the callee leg
        AsteriskResponseBlock block = r.getEvent(AmiCallEvt.Hangup);
        if (block != null) {
            // The Cause field is mapped to a hopper state through the ISDN code table.
            sendStatus(HopperState.byISDNCode(block.getSafeI("Cause")));
            // Hang up the agent leg as well.
            MgrAction cmd = MgrAction.Hangup(agentChannelId.toString());
            cmdQ.push(cmd);
            removeThisTask();
            return true;
        }

        // We received a user event caught via the dialplan by some custom dialplan code
        // UserEvent: WOMBAT_CUSTOM_EVENT
        // Hopper_id: 2817
        // Context: macro-stdexten
        // Extension: 3302
        // Caller_ID: 3302
        // Caller_IDNum: 3302
        // Caller_IDName: 3302
        // CallRingTime: 800
        // CallRingDone: 1
        block = r.getEvent(AmiCallEvt.UserEvent);
        if (block != null) {

            String eventName = block.getSafe("UserEvent").toUpperCase();
            UnqId uid = block.getUniqueID();
            CallInProgress call = callsInProgress.fetchChannelIfExistsByUNQ(uid);

            if (call != null) {
                // Each remaining key is forwarded as its own MsgRecdCustomEvt, so an event with
                // five extra keys sends five messages. Nothing is sent when no call in progress
                // matches the unique id, yet true is still returned.
                for (String key : block.getAllKeysBut(Arrays.asList("Event", "Privilege", "UserEvent", "Uniqueid"))) {
                    String val = block.getSafe(key);
                    logger.info("userevent " + eventName + " " + call.wombatId + " " + key + ": " + val);
                    console.send(MsgRecdCustomEvt.build(ownPid, parentPid, eventName, call.wombatId.asInt(), uid.toString(), key, val));
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Called when the agent leg is getting connected. If success, place call to number.
     */
    public void processOriginateResponse_agentLeg(AsteriskResponseBlock block) {

        String response = block.getSafe("Response");
        int error = block.getSafeI("Reason");

        // "Failure" is matched without regard to case; any other Response value counts as the
        // agent answering.
        if (response.equalsIgnoreCase("Failure")) {
            sendStatus(HopperState.RS_NOAGENT);
            removeThisTask();
            logger.info("Logging Originate failure on agents leg: " + unqCalleeLeg + " Reason " + error + " -> " + HopperState.RS_NOAGENT);
        } else {

            unqAgentLeg = block.getUniqueID();
            agentChannelId = block.getChannelName();

            logger.info("On Agent Originate OK: " + "UniqueID:" + unqAgentLeg + " - WombatId:" + myHopperId + " - AID:" + myActionId + " - Ch: " + agentChannelId);

            // Now, we can start the second leg of our call
            isCallConnected = false;

            // The Bridge application gets the agent channel name as its data, so the callee is
            // joined to the held agent leg. Timeout is added only when timeout_ms is positive.
            MgrAction cmd = MgrAction.Originate(sourceMessage.dialString, "", "", "Bridge", agentChannelId.toString(), sourceMessage.timeout_ms);
            cmd.addParm("CallerID", sourceMessage.callerId);
            cmd.addParm("Account", sourceMessage.accountCode);
            // The hopper id variable is set only for positive ids.
            if (sourceMessage.hopperId>0) {
                cmd.addVar("WOMBAT_HOPPER_ID", Str.s(sourceMessage.hopperId));
            }
            // Append the additional channel vars to this command
            for (String key : sourceMessage.additionalVars.keySet()) {
                cmd.addVar(key, sourceMessage.additionalVars.get(key));
            }

            // A positive maxCallLength sets TIMEOUT(absolute) on the callee channel.
            if (sourceMessage.maxCallLength > 0) {
                cmd.addVar("TIMEOUT(absolute)", "" + sourceMessage.maxCallLength);
            }

            isCallConnected = false;
            // Cleared before the push so that the next OriginateResponse goes to the callee-leg
            // handler.
            dialingAgentsLeg = false;
            myActionId = cmd.getActionID();
            cmdQ.push(cmd);
            sendStatus(HopperState.REQUESTED);
            logger.info("Originating callee leg: {} AID: {}", sourceMessage.dialString, myActionId);
        }
    }

    /**
     * Called when the originate response of the callee leg, bridged to the agent leg, arrives.
     */
    public void processOriginateResponse_calleeLeg(AsteriskResponseBlock block) {
        String response = block.getSafe("Response");
        int error = block.getSafeI("Reason");

        if (response.equalsIgnoreCase("Failure")) {
            // The Reason code becomes a hopper state through the channel frame status mapping.
            HopperState next = HopperState.byChanFrameStatus(error);
            sendStatus(next);
            // Hang up the agent leg, still held on music.
            MgrAction cmd = MgrAction.Hangup(agentChannelId.toString());
            cmdQ.push(cmd);
            removeThisTask();
            logger.info("Logging Originate failure: " + unqCalleeLeg + " Reason " + error + " -> " + next);
        } else {
            // Storing this id makes isConcernedOnUid match the callee leg, so its Hangup and
            // UserEvent blocks reach processCallConnectedEvent.
            unqCalleeLeg = block.getUniqueID();
            logger.info("On Originate OK: UniqueID:" + unqCalleeLeg + " - WombatId:" + myHopperId + " - AID:" + myActionId);
            isCallConnected = true;
            sendStatus(HopperState.CONNECTED);
            sendAsteriskInfo(unqCalleeLeg, block.getChannelName());

        }
    }
}
