/*
 * Holds the unique ids of the channels joined in one bridge, plus a flag for bridges between local
 * channels. addChans and isLocal return this, so a bridge can be set up in one chain. isUseless
 * reports when fewer than two channels remain, so the owner can drop the bridge.
 */
package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import java.util.HashSet;
import java.util.Set;

public class Bridge {

	Set<UnqId> channelUids = new HashSet<>();
	// Set for bridges between local channels
	boolean isLocalBridge = false;

	public Bridge addChans(UnqId... uids) {
		for (UnqId uid : uids) {
			channelUids.add(uid);
		}
		return this;
	}

  public Bridge isLocal() {
    isLocalBridge = true;
    return this;
  }

	public void remove(UnqId uid) {
		channelUids.remove(uid);
	}

	public boolean isUseless() {
		return channelUids.size() < 2;
	}

	/**
	 * True only if every given id is present; with no arguments it returns true.
	 */
	public boolean contains(UnqId... uids) {
		for (UnqId uid : uids) {
			if (!channelUids.contains(uid)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * newUid is added only when oldUid was present; the return value tells whether the swap
	 * happened.
	 */
	public boolean replaceUid(UnqId oldUid, UnqId newUid) {
    boolean removed = channelUids.remove(oldUid);
    if (removed) {
      channelUids.add(newUid);
    }
    return removed;
	}

  public String printDebug() {
    StringBuilder sb = new StringBuilder();
    sb.append(isLocalBridge? "LB" : "BR");
    for (UnqId u : channelUids) {
      sb.append("-").append(u);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return printDebug();
  }
}
