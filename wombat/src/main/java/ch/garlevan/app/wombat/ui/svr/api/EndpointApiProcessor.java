/*
 * Handles an "update" API request that reports the live state of one call queue. The request names
 * the queue and, for each agent state, gives either a count or a comma-separated list of agents,
 * plus the ids of waiting calls. process registers a temporary thread PID, dispatches on op, and
 * unregisters the PID in finally. addQueueInfo builds a LiveQueue, sends it to the wombat process
 * asking for a reply, and blocks up to 50 s for that reply before answering OK; a timeout or any
 * error gives a KO response.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.messages.MsgUpdatedQueueStatus;
import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.msg.api.EndpointApiMsg;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Processor to call APIs
 */
public class EndpointApiProcessor extends BaseApiProcessor {

  /**
   * Set by setMessage before process runs, and handed back unchanged as the response message.
   */
  EndpointApiMsg request = null;

  public TpfMsg getResponseMsg() {
    return request;
  }

  public ProcessorNeeds getNeeds() {
    return processorWithDbNoSession();
  }

  public void setMessage(TpfMsg msg) {
    request = (EndpointApiMsg) msg;
  }

  public void process() throws TpfGwtException {

    // This PID is the mailbox the reply is read from in addQueueInfo, so it must exist before the
    // send and is released in finally even when an error occurs.
    PID me = registerTemporaryThread();
    try {

      String op = request.getParm("op");

      if (op.equalsIgnoreCase("update")) {

        addQueueInfo(me,
                request.getParm("queue"),
                itemsOrNumber(request, "idle"),
                itemsOrNumber(request, "ringing"),
                itemsOrNumber(request, "talking"),
                itemsOrNumber(request, "paused"),
                itemsOrNumber(request, "calls"));

      } else {
        setResponseKO("Unknown operation: " + op);
      }


    } catch (Throwable t) {
      // Catches every Throwable so the caller receives a KO response rather than an exception.
      setResponseKO("Error: " + t);
    } finally {
      unregisterTemporayThread(me);
    }
  }

  /**
   * Accepts a parameter like n_xx, expanding it to be xx/1 ... xx/n,
   * or a comma-separated list in xx
   */
  public List<String> itemsOrNumber(EndpointApiMsg req, String name) {
    // Example: n_idle=3 yields [idle/1, idle/2, idle/3]; with no n_idle, idle=a,b yields [a, b];
    // with neither, an empty list. The count form wins when both are given.
    String parm = "n_" + name;

    if (!req.getParm(parm).isEmpty()) {
      // this is a count
      int count = U.cint(req.getParm(parm));
      List<String> ret = new ArrayList<>();

      // A count of zero or below adds nothing, so the result is an empty list.
      for (int i = 0 ; i < count; i++) {
        ret.add(name + "/" + (i+1));
      }
      return ret;


    } else if (!req.getParm(name).isEmpty()) {
      return Str.split(req.getParm(name), ",");
    } else {
      return Collections.emptyList();
    }
  }


  private void addQueueInfo(PID me, String name, List<String> idleAgents, List<String> ringingAgents, List<String> talkingAgents, List<String> waitingAgents, List<String> callIds) {
    try {

      final PID wombatPid = getPidWombat();

      LiveQueue lq = new LiveQueue();
      lq.name = name;
      lq.lastUpdated = System.currentTimeMillis();

      for (String agentId : idleAgents) {
        lq.setAgentState(agentId, AgentQState.Idle);
      }
      for (String agentId : ringingAgents) {
        lq.setAgentState(agentId, AgentQState.Ringing);
      }
      for (String agentId : talkingAgents) {
        lq.setAgentState(agentId, AgentQState.Talking);
      }
      // The "paused" parameter feeds this list, so these agents are marked Paused.
      for (String agentId : waitingAgents) {
        lq.setAgentState(agentId, AgentQState.Paused);
      }

      for (String callId : callIds) {
        lq.queueCall(UnqId.build(callId));
      }

      // The message is sent with this processor's PID as sender, so the reply arrives on the
      // mailbox read just below.
      mc.send(MsgUpdatedQueueStatus.buildWithReply(me, wombatPid, lq));

      final int TIMEOUT = 50000;  // Our backpressure timeout is 50s
      long startedAt = System.currentTimeMillis();
      // receive returns null when the timeout passes; that becomes an exception, which the catch
      // below turns into a KO response.
      Msg reply = mc.receive(me, TIMEOUT);
      long elapsed = System.currentTimeMillis() - startedAt;

      if (reply == null) {
        throw new IllegalStateException("Could not update queue via API  - backpressure timeout");
      }
      logger.info("Queue updated in " + elapsed + " ms");

      setResponseOK("Queue '" + name + "' updated.");

    } catch (Throwable t) {
      // Errors are logged and reported here but not rethrown, so the catch in process never sees
      // them.
      logSyslogApi("[ERROR] Queue API update", name, U.stringifyException(t));
      setResponseKO(t.getMessage());
    }

  }
}
