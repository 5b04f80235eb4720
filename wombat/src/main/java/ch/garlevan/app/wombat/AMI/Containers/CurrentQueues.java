/*
 * Keeps the live queues by name, plus a second map of the queues changed since the last
 * getQueuesJustUpdated call, which hands them out once and then clears that map. Every mutator
 * that touches a queue also records it there. setAgentQState creates a queue it does not know,
 * while pausing, agent removal and call join/leave ignore unknown queue names.
 */
package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for all queues.
 */
public class CurrentQueues {

	Map<String, LiveQueue> queues;
  /**
   * Holds the same LiveQueue objects as queues; remove and resetQueues do not touch this map, so a
   * dropped queue can still be reported once.
   */
  Map<String, LiveQueue> queuesJustUpdated;


	public CurrentQueues() {
		queues = new HashMap<>();
    queuesJustUpdated = new HashMap<>();
	}

	public boolean isKnown(String name) {
		return queues.containsKey(name);
	}

	public void update(LiveQueue q) {
    String qName = q.name;
		// Replaces any queue with the same name and marks it as changed.
		queues.put(qName, q);
    queuesJustUpdated.put(qName, q);
	}

  public LiveQueue remove(String queueName) {
    if (isKnown(queueName)) {
      LiveQueue toBeRemoved = queues.get(queueName);
      queues.remove(queueName);
      return toBeRemoved;
    }
    return null;
  }

  public void setAgentQState(String qName, String agentName, AgentQState qstate) {
    LiveQueue q = null;
    if (queues.containsKey(qName)) {
      q = queues.get(qName);
    } else {
      // An agent state can arrive before the queue itself, so an empty queue with that name is
      // created to hold it.
      q = new LiveQueue();
      q.name = qName;
      queues.put(q.name, q);
    }
    q.setAgentState(agentName, qstate);
    queuesJustUpdated.put(qName, q);
  }

  public void setAgentQPause(String qName, String agentName, boolean isPaused) {
    if (queues.containsKey(qName)) {
      LiveQueue q = queues.get(qName);
      q.pauseAgent(agentName, isPaused);
      queuesJustUpdated.put(qName, q);
    }
  }

  public void removeAgentFromQ(String qName, String agentName) {
    if (queues.containsKey(qName)) {
      LiveQueue q = queues.get(qName);
      q.removeAgent(agentName);
      queuesJustUpdated.put(qName, q);
    }
  }


  public void callJoinsQueue(String qName, UnqId uid) {
    if (queues.containsKey(qName)) {
      LiveQueue q = queues.get(qName);
      q.queueCall(uid);
      queuesJustUpdated.put(qName, q);
    }
  }

  public void callLeavesQueue(String qName, UnqId uid) {
    if (queues.containsKey(qName)) {
      LiveQueue q = queues.get(qName);
      q.unqueueCall(uid);
      queuesJustUpdated.put(qName, q);
    }
  }


  // Return only the queues which have changed, if any.
  // Reset the list.
  public List<LiveQueue> getQueuesJustUpdated() {
    // When nothing changed, the returned list is the immutable empty list; its order follows the
    // HashMap, not the update order.
    List<LiveQueue> list = Collections.emptyList();
    if (queuesJustUpdated.size() > 0) {
      list = new ArrayList<>();
      for (LiveQueue x : queuesJustUpdated.values()) {
        list.add(x);
      }
      queuesJustUpdated.clear();
    }
    return list;
  }


  // Return current queues
	public List<LiveQueue> getCurrentQueues() {
		List<LiveQueue> z = new ArrayList<>();
		for (Map.Entry<String, LiveQueue> x : queues.entrySet()) {
			z.add(x.getValue());
		}
		return z;
	}

  public void resetQueues() {
    // Only the main map is replaced; pending changes in queuesJustUpdated survive.
    queues = new HashMap<>();
  }

  public LiveQueue get(String qName) {
    return queues.get(qName);
  }


}
