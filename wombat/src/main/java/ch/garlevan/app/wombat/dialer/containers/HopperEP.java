/*
 * Tracks one dialing endpoint's calls together with the latest snapshot of its queue, and turns
 * both into a number of channels to dial now. getFreeChans picks a formula by endpoint type:
 * phones use max channels minus live calls, while queue and API endpoints go through the
 * predictive model set by buildDefault. syncLiveQueue replaces the queue snapshot and stamps the
 * time that queueNeedsResyncing checks. getStatusResponse and dump read the same snapshot and call
 * list for reporting. purgeClosedCalls hands the removed terminated calls back to the model.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.AMI.Containers.LiveQueue;
import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.dialer.predictive.AbstractQueueState;
import ch.garlevan.app.wombat.dialer.predictive.PredictiveBrain;
import ch.garlevan.app.wombat.dialer.predictive.PredictiveBrainFactory;
import ch.garlevan.app.wombat.ui.shared.StringCounter;
import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.enums.AgentQState;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;
import ch.garlevan.app.wombat.ui.shared.msg.components.EndPointStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HopperEP extends HopperCallList implements DebugDump {

	private static Logger logger = LoggerFactory.getLogger(HopperEP.class);

	/**
	 * Identity of this hopper: equals, hashCode and toString all dereference it, so it must be set
	 * before any of them is used.
	 */
	private EndPoint ep = null;
	/**
	 * Milliseconds timestamp of the last snapshot; it starts at 0, so a new hopper reports that it
	 * needs resyncing at once.
	 */
	private long lastResync = 0;

	/**
	 * Starts as an empty LiveQueue and is replaced whole by syncLiveQueue, never merged.
	 */
	private LiveQueue queueState = new LiveQueue();
	private PredictiveBrain predictiveModel = null;

	/** After 20 seconds the queue state is just too old. */
	public static final long RESYNC_IDLE_QUEUE_MS = 1000 * 20;

	
	/**
	 * Equality depends only on the endpoint, so two hoppers for the same endpoint are equal
	 * whatever calls they hold; hashCode uses the same field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HopperEP))
			return false;

		HopperEP rhs = (HopperEP) obj;
		return getEp().equals(rhs.getEp());
	}

	@Override
	public int hashCode() {
		return 17 ^ getEp().hashCode();
	}

	public String toString() {
		String s = getEp().toString();
		// For queue endpoints getFreeChans runs the predictive model, so printing a hopper also
		// triggers a prediction.
		s += " - Free: " + getFreeChans(1.0) + " " + getEntityState() ;
		return s;
	}

	// #################################
	// Queue Related methods
	// #################################
	/**
	 * This is where the magic takes houses. We poll the retrieve the number of
	 * available agents on the queue and we compute the number of calls to
	 * process;
	 * @param hopperFactor A hopperFactor used to reduce the number of available channels.
	 * @return the number of free channels, never negative.
	 */
	public int getFreeChans(double hopperFactor) {

		int nComputedAvailable = 0;
		// An endpoint that is not up yields zero before any type-specific formula runs.
		if (!isEntityUp())
			return 0;

		switch (getEp().getType()) {
		case PHONE:
			nComputedAvailable = getFreeChans_forPhone();
			break;
		case QUEUE:
			nComputedAvailable = getFreeChans_forQueue(hopperFactor);
			break;
		case API:
			nComputedAvailable = getFreeChans_forQueue(hopperFactor);
		default:
			break;
		}

		// Clamps the result so callers never see a negative count, whatever the branch returned.
		if (nComputedAvailable < 0)
			nComputedAvailable = 0;
		return nComputedAvailable;
	}

	public int getFreeChans_forPhone() {
		// Can go negative when live calls exceed the maximum; getFreeChans clamps that to zero.
		return getEp().getMaxChannels() - getNLiveCalls();
	}

	/**
	 * Builds a ceiling nDm from talking agents, ringing agents already covered by dialing calls,
	 * and boosted uncovered agents, then asks for boosted (idle minus waiting) minus calls already
	 * dialing, trimmed so live calls plus new ones stay within nDm; a brake returns 0 after
	 * logging.
	 */
	public int getFreeChans_forQueue_(double hopperFactor) {

		int nHBC = getNLiveCalls();
		int nHD = getNDiallingCalls();
		int nAir = queueState.getAgentsIdleAndRinging();
		int nAa = queueState.getAgentsIdleAndTalking();
		int nWr = queueState.getNWaitingCalls();
		
		int nTalking = nAa - nAir;
		int maxAvail = getEp().getMaxChannels();
		double computedHopperFactor = getEp().getBoostFactor() * hopperFactor;
		
		// Idle or ringing agents that no dialing call covers yet, never below zero.
		int nAnr = Math.max(nAir - nHD, 0);
		int nMbc = nTalking + (nAir - nAnr) + (int) (nAnr * computedHopperFactor);
		int nDm = Math.min(maxAvail, nMbc);

		boolean brake = brakeIfTooManyWaitingCalls();
		int nArq = nAir - nWr;
		int nBfq = (int) (nArq * computedHopperFactor);
		int nFc = nBfq - nHD;
		int nFcb = nFc;
		// Trims the request so live calls plus new ones do not exceed the ceiling nDm.
		if (nHBC + nFc > nDm)
			nFc = nDm - nHBC;

		logger.info("UpdatedQueueStatus - Air:{} Cwr:{} Hd:{} DMax:{} Bf:{} BstFree:{} -> {} ({}) Ch:{}", new Object[] {
				nAir, nWr, nHD, nDm, computedHopperFactor, nBfq, nFc, queueState, nHBC });
		logger.error("PREDICT: " + " HC:" + nHBC + " HD:" + nHD + " air:" + nAir + " aa:" + nAa + " wr:" + nWr
				+ " ma:" + maxAvail + " bo:" + computedHopperFactor + " talk:" + nTalking + " anr:"
				+ nAnr + " mbc:" + nMbc + " dm:" + nDm + " arq:" + nArq + " bfq:" + nBfq + " fc:" + nFc + " fcb:" + nFcb );

		if (brake)
			return 0;

		return nFc;
	}

	public int getFreeChans_forQueue__(double hopperFactor) {

		// Example: 5 idle or ringing, 8 idle or talking, 2 waiting, boost 1.5, max 10, live 7
		// gives nFa 3, free 4 (4.5 truncated), nCnf 3+2+4=9, nMaxChan 9, and min(9-7, 4) = 2.
		int nHBC = getNLiveCalls();
		int nHD = getNDiallingCalls();
		int nHK = getNAgentConnectedCalls();
		int nWr = queueState.getNWaitingCalls();
		int nAir = queueState.getAgentsIdleAndRinging();
		int nAa = queueState.getAgentsIdleAndTalking();
		int nTalking = nAa - nAir;

		// It is important to compensate calls that are going to be assigned to
		// agents
		int nFa = Math.max(nAir - nWr, 0);

		int maxAvail = getEp().getMaxChannels();

		double computedHopperFactor = getEp().getBoostFactor() * hopperFactor;
		int nFreeChannels = (int) (nFa * computedHopperFactor);

		// Busy calls + calls waiting + free channels
		int nCnf = nTalking + nWr + nFreeChannels;

		// Compute the harmonized channels
		int nMaxChan = Math.min(maxAvail, nCnf);

		// Compute the difference
		int nCompChan = Math.min(nMaxChan - nHBC, nFreeChannels);

		boolean brake = brakeIfTooManyWaitingCalls();
		int nWithBoost = 0;
		// A brake or a non-positive result gives 0.
		if (!brake && nCompChan > 0)
			nWithBoost = nCompChan;

		logger.info(
				"PREDICTING - nC:{} nD:{} nK:{} wQ:{} fA:{} aA:{} tA:{} b:{} bA:{} xc:{} lc:{} CP:{} BK:{} =C:{}",
				new Object[] { nHBC, nHD, nHK, nWr, nAir, nAa, nTalking, computedHopperFactor, nFreeChannels, nCnf, nMaxChan,
						nCompChan, brake, nWithBoost });
		return nWithBoost;
	}

	private boolean brakeIfTooManyWaitingCalls() {

		boolean brake = false;
		
		int nFa = queueState.getAgentsIdleAndRinging();
		int nWr = queueState.getNWaitingCalls();
		
		// Brakes when waiting calls exceed idle or ringing agents by more than the endpoint's
		// limit; for example, 6 waiting, 2 agents and a limit of 3 gives 4 > 3, so the brake is
		// on.
		if (nWr - nFa > getEp().getMaxWaitingCalls())
			brake = true;
		return brake;
	}

	/**
	 * New logic: uses predictive model.
	 * @param hopperFactor A multiplier that is used to make room for more agents
	 * @return A computed value of free channels on the current Queue.
	 */
	public int getFreeChans_forQueue(double hopperFactor) {

		int nFreeChannels = 0;

		long now = System.currentTimeMillis();
		int waitingCallsThreshold = getEp().getMaxWaitingCalls();
		AbstractQueueState aqs = AbstractQueueState.build(queueState);

		// Combined boost is the caller's factor times the endpoint's factor, for example 0.8 × 1.5
		// = 1.2.
		double computedBoost = hopperFactor * getEp().getBoostFactor();
		// Always ask the predictive model, otherwise it will not be updated...
		nFreeChannels = predictiveModel.predictAndTrack(now, getCalls(), aqs, computedBoost, waitingCallsThreshold);
		// A negative prediction becomes 0 before the channel cap is applied.
		if (nFreeChannels < 0)
			nFreeChannels = 0;
		
		// Last thing we can do: discount normal channels
		int usedChannels = getNLiveNonTransferredCalls();
		int totalAvailable = getEp().getMaxChannels();
		// Only live calls that are not transferred count against the endpoint's channel total
		// here.
		if (usedChannels + nFreeChannels > totalAvailable)
			nFreeChannels = TU.sub(totalAvailable, usedChannels);
		
		return nFreeChannels;
	}

	/**
	 * The internal queue model can be out of sync for multiple reasons. For
	 * example, there might be phase shifts between observers and commands. So,
	 * once in a while, we sync the queue internal state with
	 * Asterisk to get everything under control.
	 * 
	 * @param liveQueue the current state of the queue
	 */
	public void syncLiveQueue(LiveQueue liveQueue) {
		// Stores the given object itself, so every later read uses the new snapshot, and it
		// records the sync time.
		this.queueState = liveQueue;
		setLastResync(System.currentTimeMillis());
	}

	// #################################
	// / Queue Related methods
	// #################################

	
	public static HopperEP buildDefault(EndPoint ep, PredictiveModel model) {
		HopperEP h = new HopperEP();
		h.setEp(ep);
		// The factory picks the model from the enum; this is the only place in the class that
		// assigns predictiveModel.
		h.predictiveModel = PredictiveBrainFactory.build(model);
		return h;
	}
		
	public static HopperEP buildDefault(EndPoint ep) {
		return buildDefault(ep, PredictiveModel.OFF);
	}

	// ********** Getters / Setters ***********
	public EndPoint getEp() {
		return ep;
	}

	public void setEp(EndPoint ep) {
		this.ep = ep;
	}

	/**
	 * Phones report their fixed maximum, queue and API endpoints report agents idle or talking,
	 * and any other type throws; getStatusResponse and dump pass that exception on.
	 */
	public int getMaxDynamicChannels() {
		int n = 0;

		switch (getEp().getType()) {
		case PHONE:
			n = getEp().getMaxChannels();
			break;
		case QUEUE:
		case API:
			n = queueState.getAgentsIdleAndTalking();
			break;
		default:
			throw new IllegalArgumentException("Cannot compute channels for " + getEp().getType());
		}

		return n;
	}

	public int getWaitingCallsOnQ() {
		return queueState.getNWaitingCalls();
	}

	public long getLastResync() {
		return lastResync;
	}

	public void setLastResync(long lastResync) {
		this.lastResync = lastResync;
	}

	public boolean queueNeedsResyncing() {
		// True once more than 20000 ms have passed since the last sync, for example when a sync
		// happened 25 seconds ago.
		if ((System.currentTimeMillis() - lastResync) > RESYNC_IDLE_QUEUE_MS)
			return true;
		return false;
	}

	@Override
	public Msg createSyncingMessage(PID pid) {
		return null;
	}

	public EndPointStatusInfo getStatusResponse() {

		EndPointStatusInfo st = new EndPointStatusInfo();
		st.epType = getEp().getType();
		st.epName = getEp().getDescription();
		st.state = getEntityState();
		st.waiting = getWaitingCallsOnQ();

		// The overdial fields come from the predictive model, and the rates are formatted as
		// percentages.
		st.modelOverdial = predictiveModel.getShortName();
		st.computedOverdial = TU.asPercent(predictiveModel.getComputedOverdialingRate());
		st.manualOverdial = TU.asPercent(predictiveModel.getManualOverdialingRate());
		st.maxChannels = getMaxDynamicChannels();
		st.freeChannels = queueState.getIdleAgents();
		st.channelsOverdialing = st.freeChannels * st.idleChannels;
		st.handBrake = brakeIfTooManyWaitingCalls() ? "BK_W" : "";
		st.idleChannels = queueState.getIdleAgents();
		st.usedChannels = getNLiveCalls();
		st.lAgents = new ArrayList<String>();
		st.securityKey = getEp().getSecurityKey();

		// Each agent is listed as "channel (state)"; this list is sorted further down.
		for (String ch : queueState.getAgents().keySet()) {
			st.lAgents.add(ch + " (" + queueState.getAgents().get(ch) + ")");
		}

		st.lQueuedCalls = new ArrayList<String>();
		for (UnqId id : queueState.getCallsWaiting().keySet()) {
			st.lQueuedCalls.add(id.toString());
		}

		// Tallies one label per agent state (prefix AS:) and per call state (prefix C), plus a
		// total for each.
		StringCounter sc = new StringCounter();
		for (String ch : queueState.getAgents().keySet()) {
			sc.update("AS: " + queueState.getAgents().get(ch).toString());
		}
		sc.update("AS  Total", queueState.getAgents().size());

		for (HopperCall hc : getCalls()) {
			sc.update("C " + hc.getState().toString());
		}

		sc.update("C  Total", getCallsSize());
		st.lStatuses = sc.asStrings("");

		Collections.sort(st.lAgents);
		Collections.sort(st.lQueuedCalls);

		Map<HopperState, Integer> txMap = new HashMap<HopperState, Integer>();
		// Counts calls per HopperState; a state seen for the first time is put at 0 and then
		// incremented.
		for (HopperCall hc : getCalls()) {
			HopperState hs = hc.getState();
			if (!txMap.containsKey(hs))
				txMap.put(hs, 0);
			txMap.put(hs, (txMap.get(hs) + 1));
		}

		st.mCallStatuses = txMap;
		// A copy of the agents map, so later changes to the snapshot do not show up in this
		// response.
		st.mAgents = new HashMap<String, AgentQState>(queueState.getAgents());

		return st;
	}

	@Override
	public List<DebugItem> dump() {

		String h = this.toString();
		Date d = new Date(lastResync);
		StringBuilder sb = new StringBuilder();

		sb.append("Calls: ").append(getCallsSize()).append("\n");
		sb.append("MaxDynChans:").append(getMaxDynamicChannels()).append("\n");
		sb.append("WaitingCallsOnQ:").append(getWaitingCallsOnQ()).append("\n");
		sb.append("LastResync:").append(d.toString()).append("\n");

		// Lists agents and waiting calls only when the queue has at least one of either.
		if (queueState.getNWaitingCalls() + queueState.getAllAgents() > 0) {
			Map<String, AgentQState> A = queueState.getAgents();
			Map<UnqId, ?> C = queueState.getCallsWaiting();
			for (Map.Entry<String, AgentQState> e : A.entrySet()) {
				sb.append(" - A: ").append(e.getKey()).append(" [").append(e.getValue()).append("]\n");
			}
			for (UnqId id : C.keySet()) {
				sb.append(" - C: ").append(id).append("\n");
			}
		}

		return DebugDump.DebugDumper.dumpSingleItem(h, sb);
	}

	/**
	 * List of Idle agents on Q.
	 * 
	 * @return the channels of the idle agents.
	 */
	public List<String> getIdleAgentChannels() {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, AgentQState> e: queueState.getAgents().entrySet()) {
			String chan = e.getKey();
			AgentQState aqs = e.getValue();
			// Only agents exactly in the Idle state are returned.
			if (aqs == AgentQState.Idle)
				l.add(chan);
		}
		return l;
	}
	
	/**
	 * List of all agents
	 * @return a list with agents (busy or not).
	 */
	public List<String> getAllAgentChannels() {
		List<String> l = new ArrayList<String>();
		for (String chan : queueState.getAgents().keySet()) {
			l.add(chan);
		}
		return l;
	}

	public void purgeClosedCalls() {
		// Terminated calls leave the list and are passed to the model's update in the same step.
		List<HopperCall> l = this.removeTerminatedCalls();
		predictiveModel.update(l);
	}


}
