package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.ui.shared.enums.AmiChannelOwnership;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;

import it.garlevan.tpf.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores all channels.
 * It has a primary map, uniqueid to Channel, and a secondary one.
 * The secondary map is keyed with the channel name, and it contains a "temp" copy of the original
 * channel.
 * When a Masquerade occurs, the data is cross-linked in the right way, so that the original UniqueID
 * is linked to the correct item.
 */
public class CurrentCalls {

  private static final Logger logger = LoggerFactory.getLogger(CurrentCalls.class);


	Map<UnqId, CallInProgress> calls;
	List<Bridge> bridges;


  // temp masquerade table, keyed with the channel name
  // it is used to identify the channel that will morph in something else
  Map<ChanId, CallInProgress> masqueradedChannelsByName;

  // a list of UIDs that will morph into something else.
  Map<UnqId, UnqId> masqueradedUids;

	public CurrentCalls() {
		calls = new HashMap<>();
		bridges = new LinkedList<>();
    masqueradedChannelsByName = new HashMap<>();
    masqueradedUids = new HashMap<>();
	}

	/**
	 * Falls back to the masquerade alias table, so an obsolete uid still finds its call. Only one
	 * alias step is followed.
	 */
	public CallInProgress get(UnqId key) {
		if (calls.containsKey(key)) {
			return calls.get(key);
		} else if (masqueradedUids.containsKey(key)) {
      // if I am asking for an obsolete UID, return the correct one nevertheless.
      UnqId newUid = masqueradedUids.get(key);
      return calls.get(newUid);
    } else return null;
	}

	/**
	 * Keyed by originalUid, not by uniqueId. A renamed call added here is stored under its first
	 * id.
	 */
	public void add(CallInProgress c) {
		UnqId key = c.originalUid;
		calls.put(key, c);
	}


	/**
	 * Removes uid from every bridge first and drops bridges left with fewer than two channels. If
	 * the call was renamed, aliases pointing at its current uid are removed too. Returns null for
	 * an unknown uid, without looking up aliases.
	 */
	public CallInProgress remove(UnqId uid) {
		if (calls.containsKey(uid)) {

			// Tear down the bridges
			Set<Bridge> toDelete = new HashSet<>();
			for (Bridge b : bridges) {
				b.remove(uid);
				if (b.isUseless()) {
					toDelete.add(b);
				}
			}
			bridges.removeAll(toDelete);


			// Return the channel, removed

      CallInProgress c = calls.get(uid);
      calls.remove(uid);

      // now clean the alias map

      if (c.uidChanged()) {
        List<UnqId> deleteInvalidValues = new ArrayList<>();
        for (Map.Entry<UnqId,UnqId> e : this.masqueradedUids.entrySet()) {
          if (e.getValue().equals(c.uniqueId)) {
            deleteInvalidValues.add(e.getKey());
          }
        }
        for (UnqId key : deleteInvalidValues) {
          masqueradedUids.remove(key);
        }
      }

      return c;
		}
		else {
			return null;
		}
	}


	/**
	 * An unknown uid creates a new call and inserts it, so this never returns null.
	 */
	public CallInProgress fetchOrCreateChannelByUNQ(UnqId uid) {
		if (calls.containsKey(uid)) {
			return calls.get(uid);
		} else {
			// if no channel found, create one and return it
			CallInProgress c = CallInProgress.build(uid);
			this.calls.put(uid, c);
			return c;
		}
	}

	/**
	 * Linear scan that returns the first match. Names are not unique keys.
	 */
	public CallInProgress fetchChannelIfExistsByChName(ChanId channel) {
		for (CallInProgress c : calls.values()) {
			if (channel.equals(c.chanName)) {
				return c;
			}
		}
		return null;
	}

	public boolean setChannelOwner(UnqId uid, WbtId wombatId, AmiChannelOwnership owner) {
		CallInProgress c = this.get(uid);
		if (c != null) {
			c.wombatId = wombatId;
			c.owner = owner;
			return true;
		} else {
			return false;
		}
	}

	public List<CallInProgress> getCurrentCalls() {
		List<CallInProgress> c = new ArrayList<>();
		for (Map.Entry<UnqId, CallInProgress> x : calls.entrySet()) {
			c.add(x.getValue());
		}
		return c;
	}


	public List<Bridge> getCurrentBridges() {
    return new ArrayList<>(bridges);
	}

	public int size() {
		return calls.size();
	}

	/**
	 * Linear scan that returns the first match on wombatId.
	 */
	public CallInProgress fetchChannelIfExistsByWombatId(WbtId wbtId) {
		for (CallInProgress c : calls.values()) {
			if (wbtId.equals(c.wombatId)) {
				return c;
			}
		}
		return null;
	}

	public void startBridge(UnqId uid1, UnqId uid2, boolean local) {
		Bridge b = new Bridge();
		if (local) { b.isLocal(); }
		b.addChans(uid1, uid2);
		bridges.add(b);
	}

	/**
	 * Removes every bridge that holds both ids, not only the first one found.
	 */
	public void endBridge(UnqId uid1, UnqId uid2) {
		Set<Bridge> toDelete = new HashSet<>();

		for (Bridge b : bridges) {
			if (b.contains(uid1, uid2)) {
				toDelete.add(b);
			}
		}
		bridges.removeAll(toDelete);
	}

	// Does nothing; masquerades are tracked through rename()
	public void masquerade(String cloneChan, String originalChan) {
  }

  /**
   * Handles a masquerade in two renames. A rename from a plain name to a masqueraded one stores a
   * copy under the old name. A later rename to a plain name that has a stored copy moves that copy
   * onto uid. Other combinations are ignored.
   */
  public void rename(UnqId uid, ChanId oldName, ChanId newName) {
    if (!oldName.isMasqueraded() && newName.isMasqueraded()) {
      // this is a plain rename. Start of a masquerade. Ideal situation.

      CallInProgress c = this.get(uid);

      // Check if I can find the channel. Things can go wrong.
      if (c != null) {
        // change the name of the channel...
        c.chanName = newName;
        // save the rest intact in the temporary altas, in case it becomes valid
        masqueradedChannelsByName.put(oldName, c.defensiveCopy());
      }

    } else if (!oldName.isMasqueraded() && !newName.isMasqueraded()) {
      // the new name is not masqueraded. It is ready to be used.
      // check if I have it in my map...


      CallInProgress newc = masqueradedChannelsByName.get(newName);
      if (newc != null) {
        UnqId oldUniqueId = newc.uniqueId;

        // get the current call with the good uniqueid
        CallInProgress c = calls.get(uid);

        // move the saved copy onto the new uniqueid
        newc.renameUid(uid, newName);

        // Ownership is carried over from the call already under uid only when WOMBAT owns that
        // call.
        if (c != null && c.owner == AmiChannelOwnership.WOMBAT) {
          newc.owner = c.owner;
          newc.wombatId = c.wombatId;
        }

        // The old entry must be removed before the put, otherwise an oldUniqueId equal to uid
        // would delete the new entry.
        calls.remove(oldUniqueId);
        calls.put(uid, newc);


        // swap the uid in the list for the bridges
        for (Bridge b : bridges) {
          b.replaceUid(oldUniqueId, uid);
        }

        masqueradedChannelsByName.remove(newName);
        // Records old -> new so get() and originalUidFor() still resolve the pre-masquerade uid.
        masqueradedUids.put(oldUniqueId, uid);
      }


    }

  }

  @Override
  public String toString () {
		return Str.str("Oggetto CallInProgress.CALLS", "\nCalls:", calls.toString(),
        "\nBridges:", bridges.toString(), "\nMasq_temp:", masqueradedChannelsByName.toString(),
        "\nAliases:", masqueradedUids.toString());
  }


  /**
   * For some events, we are getting the latest UID. This method checks if
   * we have such UID in our aliases, and in case, return the mapped one.
   *
   * @return UnqId
   */
  public UnqId originalUidFor(UnqId other) {
    return masqueradedUids.containsKey(other) ?
        masqueradedUids.get(other):
        other;
  }
}
