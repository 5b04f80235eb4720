package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelStatus;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;

import java.util.ArrayList;
import java.util.List;

public class CallInProgress {

	public long startedAt = 0;
	public long connectedAt = 0;
	public long terminatedAt = 0;
	public boolean managed = false;
	public AmiChannelStatus status = AmiChannelStatus.UNKNOWN;

	public UnqId uniqueId = null;
	public ChanId chanName = null;
	public AmiChannelOwnership owner = AmiChannelOwnership.UNKNOWN;
	public WbtId wombatId = null;
  public long lastHeardFrom = 0;
	public HopperState termination = HopperState.UNKNOWN;
	public String onQueue = "";

  public UnqId originalUid = null;

  public static final long JUST_UPDATED_LIMIT = 3000;

  // if this call is connected to agent, save his Uid so that
  // we can redirect the QLOG into the correct ones
	public UnqId connectedAgentChannel = null;
  public String connectedAgentQueue = "";

  // To be processed at the first connection, when it happens,
  // so that they can inherit a correct UniqueID
  public List<MgrAction> deferredQLogEntries = new ArrayList<>();



	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
    sb.append("").append(uniqueId)
      .append(" (").append(chanName).append(")");
    if (wombatId != null) {
      sb.append(wombatId);
    }
		sb.append(" ").append(status).append(" ").append(owner);
    if (termination != HopperState.UNKNOWN) {
      sb.append(" T:").append(termination);
    }
    if (onQueue != null && (!onQueue.isEmpty())) {
      sb.append(" Q:").append(onQueue);
    }
    if (this.uidChanged()) {
      sb.append(" OU:").append(originalUid);
    }
		sb.append("\n");
		return sb.toString();
	}


	/**
	 * originalUid starts equal to uniqueId, so uidChanged() is false until renameUid() is called.
	 */
	public static CallInProgress build(UnqId uniqueId) {
		CallInProgress c = new CallInProgress();
		c.uniqueId = uniqueId;
    c.originalUid = uniqueId;
		return c;
	}


  /**
   * lastHeardFrom and termination are not copied, so they start at their defaults. The deferred
   * list is a new list, but it holds the same MgrAction objects.
   */
  public CallInProgress defensiveCopy() {
    CallInProgress cpy = new CallInProgress();
    cpy.startedAt = this.startedAt;
    cpy.connectedAt = this.connectedAt;
    cpy.terminatedAt = this.terminatedAt;
    cpy.managed = this.managed;
    cpy.status = this.status;

    cpy.uniqueId = this.uniqueId;
    cpy.chanName = this.chanName;
    cpy.owner = this.owner;
    cpy.wombatId = this.wombatId;

    cpy.onQueue = this.onQueue;
    cpy.originalUid = this.originalUid;

    cpy.connectedAgentChannel = this.connectedAgentChannel;
    cpy.connectedAgentQueue = this.connectedAgentQueue;
    cpy.deferredQLogEntries = new ArrayList<>(deferredQLogEntries);

    return cpy;
  }

  public void updateLastHeard() {
    this.lastHeardFrom = System.currentTimeMillis();
  }


  /**
   * True if updateLastHeard() was called less than 3000 ms ago.
   */
  public boolean isJustUpdated() {
    if ((System.currentTimeMillis() - lastHeardFrom) < JUST_UPDATED_LIMIT) {
      return true;
    } else {
      return false;
    }
  }

  public boolean channelHasBeenChecked() {
    if (owner == AmiChannelOwnership.UNKNOWN) {
      return false;
    } else {
      return true;
    }
  }

  public void renameUid(UnqId newUid, ChanId chanName) {
    this.uniqueId = newUid;
    this.chanName = chanName;
  }

  public boolean uidChanged() {
    // Throws if uniqueId is null.
    return !uniqueId.equals(originalUid);
  }


  /**
   * This method intercepts the QLOG entries created when an agent accepts
   * the call. These events should contain the right unique-id.
   *
   * If we are getting them before the connect event, we store these events
   * into a temporary list. Once the Connect event arrives, we are adjusting
   * the queue names and sending the events.
   *
   * @param action
   * @return MgrAction or null.
   */
  public MgrAction getSecondQLogEntry(MgrAction action) {
    // Only INFO events are handled. Before an agent is connected they are queued and null is
    // returned. After that they are rewritten at once.
    if (!action.getParm("Event").equalsIgnoreCase("INFO")) {
      return null;
    } else {
      if (connectedAgentChannel != null) {
        return rewriteQlogAction(action);
      } else {
        deferredQLogEntries.add(action);
        return null;
      }
    }
  }

  /**
   * Rewrites and returns every deferred entry, then empties the list, so each deferred entry is
   * returned only once.
   */
  public List<MgrAction> connectAgentOnQueue(UnqId agentUniqueid, String queueName) {
    connectedAgentChannel = agentUniqueid;
    connectedAgentQueue = queueName;

    List<MgrAction> returnList = new ArrayList<>();
    for (MgrAction myAction : deferredQLogEntries) {
      MgrAction newAction = rewriteQlogAction(myAction);
      returnList.add(newAction);
    }
    deferredQLogEntries = new ArrayList<>();
    return returnList;
  }

  /**
   * Works on a duplicate so the stored action is not modified. It uses the uniqueId at the time of
   * the call, which may differ from the one when the entry was deferred.
   */
  private MgrAction rewriteQlogAction(MgrAction act) {
    MgrAction copy = act.duplicate(true)
        .replaceParm("Queue", connectedAgentQueue)
        .replaceParm("UniqueId", uniqueId.toString());
    return copy;
  }
}
