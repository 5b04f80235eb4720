package ch.garlevan.app.wombat.AMI.Commands.tools;

import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelStatus;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks one originate job as plain state. Callers read currentState, currentStateUpdated and
 * isCallTerminated to learn the outcome. pushMessage and userEvent only log here, so a subclass
 * must override them for commands to be sent or user events to be delivered.
 */
public class AmiDial {

    private static final Logger logger = LoggerFactory.getLogger(AmiDial.class);

    // Track the dialing job state
    public  String      myActionId          = "";
    /**
     * Stays EMPTY until an OriginateResponse reports success, so until then isForMe compares call
     * events against EMPTY.
     */
    public  UnqId       myUniqueId          = UnqId.EMPTY;

    public boolean          isCallOriginated    = false;
    public boolean          isCallExisting      = false;
    public boolean          isCallConnected     = false;
    public boolean          isCallTerminated    = false;

    /**
     * Latest status only. Each sendStatus overwrites it, so a status that has not been read yet is
     * lost when the next one arrives.
     */
    public HopperState      currentState        = HopperState.REQUESTED;
    /**
     * Set true on every sendStatus and never reset in this class, so the reader must clear it
     * after consuming currentState.
     */
    public boolean          currentStateUpdated = false;

    // Information from the call
    public ChanId       myChannel           = ChanId.EMPTY;

    // Dial parameters
    public String                   dialString          = "";
    public String                   extension           = "";
    public String                   context             = "";
    public String                   app_name            = "";
    public String                   app_data            = "";
    public int                      timeout_ms          = 0;
    public String                   callerId            = "";
    public String                   accountCode         = "";
    public String                   wombatId            = "";
    public int                      maxCallLength       = 0;
    public Map<String, String>      additionalVars      = new HashMap<>();
    public String                   callerIdForSecondLeg = "";


    // Setup
    // -----

    /**
     * Helper method to prepare a command extension@context
     *
     * @param dialString
     * @param extension
     * @param context
     */
    public void dialExtCtxt(
            String dialString,
            String extension,
            String context
    )
    {
        this.dialString = dialString;
        this.extension = extension;
        this.context = context;
        this.app_name = "";
        this.app_data = "";
    }

    /**
     * Helper method to execute a dialstring, application, application data
     *
     * @param dialString
     * @param app_name
     * @param app_data
     */
    public void dialApp(
            String dialString,
            String app_name,
            String app_data
    )
    {
        this.dialString = dialString;
        this.extension = "";
        this.context = "";
        this.app_name = app_name;
        this.app_data = app_data;
    }

    /**
     * Optionally prepare timers
     *
     * @param timeoutMS
     * @param maxCallLength
     */
    public void setTimeouts(int timeoutMS, int maxCallLength)
    {
        this.timeout_ms = timeoutMS;
        this.maxCallLength = maxCallLength;
    }

    /**
     * Set account codes for the call
     * @param CID
     * @param CIDLegTwo
     * @param AccountCode
     * @param outboundHopperId
     */
    public void setAccountCodes(
            String CID,
            String CIDLegTwo,
            String AccountCode,
            String outboundHopperId
    )
    {
        callerId = CID;
        accountCode = AccountCode;
        wombatId = outboundHopperId;
        callerIdForSecondLeg = CIDLegTwo;
    }

    /**
     * Add new variables to be added to the command
     *
     * @param m
     */
    public void addVars(Map<String, String> m)
    {
        // Merges into the existing map. A repeated key overwrites the earlier value, and the map
        // is never cleared, so vars carry over to every later originate.
        this.additionalVars.putAll(m);
    }

    /**
     * This causes this task to send the originate command.
     * isCAllExisting will turn to true only when a UNIQUEID is given.
     */
    public void originate()
    {
        // dialExtCtxt and dialApp each blank the other pair of fields, so only one target
        // (extension@context or application) is filled in.
        MgrAction action = MgrAction.Originate(
                makeLocalN(dialString),
                extension,
                context,
                app_name,
                app_data,
                timeout_ms
        );
        action.addParm("CallerID", callerId);
        action.addParm("Account", accountCode);
        // The hopper id variable is only added when one was given; an empty wombatId adds nothing.
        if (wombatId.length()>0) {
            action.addVar("WOMBAT_HOPPER_ID", wombatId);
        }

        // Each entry becomes a channel variable, added after WOMBAT_HOPPER_ID.
        for (String k: additionalVars.keySet()) {
            action.addVar(k, additionalVars.get(k));
        }

        // A value of 0 or less means no absolute limit. Otherwise it is passed as text, e.g. 3600
        // becomes "3600", which Asterisk's TIMEOUT(absolute) reads as seconds.
        if (maxCallLength>0) {
            action.addVar("TIMEOUT(absolute)", "" + maxCallLength);
        }

        // We own the action
        this.myActionId = action.getActionID();
        // Connection and termination flags start clean for this action. isCallExisting and
        // myUniqueId are left as they are.
        this.isCallConnected = false;
        this.isCallTerminated = false;

        // We push the action out
        pushMessage( action );

        // There will be a call
        this.isCallOriginated = true;
    }

    /**
     * Brute tool to hangup the call.
     */
    public void hangup()
    {
        // Targets myChannel, which is still EMPTY until a successful OriginateResponse.
        pushMessage( MgrAction.Hangup(myChannel.toString()) );
    }


    // Receive

    /**
     * Find a local way to match the string.
     * @param str
     * @return
     */
    private String makeLocalN(String str) {
        String nat = str;
        // Here we could do better. That's it for the moment.
        return nat;
    }

    /**
     * This is the point where the manager hands us a parsed block of data that
     * we re-assign to our handlers with the following rules
     *
     * Ignore any Response: Pending
     * Process any Response: Success | Failure
     *
     * When the call has started process any event for its UNIQUEID
     * @param blocks
     */
    public void blockReceived(ResponseBlocks blocks) {
        // Only OK and ASTERISK_ERROR are treated as recoverable. Any other block state ends the
        // task.
        switch( blocks.blockState ) {
            case CALL_EVENT:
                // Events are only meaningful once a successful OriginateResponse has set the
                // unique id and channel.
                if (isCallExisting) {
                    processCallConnectedEvent( blocks );
                } else {
                    logger.error("I do not expect events on calls not existing. Event: {}", blocks);
                }
                break;

            case OK:
            case ASTERISK_ERROR:
                {
                    // Is the block carrying an originate response ?
                    AsteriskResponseBlock aResp = blocks.getEvent(AmiCallEvt.OriginateResponse);
                    // An OK block without an OriginateResponse is just the acknowledgement and
                    // changes nothing.
                    if (aResp != null) {
                        processOriginateResponse(aResp);
                    } else {
                        if (blocks.blockState == BlockResponseState.ASTERISK_ERROR) {
                            // An error without an OriginateResponse reports RS_ERROR but leaves
                            // the task running.
                            sendStatus(HopperState.RS_ERROR);
                        }
                    }
                }
                break;

            default:
                sendStatus(HopperState.RS_ERROR);
                // We have done here - need to clear this task.
                removeThisTask();
        }
    }

    /**
     * This should in theory be filtered already. But anyway we have to
     * make sure that we are processing an event for this job.
     *
     * @param blocks
     * @return
     */
    public boolean isForMe(ResponseBlocks blocks)
    {
        boolean match = false;
        if (blocks.blockState == BlockResponseState.CALL_EVENT) {
            // With events we need to match the UNIQUEID
            AsteriskResponseBlock aBlock = blocks.asList().get(0);
            match = aBlock.getUniqueID().equals(this.myUniqueId);
        } else {
            // With a Response block we match by my actionId
            String aid = blocks.actionId;
            // Action ids are compared ignoring case.
            match = this.myActionId.equalsIgnoreCase( aid );
        }
        return match;
    }

    /**
     * This code is executed for events on an existing call.
     * We check hangups, connection, user events and transfer operations
     * performed by others.
     *
     * @param blocks    Any incoming event affecting our call.
     * @return         True if an event has been processed
     */
    public boolean processCallConnectedEvent(ResponseBlocks blocks)
    {
        // Hangup is checked first and returns at once, so other events in the same group are
        // ignored once the call has ended.
        AsteriskResponseBlock block = blocks.getEvent(AmiCallEvt.Hangup);
        if (block != null) {
            int isdnCode = block.getSafeI("Cause");
            // The Cause field is an ISDN cause code that maps to the final status.
            sendStatus( HopperState.byISDNCode(isdnCode) );
            // The call has terminated - end here
            removeThisTask();
            return true;
        }

        // The isCallConnected guard means CONNECTED and the caller id change happen only once,
        // however many Newstate UP events arrive.
        if (this.isCallExisting && ! this.isCallConnected) {
            // Detect the connection through a Newstate event reporting UP
            AsteriskResponseBlock block2 = blocks.getEvent(AmiCallEvt.Newstate);
            if (block2!=null) {
                AmiChannelStatus status = AmiChannelStatus.byChannelStatus(block2.getSafeI("ChannelState"));
                if (status == AmiChannelStatus.UP) {
                    callIsConnected();
                }
            }
        }

        AsteriskResponseBlock block3 = blocks.getEvent(AmiCallEvt.UserEvent);
        if (block3!=null) {
            // The event name is upper-cased before forwarding.
            String _ue = block3.getSafe("UserEvent").toUpperCase();
            // Loop through all the vars, and send them out
            List<String> filter = Arrays.asList("Event", "Privilege", "UserEvent", "Uniqueid", "Channel", "ChannelState",
                    "ChannelStateDesc", "CallerIDNum", "CallerIDName", "ConnectedLineNum",
                    "ConnectedLineName", "AccountCode", "Context", "Exten", "Priority", "Timestamp", "SequenceNumber",
                    "File", "Line", "Func", "Linkedid", "Language");
            for (String key: block3.getAllKeysBut(filter)) {
                String val = block3.getSafe(key);
                userEvent(_ue, key, val);
            }
            // Returns true even when no keys remain after filtering, so transfer events in the
            // same group are not checked.
            return true;
        }

        block3 = blocks.getEvent(AmiCallEvt.BlindTransfer);
        if (block3!=null) {
            // A transfer reports TRANSFERRED but does not end the task; a later Hangup still does.
            sendStatus(HopperState.TRANSFERRED);
            return true;
        }

        block3 = blocks.getEvent(AmiCallEvt.AttendedTransfer);
        if (block3!=null) {
            sendStatus(HopperState.TRANSFERRED);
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

        // Only "Failure", in any case, counts as failure; every other Response value takes the
        // success path.
        if (response.equalsIgnoreCase("Failure")) {
            // We know that this call Failed
            HopperState sta = HopperState.byChanFrameStatus(reason);
            sendStatus(sta);
            // This job should be definitively removed
            removeThisTask();
            // Logged after the failure is recorded. myUniqueId is normally still EMPTY here, since
            // it is only set on success.
            logger.info("Logging Originate failure: " + myUniqueId + " Reason " + reason + " -> " + sta);
        } else {
            // Success. If the reason maps to CONNECTED then we already have a
            // connected call on the outgoing side

            myUniqueId = block.getUniqueID();
            logger.info("On Originate OK: UniqueID:" + myUniqueId + " - WombatId:" + wombatId + " - AID:" + myActionId);

            myChannel = block.getChannelName();
            // Set before the connection check so that later call events are accepted even if the
            // call is not yet UP.
            this.isCallExisting = true;

            // If the reason already maps to CONNECTED, the call is answered now; otherwise
            // connection is detected later from Newstate UP.
            if (HopperState.byChanFrameStatus(reason) == HopperState.CONNECTED) {
                callIsConnected();
            }

        }
    }

    /**
     * The call has now reached the UP state.
     */
    private void callIsConnected()
    {
        ChanId myChannel = this.myChannel;
        this.isCallConnected = true;
        sendStatus( HopperState.CONNECTED );
        String callerId = callerIdForSecondLeg;
        // The second-leg caller id is only changed when one was configured.
        if (callerId.length()>0) {
            logger.info("Setting callerId for incoming leg {} to {}", myChannel, callerId);
            pushMessage(MgrAction.SetCallerId(myChannel, callerId));
        }
    }

    /**
     * Report for this call is updated.
     * @param state
     */
    private void sendStatus(HopperState state)
    {
        this.currentStateUpdated = true;
        this.currentState = state;
    }

    /**
     * The task is now over
     */
    private void removeThisTask()
    {
        // Only flags the job as finished; the owner has to notice isCallTerminated and drop it.
        this.isCallTerminated = true;
    }

    /**
     * At this level, do not process
     * @param a
     */
    public void pushMessage(MgrAction a) {
        // The base version drops every action after logging it, so nothing reaches Asterisk unless
        // this is overridden.
        logger.error("Ignoring action " + a);
    }

    /**
     * Default implementation. Should be overridden
     * @param evt
     * @param key
     * @param val
     */
    public void userEvent(String evt, String key, String val) {
        logger.info("Ignoring UserEvent " + evt + " " + key + "=" + val);
    }
}
