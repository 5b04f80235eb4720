/*
 * Rebuilds the live queue data kept in callsInProgress from an Asterisk QueueStatus reply, either
 * for every queue or for the single queue chosen at build time. prepareTask sends the action and
 * remembers its action ID. On an OK reply, runTask parses the events into a temporary map of
 * LiveQueue objects and hands each one to callsInProgress.queues.update. The task removes itself
 * after the first reply it is given, whatever that reply's state.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.CallInProgressHandler;
import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import it.garlevan.tpf.U;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Synchronizes Asterisk to our call list,
 *  by reading the info from asterisk and adding it to the CIPH.
 * 
 */
public class QueueSyncTask extends AstManagerTask {
    public static final Logger logger = LoggerFactory.getLogger(QueueSyncTask.class);
    
    public String myActionId = "";
    public ChanId  myChannelId= ChanId.EMPTY;
    public MgrAction doShowQueues = null;
    
    // We might want to set a specific queue instead of lotsa
    private String forQueue = "";
    
    @Override
    public boolean isConcernedOnResponse(String ActionID) {
        return myActionId.equalsIgnoreCase(ActionID);
    }        

    
    @Override
    public String taskName() {
        return "QueueSyncTask / AID: " + myActionId;
    }

            
    @Override
    public void prepareTask() {
        // Reset the queues data
        if (forQueue.isEmpty()) {
            // Only a full sync wipes the stored queues first. A single-queue sync leaves every
            // other queue as it was.
            callsInProgress.queues.resetQueues();
            doShowQueues = MgrAction.QueueStatus();
        } else {
            doShowQueues = MgrAction.QueueStatusForQ(forQueue);            
        }
        myActionId = doShowQueues.getActionID();
        cmdQ.pushInFront(doShowQueues);        
    }
    
    
    @Override
    public void runTask(ResponseBlocks blocks) {
        // A non-OK reply leaves the stored queues untouched, which after a full sync means they
        // stay reset.
        if (blocks.blockState == BlockResponseState.OK) {
            Map<String, LiveQueue> queues = prepareQueueStats(blocks);
            copyQueueStatsToCIPH(queues);
        }
        removeThisTask();
    }


    
    public static QueueSyncTask buildForAllQueues() {
        return buildForQueue("");
    }
    
    public static QueueSyncTask buildForQueue(String forQueue) {
        QueueSyncTask o = new QueueSyncTask();
        o.forQueue = forQueue;
        return o;
    }

    
    private Map<String, LiveQueue> prepareQueueStats(ResponseBlocks blocks) {
        // Populate data in a temporary structure
        Map<String, LiveQueue> out = new HashMap<String, LiveQueue>();
        for (AsteriskResponseBlock ars : blocks.asList() ) {
            String eventName = ars.getEvent();
            String queueName = ars.getSafe("Queue");
            // A QueueParams event starts a fresh LiveQueue. A second one with the same name
            // replaces the first and drops whatever was collected for it.
            if (eventName.equalsIgnoreCase("QueueParams") ) {
                LiveQueue lq = new LiveQueue();
                lq.name = queueName;
                out.put(lq.name, lq);
            }

            if (eventName.equalsIgnoreCase("QueueMember") ) {
                // Members and waiting calls are kept only if their queue's QueueParams event came
                // earlier in the reply. For example, a QueueMember for queue sales that arrives
                // before the sales QueueParams is dropped.
                if (out.containsKey(queueName)) {
                    int status = U.cint(ars.getSafe("Status"));
                    int paused = U.cint(ars.getSafe("Paused"));
                    String theAgent = CallInProgressHandler.getAgent(ars);
                    AgentQState aqs = LiveQueue.getState(status, paused);
                    out.get(queueName).setAgentState(theAgent, aqs);                                        
                }
            }
            
            // Process a QueueEntry
            if (eventName.equalsIgnoreCase("QueueEntry")) {
                if (out.containsKey(queueName)) {
                    UnqId uid = ars.getUniqueID();
                    out.get(queueName).queueCall(uid);
                }
            }
        }
        return out;
    }
    
    
    private void copyQueueStatsToCIPH(Map<String, LiveQueue> queues) {
        for (LiveQueue q : queues.values()) {
            callsInProgress.queues.update(q);
        }
        // The map is local to this sync and is emptied once its queues have been handed over.
        queues.clear();
    }
    
}
