package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AmiDial;
import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgRecdCustomEvt;
import ch.garlevan.app.wombat.messages.MsgReverseDialExtension;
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
 *  This handles a reverse dial - i.e. a call-back originating
 *  from a given number to a given extension.
 *  This of course is quite easy to handle by simply dialing the 
 *  first leg (when it picks up, I call second leg), but it does
 *  not allow me to be precise. Suppose that the first leg does not
 *  get an answer after 30 seconds, then keep trying for more, but 
 *  do not waste time and money on the second leg. I therefore 
 *  have to be a little more precise.
 * 
 *  Let's do a 2nd leg dial which gets originated only after the
 *  first leg picks up and we *know* that the caller will get the call.
 */
public class ReverseDialExtensionTask extends AstManagerTask {
    public static final Logger logger = LoggerFactory.getLogger(ReverseDialExtensionTask.class);
    
    MsgReverseDialExtension sourceMessage = null;
    
    public AmiDial agentDial = new AmiDial() {
        @Override
        public void pushMessage(MgrAction mgrA) {
            // Both legs use push, not pushInFront, so their originates are queued behind any
            // pending commands.
            cmdQ.push(mgrA);
        }
        
        @Override
        public void userEvent(String channel, String uniqueId, String userEvent) {
            logger.error("userevent on AGENT LEG - skipping " + channel + " #" + wombatId+" "+uniqueId + ": " + userEvent);
        }
    };
    
    
    public AmiDial calleeDial = new AmiDial() {
        @Override
        public void pushMessage(MgrAction mgrA) {
            cmdQ.push(mgrA);
        }
        
        
        @Override
        public void userEvent(String channel, String uniqueId, String userEvent)  {
            logger.info("userevent " + channel + " #" + wombatId+" "+uniqueId + ": " + userEvent);
            // Only user events on the callee leg are forwarded to Wombat. Those on the agent leg
            // are logged and skipped.
            console.send( MsgRecdCustomEvt.build(ownPid, parentPid, channel, U.cint(wombatId), myUniqueId.toString(), uniqueId, userEvent) );
        }
    };
    

    // The hook telling us which tasks accept which messages
    @Override
    public boolean isConcernedOnUid(UnqId u) {
        return (agentDial.myUniqueId.equals(u) || calleeDial.myUniqueId.equals(u));
    }    
    
    
    @Override
    public boolean isConcernedOnResponse(String ActionID) {
        // One task serves two originates, so a response is accepted if it matches either leg's
        // ActionID.
        return (agentDial.myActionId.equalsIgnoreCase(ActionID) || calleeDial.myActionId.equalsIgnoreCase(ActionID));
    }


    @Override
    public String taskName() {
        return "ReverseDialExtension / AID: " + agentDial.myActionId +"-"+ calleeDial.myActionId;
    }

            
    // We start the two chained calls.
    // AMI will run an originate to the caller,
    // and on success will come back with another originate.
    @Override
    public void prepareTask() {
        // Run the originate
        
        agentDial.dialApp(sourceMessage.agentChannel, "MusicOnHold", "");
        // Timeouts of zero are passed to the agent leg, while the callee leg gets the caller's
        // timeout and maximum call length.
        agentDial.setTimeouts(0, 0);
        agentDial.setAccountCodes(sourceMessage.callerIdForSecondLeg,"","","");
        agentDial.addVars(sourceMessage.additionalVars);
        
        // Second leg - the channel to bridge to is set once the agent leg connects.
        calleeDial.dialApp(sourceMessage.dialString, "Bridge", "**TO*BE*SPECIFIED**");
        calleeDial.setTimeouts(sourceMessage.timeout_ms, sourceMessage.maxCallLength);
        calleeDial.setAccountCodes(
                sourceMessage.callerId, 
                "",
                sourceMessage.accountCode,
                Str.s(sourceMessage.hopperId) );
        calleeDial.addVars(sourceMessage.additionalVars);
                
        // originate the reverse dial
        agentDial.originate();
        sendStatus(HopperState.RD_AGENTREQ);
        logger.info("Originating 1st leg: {} AID: {}", sourceMessage.dialString, agentDial.myActionId);
    }

    
    @Override
    public void runTask(ResponseBlocks blocks) {
        
        logger.info("BlockState: {}", blocks.blockState);
        // Any block not matched by the agent leg is given to the callee leg.
        if (agentDial.isForMe(blocks))  {
            agentDial.blockReceived(blocks);
            if (agentDial.currentStateUpdated) {
                agentDial.currentStateUpdated = false;
                // We have a rescheduled call!
                if (HopperState.isReschedule(agentDial.currentState)) {
                    // Once the callee leg has started, agent-leg changes are no longer reported to
                    // Wombat.
                    if (calleeDial.isCallOriginated==false) {
                        sendStatus(HopperState.RS_NOAGENT);
                    }
                } else {
                    if (calleeDial.isCallOriginated==false) {
                        // Only REQUESTED, CONNECTED and TERMINATED can be rewritten; any other
                        // agent state throws here.
                        sendStatus(rewriteAgentState(agentDial.currentState));
                        if (agentDial.currentState==HopperState.CONNECTED) {
                            calleeDial.app_data = agentDial.myChannel.toString();
                            calleeDial.originate();
                        }
                    }
                }
            }
        } else {
            calleeDial.blockReceived(blocks);
            if (calleeDial.currentStateUpdated) {
                sendStatus(calleeDial.currentState);
                calleeDial.currentStateUpdated = false;
                if (calleeDial.currentState==HopperState.CONNECTED) {
                    sendAsteriskInfo(calleeDial.myUniqueId, calleeDial.myChannel);
                }
                // When the callee leg ends or is rescheduled, the agent leg is hung up so it does
                // not stay on hold music.
                if ( HopperState.isReschedule(calleeDial.currentState)
                        ||
                     (calleeDial.currentState==HopperState.TERMINATED) ) {
                    agentDial.hangup();
                }
            }
        }
        
        // Are we done?
        if (    (agentDial.isCallTerminated && calleeDial.isCallOriginated==false)
                ||
                (calleeDial.isCallTerminated)
                ) {
            removeThisTask();
        }
        
    }
    
    
    public HopperState rewriteAgentState(HopperState state) {
        switch (state) {
            case REQUESTED:
                return HopperState.RD_AGENTREQ;
            case CONNECTED:
                // A connected agent leg is reported as REQUESTED, because the callee is only being
                // dialled at that point.
                return HopperState.REQUESTED;
            case TERMINATED:
                // agent did not answer
                return HopperState.RS_NOAGENT;
            default:
                throw new IllegalArgumentException("Unknown state "+state);
        }
    }
    
    
    public static ReverseDialExtensionTask build(MsgReverseDialExtension msg) {
        ReverseDialExtensionTask out = new  ReverseDialExtensionTask();
        out.sourceMessage  = msg;
        return out;
    }

    // Update Wombat about the state of the call!
    private void sendStatus(HopperState hstate) {
        logger.info( "Sending msg UpdateCallStatus: {}", hstate);
        console.send( MsgUpdatedCallStatus.build(
                ownPid,
                parentPid,
                sourceMessage.hopperId,
                CallUpdate.UPDATED,
                hstate                
                )
            );        
    }
    
    private void sendAsteriskInfo(UnqId ast, ChanId chan) {
        logger.info("Sending msg UpdateAsteriskData: Unq: {} Chan: {}", ast, chan);
        console.send( MsgUpdateAsteriskData.build(
            ownPid,
            parentPid, 
            sourceMessage.hopperId, 
            chan.toString(), 
            ast.toString())
       );
    }

            
}
