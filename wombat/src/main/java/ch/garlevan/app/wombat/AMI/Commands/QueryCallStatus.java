package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;
import ch.garlevan.app.wombat.messages.MsgUpdatedCallStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelStatus;
import ch.garlevan.app.wombat.ui.shared.enums.CallUpdate;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Queries the status of a given channel.
 * 
 *  This is done via a Status request after a script has lost 
 *  track of a given channel.
 * 
 */
public class QueryCallStatus extends AstManagerTask {
    public static final Logger logger = LoggerFactory.getLogger(QueryCallStatus.class);
    MsgQueryCallStatus msg = null;
    public String myActionID = "";
    
    public WbtId wombatIdToUse = WbtId.EMPTY;
    public ChanId channelNameToUse = ChanId.EMPTY;
    
    @Override
    public boolean isConcernedOnResponse(String ActionID) {
        // An empty ActionID means no Status request has been sent yet, so no response may be
        // claimed before that.
        if (myActionID.length()>0) {
            return myActionID.equalsIgnoreCase(ActionID);
        } else return false;
    }
    
    
    public void queryChannelForCall(CallInProgress CIP) {
        queryChannelByChName(CIP.chanName);
    }
    
    
    public void queryChannelByChName(ChanId channelName) {
        MgrAction st = MgrAction.StatusForChannel(channelName);
        // The ActionID is stored before the request is queued, so the reply can be matched in
        // isConcernedOnResponse.
        myActionID = st.getActionID();
        // This goes in front of the command queue, so the status request is not delayed behind
        // queued work.
        cmdQ.pushInFront(st);
    }
    

    @Override
    public String taskName() {
        // This reads msg directly, so it must only be called on instances made through build();
        // with msg still null it throws.
        return "QueryCallStatus / Channel:"+msg.getChannelId()+" W#"+msg.getWombatId();
    }

    @Override
    public void prepareTask() {
        // Search for this channel - give up if the channel
        // has be filtered out and cannot be mapped to WombatId
        WbtId wid = WbtId.build(msg.getWombatId());
        ChanId chanToSearch = ChanId.build(msg.getChannelId());
        
        if (chanToSearch.isValid()) {
            searchCallByChannelName(chanToSearch, wid);
        } else {
            // We do not have a channel name - nor the asterisk unique id,
            // so the only chance is to search by WombatId in live calls
            logger.info("Searching for call without channelName....");
            CallInProgress c = callsInProgress.calls.fetchChannelIfExistsByWombatId(wid);
            if ( c == null ) {
                logger.info("Trying on callsJustClosed....");
                c = callsInProgress.getCallJustTerminatedByWombatId(wid);                
            }
            // A call found by WombatId is only usable if it carries a valid channel name, because
            // every later lookup and the Status request need one.
            if (c!=null && c.chanName.isValid()) {
                // We found the channel to search...  :)
                searchCallByChannelName(c.chanName, wid);
            } else {
                logger.error("I have no related ChannelName for wombatId " + wid + " -  forcing to LOST");
                updateWombatLost();
            }
        }               
    }
    
    
    private void searchCallByChannelName(ChanId chanToSearch, WbtId wid) throws IllegalAccessError {
        
        // These are stored before any branch, because runTask reads channelNameToUse after
        // Asterisk answers.
        channelNameToUse = chanToSearch;
        wombatIdToUse    = wid;
        
        // We have a channel name - so ahead
        CallInProgress c = callsInProgress.calls.fetchChannelIfExistsByChName(chanToSearch);
        // When the lookup by name fails, the WombatId is tried, so a channel that was renamed can
        // still be found.
        if (c == null) {
            c = callsInProgress.calls.fetchChannelIfExistsByWombatId(wid);
            if (c!=null) logger.warn("Found different channel name - likely masquerading. {}", c);            
        }
        
        if (c!=null)  {
            // Found it - inspect the channel for activity
            if (c.isJustUpdated() ) {
                // It has just been changed - so I suppose that there's still something
                if (wombatIdToUse.isValid()) {
                    // A recently updated channel is reported from local state and the task ends
                    // without asking Asterisk.
                    sendMsg(wombatIdToUse, CallUpdate.UPDATED, HopperState.byAmiChannelState(c.status));
                    removeThisTask();
                } else {
                    logger.error("I cannot do much without a WombatId - channel {} ", chanToSearch);
                    removeThisTask();
                }
            } else {
                // Status too old - let's see what's in asterisk
                queryChannelForCall(c);
            }
        } else {
            // We have no such channel at the moment
            // Try looking in the just terminated heap
            c = callsInProgress.getCallJustTerminatedByChannelName(chanToSearch);
            // A channel that is known to have just terminated is answered with NO_NEWS rather than
            // LOST.
            if (c!=null) {
                // We have a call which we had before - so ahead and say
                // Wombat that "we know nothing about it"
                updateWombatNoNews();
            } else {
                // We never heard about such a channel - suppose it was old
                // Let's search in asterisk
                queryChannelByChName(chanToSearch);
            }
        }        
        
    }

    
    @Override
    public void runTask(ResponseBlocks blocks) {
        
        switch (blocks.blockState) {
    
            case OK:
                // We probably have a channel with that name...
                AsteriskResponseBlock status = blocks.getEvent(AmiCallEvt.Status);
                // Wombat is updated first, before local state changes, so it gets the Asterisk
                // state even when the local entry is stale.
                AmiChannelStatus acs = AmiChannelStatus.byName( status.getChanStateDescription() );
                
                // Why??? Asterisk does not update well.
                // We send the message regardless what we do now,
                // because on next status check we can get a nice call
                sendMsg(WbtId.build(msg.getWombatId()), CallUpdate.UPDATED, HopperState.byAmiChannelState(acs));
                
                CallInProgress c = callsInProgress.calls.fetchChannelIfExistsByChName(channelNameToUse);
                // If no live entry matches, a WOMBAT-owned entry is created from the Asterisk
                // unique id. Its timestamps are zeroed and its uniqueId is reset to EMPTY.
                if (c == null) {
                    UnqId uid = status.getUniqueID();
                    c=callsInProgress.fetchOrCreateChannelByUNQ(uid);                    
                    c.wombatId = WbtId.build(msg.getWombatId());
                    c.chanName = channelNameToUse;
                    c.owner = AmiChannelOwnership.WOMBAT;

                    // We're now good for the main data
                    c.connectedAt = 0;
                    c.startedAt = 0;
                    c.uniqueId = UnqId.EMPTY;
                }                
                c.status = acs;
                c.updateLastHeard();
                break;

            case ASTERISK_ERROR:
            case STALE:
                // We were unable to find the channel, or the response block
                // is stale and rotten. Let's see what we can do...            
                // Check the CallInProgressHandler HashTable of Lost Calls,
                // to see if it was there...
                CallInProgress lostCall = callsInProgress.getCallJustTerminated(WbtId.build(msg.getWombatId()), null, channelNameToUse);
                CallInProgress anotherChance = callsInProgress.calls.fetchChannelIfExistsByWombatId(WbtId.build(msg.getWombatId()));
                // A match among just-terminated calls means the call existed and ended, so NO_NEWS
                // is sent instead of LOST.
                if (lostCall != null) {   
                    logger.info("Call possibly lost found in just-terminated: #{}", lostCall);
                    updateWombatNoNews();
                } else {
                    logger.info("Received block  in state {}", blocks.blockState );
                    logger.error("#{} Before call lost: {} Live? {} ", msg.getWombatId(), channelNameToUse, anotherChance);
                    logger.info("Call status: {}", callsInProgress.getStatus( true ));
                    updateWombatLost();
                }
                break;
                
            default:
                logger.error("Block in state "+blocks.blockState);
                
        }
        // The task is removed after every response, whatever its state, even when the helpers
        // above already removed it.
        removeThisTask();
    }
    
    
    public void sendMsg(WbtId id, CallUpdate status, HopperState hs) {
        // Send response back to Wombat...
        console.send(MsgUpdatedCallStatus.build(msg.getToPid(), msg.getFromPid(), id.asInt(), status, hs));
    }
    
    
    public static QueryCallStatus build(MsgQueryCallStatus msg) {
        QueryCallStatus out = new QueryCallStatus();
        out.msg = msg;
        return out;
    }

    private void updateWombatNoNews() {
        sendMsg(WbtId.build(msg.getWombatId()), CallUpdate.NO_NEWS, HopperState.UNKNOWN);
        removeThisTask();            
    }
    
    private void updateWombatLost() {
        sendMsg(WbtId.build(msg.getWombatId()), CallUpdate.LOST, HopperState.TERMINATED);
        removeThisTask();                    
    }
    
}
