/*
 * Listens to every call event and, on a queue AgentConnect, links a call known to this program to
 * the queue member that took it. The original unique id is looked up in the shared
 * calls-in-progress store. If that entry holds a valid wombat id, the parent gets a queue-call
 * update and the actions returned by the call's connectAgentOnQueue are appended to the command
 * queue. The bridged agent channel is then recorded as not belonging to this program. The task
 * never removes itself and never queues follow-up tasks.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueCall;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.AmiQueueEvt;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;

import it.garlevan.tpf.Str;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks queue AgentConnect events and connects Wombat calls
 * to the agent they were sent to.
 */
public class DiscoverQueueConnectsTask extends AstManagerTask {

    public final static Logger logger = LoggerFactory.getLogger(DiscoverQueueConnectsTask.class);
    AstManagerTask taskToBeQueued = null;

    public DiscoverQueueConnectsTask() {
    }

    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        // Returning true for every unique id lets this task see all call events, not just those of
        // one call.
        return true;
    }

    @Override
    public String taskName() {
        return "TrackAllQueuedCallsTask";
    }

    @Override
    public void prepareTask() {
        logger.info("Starting....");
    }

    @Override
    public void runTask(ResponseBlocks aBlock) {
        if (aBlock.blockState == BlockResponseState.CALL_EVENT) {
            AsteriskResponseBlock r = (AsteriskResponseBlock) aBlock.asList().get(0);
            if (r.isEvent()) {
                String evt = r.getEvent();
                logger.info("Event: {}", evt);

                if (evt.equalsIgnoreCase(AmiQueueEvt.AgentConnect.toString())) {
                    String queueId = r.getSafe("Queue");// queue used
                    UnqId origChannel = r.getUniqueID();// the ported-in channel
                    UnqId connBridged = UnqId.build(r.getSafe("BridgedChannel"));
                    String agentName = r.getSafe("Member");//where the call has been sent

                    logger.info("Queue: " + queueId + " Unq:" + origChannel + " Bridged:" + connBridged + " Member:" + agentName);

                    // Then, search in our database if an original hopper is there
                    CallInProgress ch = callsInProgress.fetchChannelIfExistsByUNQ(origChannel);

                    // If this is one of ours ...
                    if (ch != null && ch.wombatId != null && ch.wombatId.isValid()) {

                        sendStatus(queueId, ch.wombatId, agentName, connBridged);

                        // Then connect it
                        for (MgrAction ma : ch.connectAgentOnQueue(connBridged, queueId)) {
                            cmdQ.push(ma);
                        }
                    }

                    // And mark it as so
                    callsInProgress.fetchOrCreateChannelByUNQ(connBridged).owner = AmiChannelOwnership.NON_WOMBAT;
                }

            }
        }

    }

    @Override
    public AstManagerTask addNewTaskToQueue() {
        // Returning null means this task never adds another task to the queue.
        return null;
    }

    private void sendStatus(String queueId, WbtId cId, String agentName, UnqId connBridged) {
        logger.info("Sending msg UpdatedQueueCall: Q:{} ID:{} connectedTo:{}", queueId, cId, agentName);
        console.send(MsgUpdatedQueueCall.build(ownPid, parentPid, Str.s(cId.asInt()), queueId, agentName, connBridged.toString()));
    }

    public static DiscoverQueueConnectsTask build() {
        return new DiscoverQueueConnectsTask();
    }
}
