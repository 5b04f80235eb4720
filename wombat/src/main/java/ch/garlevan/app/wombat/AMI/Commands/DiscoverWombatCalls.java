/*
 * Watches channel events to decide, once per channel, whether a call belongs to this program.
 * NewCallerid, NewChannel and Newstate events with a valid channel name create or update an entry
 * in the shared calls-in-progress store, keyed by unique id. An unchecked entry for a dependent
 * local channel is marked dependent at once. Any other unchecked entry is marked as now being
 * checked, and a DiscoverIfOwnChannelTask is built for it. That task is held in a single slot
 * until addNewTaskToQueue hands it out and clears it.
 */
package ch.garlevan.app.wombat.AMI.Commands;

import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the initial discovery of calls.
 */
public class DiscoverWombatCalls extends AstManagerTask {

    public final static Logger logger = LoggerFactory.getLogger(DiscoverWombatCalls.class);
    // Task that will go in the queue
    AstManagerTask taskToBeQueued = null;

    public DiscoverWombatCalls() {
    }

    @Override
    public boolean isConcernedOnUid(UnqId uid) {
        // Accepting every unique id makes this task see events for all calls.
        return true;
    }

    @Override
    public String taskName() {
        return "DiscoverWombatCalls";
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

                if (evt.equalsIgnoreCase(AmiCallEvt.NewCallerid.toString())
                        || evt.equalsIgnoreCase(AmiCallEvt.NewChannel.toString())
                        || evt.equalsIgnoreCase(AmiCallEvt.Newstate.toString())) {

                    // Record channel into structure
                    ChanId cId = r.getChannelName();

                    // Events whose channel name is not valid are only logged and otherwise
                    // ignored.
                    if (cId.isValid()) {
                        CallInProgress c = callsInProgress.fetchOrCreateChannelByUNQ(r.getUniqueID());
                        // The channel name is overwritten on each matching event, so the entry
                        // keeps the latest name reported for that unique id.
                        c.chanName = cId;

                        // Channel has not been checked yet ?
                        if (!c.channelHasBeenChecked()) {
                            // Local/ channels are dependents
                            if (c.chanName.isDependentLocalChannel()) {
                                // Dependent local channels get no ownership check of their own.
                                c.owner = AmiChannelOwnership.WOMBAT_DEPENDENT;
                            } else {
                                // Mark as under check and queue it for check
                                c.owner = AmiChannelOwnership.NOW_CHECKING;

                                // And schedule the check
                                taskToBeQueued = DiscoverIfOwnChannelTask.build(c);
                            }
                        }
                    } else {
                        logger.info("ChannelId invalid - doing nothing for block: " + r.toString());
                    }
                }
            }
        }

    }

    @Override
    public AstManagerTask addNewTaskToQueue() {
        if (taskToBeQueued != null) {
            AstManagerTask ret = taskToBeQueued;
            // Clearing the slot before returning means each scheduled check is handed out only
            // once.
            taskToBeQueued = null;
            return ret;
        }
        return null;
    }

    public static DiscoverWombatCalls build() {
        return new DiscoverWombatCalls();
    }
}
