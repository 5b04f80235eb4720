package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.Commands.QueueSyncTask;
import ch.garlevan.app.wombat.AMI.Commands.tools.AstManagerTask;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.CallInProgress;
import ch.garlevan.app.wombat.AMI.Containers.CurrentCalls;
import ch.garlevan.app.wombat.AMI.Containers.CurrentQueues;
import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AmiQueueEvt;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import it.garlevan.tpf.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks live calls and queues from Asterisk manager events. Finished calls are kept in a
 * short-lived list so a late lookup by wombat id, unique id or channel name still finds them.
 */
public class CallInProgressHandler implements DebugDump {

    static Logger logger = LoggerFactory.getLogger(CallInProgressHandler.class);

    public CurrentCalls calls = new CurrentCalls();
    public CurrentQueues queues = new CurrentQueues();
    /**
     * Calls removed from the live set, each stamped with terminatedAt. Entries stay for about ten
     * seconds, and pruning only runs when another call closes.
     */
    List<CallInProgress> terminated = new ArrayList<>(50);

    /**
     * Queue sync tasks found while handling events. They are drained by getTasksRequired.
     */
    List<AstManagerTask> tasksToBeRun = new ArrayList<>();

    public void processEvent(final ResponseBlocks resps) {
        for (AsteriskResponseBlock loopResponse:resps.asList()) {
            processEvent(loopResponse);
        }
    }

    /**
     * Dispatches one event by its "Event" name, ignoring case. Any event that matches no call
     * event but carries a Queue field goes to queue handling.
     */
    public void processEvent(final AsteriskResponseBlock response) {

        final String amiAction =  response.getSafe("Event");

        final UnqId un = response.getUniqueID();
        final ChanId cn = response.getChannelName();
        final String queue = response.getSafe("Queue");
        final int channelState = response.getSafeI("ChannelState", -1);
        final int cause = response.getSafeI("Cause", -1);
        final String stateDesc = response.getChanStateDescription();

        // New channel for a call: should be very rare. Channels are usually created on closed form.
        if (amiAction.equalsIgnoreCase(AmiCallEvt.NewChannel.toString())) {

            // Only creates the call if the unique id is unknown, so a repeated NewChannel never
            // overwrites a call that is already tracked.
            if (calls.get(un) == null) {
                // Ok, let's add a channel if we really need to add one.
                CallInProgress call = CallInProgress.build(un);
                call.managed = false;
                call.status = AmiChannelStatus.byChannelStatusOrName(channelState, stateDesc);
                call.owner = AmiChannelOwnership.UNKNOWN;
                if (cn.isValid()) {
                    call.chanName = cn;
                }
                call.startedAt = System.currentTimeMillis();
                call.updateLastHeard();
                call.uniqueId = un;
                call.originalUid =un;

                calls.add(call);
                logger.info("CIP: new call: {}", call);

            }

        // A channel has changed its state: it will just update the channel.
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.Newstate .toString())) {

            // Unlike NewChannel, a Newstate for an unknown unique id creates the call through the
            // container instead of ignoring it.
            final CallInProgress call = calls.fetchOrCreateChannelByUNQ(un);

            if (call != null) {
                call.updateLastHeard();
                call.status = AmiChannelStatus.byChannelStatusOrName(channelState, stateDesc);

                if (call.status == AmiChannelStatus.UP) {
                    // This call has been answered JUST NOW.
                    call.connectedAt = System.currentTimeMillis();
                } else if (AmiChannelStatus.isCallTerminated(call.status)) {
                    // This call has been terminated before being established.
                    call.termination = HopperState.byAmiChannelState(call.status);
                    // A call that ends before being answered is moved to the terminated list here,
                    // so a later Hangup for the same id finds nothing in the live set and does
                    // nothing.
                    removeClosedCall(call);
                }

                logger.info("CIP: new state: {}", call);
            }

        // A call has been terminated
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.Hangup.toString())) {

            // Hangup only acts on calls that are already tracked; an unknown unique id is ignored.
            final CallInProgress call = calls.get(un);

            if (call != null) {
                call.updateLastHeard();
                call.status = AmiChannelStatus.CALL_ENDED;

                // Cause overrides channel state. channel state might say 6 (up)
                // even when call is not anymore
                if (cause != -1) call.termination = HopperState.byISDNCode(cause);
                else call.termination = HopperState.byChanFrameStatus(channelState);

                // A plain TERMINATED on a wombat-owned call is replaced by the outcome of its
                // dependent channel with the same wombat id, if that channel closed earlier. This
                // only works while the dependent call is still inside the ten-second retention
                // window.
                if(call.termination == HopperState.TERMINATED && call.owner == AmiChannelOwnership.WOMBAT) {
                    final CallInProgress c = findClosedDependentCallForWombatId(call.wombatId);
                    if (c != null)     call.termination = c.termination ;
                }

                removeClosedCall(call);

                logger.info("CIP: hangup: {}", call);
            }

        // These events are usually related to dependent channels.

        // A new bridge has just been established.
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.LocalBridge.toString())) {
            calls.startBridge(response.unique1(), response.unique2(), true);

        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.Bridge.toString())) {
            final String bState = response.getSafe("Bridgestate");

            if ( bState.equalsIgnoreCase("Link")) {
                calls.startBridge(response.unique1(), response.unique2(), false);
            } else if (bState.equalsIgnoreCase("Unlink")) {
                calls.endBridge(response.unique1(), response.unique2());
            }

        // The following two events add / remove a channel to / from a bridge.
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.BridgeEnter.toString())) {
            calls.startBridge(response.getUniqueID(),response.getLinkedID(), false );
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.BridgeLeave.toString())) {
            calls.endBridge(response.getUniqueID(),response.getLinkedID());

        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.Masquerade.toString())) {
            calls.masquerade(response.getSafe("Clone"), response.getSafe("Original"));

        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.Rename.toString())) {
            // A channel has been renamed.
            calls.rename(response.getUniqueID(),response.getChannelName(), response.getNewname());

        // Transfers need no handling here.
        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.BlindTransfer.toString())) {

        } else if (amiAction.equalsIgnoreCase(AmiCallEvt.AttendedTransfer.toString())) {

        } else if (queue.length() > 0) {
            // Check whether this queue is already known.
            if (queues.isKnown (queue) ) {
                // The first event for an unknown queue is not applied. Only a QueueSyncTask is
                // queued, so the state of that queue comes from the sync and not from this event.
                processEventForKnownQueue(response);
            } else {
                // Ok, we need to add a Queue Status task
                tasksToBeRun.add(QueueSyncTask.buildForQueue(queue));
            }

        }
    }

    /**
     * Applies queue and member events to a queue that is already known. The AgentCalled and
     * AgentDump branches, and the values read in AgentConnect and AgentComplete, change no state.
     */
    public void processEventForKnownQueue(final AsteriskResponseBlock response) {

        final String amiAction =  response.getSafe("Event");
        final String queue = response.getSafe("Queue");
        final String mainChannel = getAgent(response);

        // Nothing to do when an agent is called.
        if (amiAction.equalsIgnoreCase(AmiQueueEvt.AgentCalled.toString())) {


        // One agent has been connected.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.AgentConnect.toString())) {

            final UnqId callSourceUnique = response.getUniqueID();
            String destChannel = "";
            final String linkedID = response.getSafe("BridgedChannel");

            if (linkedID.isEmpty()) {
                destChannel = response.getSafe ("DestChannel");
            }
        // One agent has completed the call.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.AgentComplete.toString())) {

            final UnqId callSourceUnique = response.getUniqueID();
            String destChannel = "";
            final String linkedID = response.getSafe("BridgedChannel");
            if (linkedID.isEmpty()) {
                destChannel = response.getSafe("DestChannel");
            }

        // Apparently, this message is sent on ring no answer.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.AgentDump.toString())) {



        // This means that the agent has PAUSED. No value for 'Paused' means not paused.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.QueueMemberPaused.toString()) ||
                   amiAction.equalsIgnoreCase(AmiQueueEvt.QueueMemberPause.toString()) ) {

            // A missing Paused field counts as 0, which means not paused. Any positive value means
            // paused.
            final int paused = response.getSafeI("Paused", 0);
            queues.setAgentQPause(queue, mainChannel, paused>0);


        // Just added an agent to a live queue.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.QueueMemberAdded.toString())) {

            final int status = response.getSafeI("Status", -1);
            final int paused = response.getSafeI("Paused", 0);
            queues.setAgentQState(queue, mainChannel, LiveQueue.getState(status, paused));


        // This means that the agent is not anymore in the queue.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.QueueMemberRemoved.toString())) {
            queues.removeAgentFromQ(queue, mainChannel);


        // This means that one caller has joined the Queue.
        // We'll have to add it to the internal state.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.Join.toString()) ||
                   amiAction.equalsIgnoreCase(AmiQueueEvt.QueueCallerJoin.toString())) {
            final UnqId callSourceUnique = response.getUniqueID();
            queues.callJoinsQueue(queue, callSourceUnique);


        // This means that one caller left the queue and will have to remove it from internal state.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.Leave.toString()) ||
                   amiAction.equalsIgnoreCase(AmiQueueEvt.QueueCallerLeave.toString()) ||
                   amiAction.equalsIgnoreCase(AmiQueueEvt.QueueCallerAbandon.toString())
                ){
            final UnqId callSourceUnique = response.getUniqueID();
            queues.callLeavesQueue(queue, callSourceUnique);


        // This is sent when a agent changes state.
        } else if (amiAction.equalsIgnoreCase(AmiQueueEvt.QueueMemberStatus.toString())) {
            final int status = response.getSafeI("Status", -1);
            final int paused = response.getSafeI("Paused", 0);

            queues.setAgentQState(queue, mainChannel, LiveQueue.getState(status, paused));

        }
    }

    /**
     * Picks the agent key. Location is preferred and Interface is the fallback. A non-empty
     * StateInterface overrides both, unless it starts with "hint:" or is the literal "(null)". For
     * example, Location "Local/101@agents" with StateInterface "SIP/101" gives "SIP/101".
     */
    public static String getAgent(final AsteriskResponseBlock lst) {
        String mainChannel = lst.getSafe("Location");
        if (mainChannel.isEmpty())
            mainChannel = lst.getSafe("Interface");

        // Special case: we try to fetch the state interface and if it's filled, we use that instead
        final String stateinterf = lst.getSafe("StateInterface");
        if (stateinterf.length() > 0
                && !stateinterf.startsWith("hint:")
                && !stateinterf.equalsIgnoreCase("(null)")) {
            mainChannel = stateinterf;

        }
        return mainChannel;
    }

    /**
     * Order matters here. terminatedAt must be set before pruning, so the call just added is never
     * older than maxLife and always stays.
     */
    private void removeClosedCall(final CallInProgress call) {

        call.terminatedAt = System.currentTimeMillis();
        calls.remove(call.uniqueId);

        terminated.add(call);
        removeCallsTerminatedFromTooMuchTime();

    }

    /**
     * Removes all calls which are closed and which are there from too much time
     */
    public void removeCallsTerminatedFromTooMuchTime () {

        // Entries older than 10000 ms, that is 10 s, are dropped. The expired calls are
        // collected first and removed afterwards, to avoid
        // changing the list while iterating over it.
        final long rightNow = System.currentTimeMillis();
        final long maxLife = 10000;

        final List<CallInProgress> expired = new ArrayList<>();

        for (CallInProgress c: terminated) {

            long diffFromTerminated = rightNow - c.terminatedAt;
            if (diffFromTerminated > maxLife) {
                expired.add (c);
            }

        }

        terminated.removeAll(expired);
    }

    /**
     * Returns the first closed WOMBAT_DEPENDENT call with the same wombat id, or null. The first
     * match wins because terminated keeps insertion order.
     */
    public CallInProgress findClosedDependentCallForWombatId(final WbtId wId) {
        for (CallInProgress call:terminated) {
            if (call.owner == AmiChannelOwnership.WOMBAT_DEPENDENT &&
                call.wombatId != null &&
                call.wombatId.equals(wId)) {
                return call;
            }
        }
        return null;
    }


    /**
     * Returns a list of currently known live Qs
     * @return
     */
    public List<LiveQueue> getQueuesJustUpdated() {
        return queues.getQueuesJustUpdated();
    }

    public CallInProgress fetchChannelIfExistsByUNQ (final UnqId uid) {
        return calls.get(uid);

    }

    /**
     * True only when the call is tracked and its owner has been set to something other than
     * UNKNOWN. An unknown uid returns false.
     */
    public boolean channelHasBeenChecked (final UnqId uid) {
        boolean retV = false;

        final CallInProgress call = calls.get(uid) ;

        if (call != null) {
            if (call.owner != AmiChannelOwnership.UNKNOWN) {
                retV = true;
            }
        }

        return retV;
    }


    public CallInProgress fetchOrCreateChannelByUNQ (final UnqId un) {
        return calls.fetchOrCreateChannelByUNQ(un);
    }

    /**
     * When includeClosed is true, closed calls are appended to the list returned by
     * getCurrentCalls.
     */
    public List<CallInProgress> getStatus(final boolean includeClosed) {

        final List<CallInProgress> liveAndClosed = calls.getCurrentCalls();

        // User wants to see closed calls?
        if (includeClosed) {
            liveAndClosed.addAll(terminated);
        }

        return liveAndClosed;
    }

    public List<LiveQueue> getQueueStatus() {
        return queues.getCurrentQueues();
    }

    public String getStatusAsString() {
        final List<LiveQueue>  stats = getQueueStatus();
        int usersIdle = 0;

        for (LiveQueue lq: stats) {
            usersIdle += lq.getIdleAgents();
        }

        return "STATUS: "
            + " Live:" + calls.size()
            + " Closed:" + terminated.size()
            + " Queues: " + stats.size()
            + " Ag idle: " + usersIdle
        ;

    }

    public boolean isWombatIdAlreadyKnown (final WbtId wId) {
        if (calls.fetchChannelIfExistsByWombatId(wId)==null) return false;

        return true;
    }


    /**
     * True only for a dependent local channel whose main channel name matches a live tracked call.
     * A null chanName gives false.
     */
    public boolean isDependentOfExistingChannel(final CallInProgress c) {
        boolean retV = false;

        final ChanId chanName = c.chanName;

        if (chanName != null && chanName.isDependentLocalChannel()) {

            // If main channel exists it means it was managed when added.
            ChanId possibleMainChannel = chanName.getMainChannelName();
            CallInProgress p = calls.fetchChannelIfExistsByChName(possibleMainChannel);
            if (p != null) retV = true;

        }

        return retV;
    }

    /**
     * When a call has just been terminated, we might ask to get it.
     *
     * @param wId
     * @param uid
     * @param chanName
     * @return
     */
    public CallInProgress getCallJustTerminated (WbtId wId, UnqId uid, ChanId chanName) {

        // For each terminated call, the tests run in this order: wombat id, then unique id, then
        // channel name. The first call that matches any non-null argument is returned.
        for (final CallInProgress c: terminated) {
            if (wId != null && wId.equals(c.wombatId)) {
                return c;
            }

            if (uid != null && uid.equals(c.uniqueId)) {
                return c;
            }

            if (chanName != null && chanName.equals(c.chanName)) {
                return c;
            }
        }

        return null;
    }

    public CallInProgress getCallJustTerminatedByChannelName (final ChanId chan) {

        for (CallInProgress call: terminated) {
            // chan must not be null.
            if (chan.equals(call.chanName)) return call;
        }

        return null;

    }

    public CallInProgress getCallJustTerminatedByWombatId (final WbtId wId) {

        for (CallInProgress call: terminated) {
            // wId must not be null.
            if (wId.equals(call.wombatId)) return call;
        }

        return null;
    }



    /**
     * Hands over pending tasks and empties the queue, so each task is returned once. When nothing
     * is pending, the shared immutable empty list is returned.
     */
    public List<AstManagerTask> getTasksRequired() {
        final List<AstManagerTask> ll;

        if (!tasksToBeRun.isEmpty()) {
            ll = new ArrayList<>(tasksToBeRun);
            tasksToBeRun.clear();
        } else {
            ll = Collections.EMPTY_LIST;
        }

        return ll;
    }

    @Override
    public List<DebugItem> dump() {
        final List<DebugItem> ll = new ArrayList<>();

        final StringBuilder sb1 = new StringBuilder();
        for (CallInProgress c:calls.getCurrentCalls()) {
            sb1.append(c.toString()).append("\n");
        }

        final StringBuilder sb2 = new StringBuilder();
        for (LiveQueue q:queues.getCurrentQueues()) {
            sb2.append(q.toDebugString()).append("\n");
        }

        ll.add ( DebugItem.build("Calls", sb1.toString()));
        ll.add ( DebugItem.build("Qs", sb2.toString()));

        return ll;
    }

    @Override
    public String toString() {
        return Str.str("*** CallInProgressHandler\n",
                "CALLS:\n", calls.toString(), "\n",
                "QUEUES:\n", queues.toString(), "\n",
                "JUST CLOSED:\n", "" + terminated.size(), "\n",
                "TASKS:\n", tasksToBeRun.toString(),  "\n"
        );
    }
}
