/*
 * Tracks the calls on one trunk and measures the capacity left from two sides: free channels,
 * which are capacity minus live calls, clamped to zero, and room under a sliding-window rate limit
 * built from calls originated in the last rlMsgEvery milliseconds. buildDefault attaches the
 * trunk, which every other method dereferences. getStatusResponse reports capacity minus all held
 * calls, and purgeClosedCalls drops terminated calls.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.msg.components.TrunkStatusInfo;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HopperTrunk extends HopperCallList {

	// ~ Instance fields ------------------------------------------------------

	static final Logger logger = LoggerFactory.getLogger(HopperTrunk.class);

	private Trunk tk = null;

	// ~ Constructor Methods --------------------------------------------------

	/**
	 * Default constructor
	 */
	public HopperTrunk() {
	}

	// ~ Methods --------------------------------------------------------------

	public boolean hasChannelsAvailable() {
		return numAvailableChannels() > 0;
	}

	public int numAvailableChannels() {

		// A trunk that is not up offers no channels.
		if (!isEntityUp())
			return 0;

		int n = getTk().getCapacity() - getNLiveCalls();
		// Live calls above capacity give 0, not a negative count.
		if (n < 0)
			n = 0;
		return n;
	}

	public boolean equals(Object rhs) {

		if (!(rhs instanceof HopperTrunk))
			return false;

		HopperTrunk lhs = (HopperTrunk) this;
		HopperTrunk thisTL = lhs;
		HopperTrunk rhsTL = (HopperTrunk) rhs;

		// Equality needs the same trunk and the same free-channel count, which changes as calls
		// come and go; hashCode mixes in the same two values.
		return (thisTL.getTk().equals(rhsTL.getTk()) && thisTL.numAvailableChannels() == rhsTL.numAvailableChannels());
	}

	public int hashCode() {
		return 17 ^ getTk().hashCode() ^ numAvailableChannels();
	}

	public String toString() {
		return getTk().toString() + "-Avail:" + numAvailableChannels() + ":" + getEntityState();
	}

	// ********** Start getters / setters **********

	public static HopperTrunk buildDefault(Trunk t) {
		HopperTrunk ht = new HopperTrunk();
		ht.setTk(t);
		return ht;
	}

	public Trunk getTk() {
		return tk;
	}

	public void setTk(Trunk tk) {
		this.tk = tk;
	}

	@Override
	public Msg createSyncingMessage(PID pid) {
		return null;
	}

	public TrunkStatusInfo getStatusResponse() {

		TrunkStatusInfo t = new TrunkStatusInfo();
		t.trunkName = getTk().getName();
		t.state = getEntityState();
		t.maxChannels = getTk().getCapacity();
		// Counts every call held in the list, not only live ones, so this can differ from
		// numAvailableChannels.
		t.freeChannels = getTk().getCapacity() - getCallsSize();

		return t;
	}

	public void purgeClosedCalls() {
		removeTerminatedCalls();
	}

	/**
	 * @return Returns the amount of channels that can be created without
	 *         breaking rate limiting.
	 */
	public int maxCallsLeftWithRateLimiting() {
		int rlMsgEvery = getTk().getRlMsgEvery();
		int rlMaxMsg = getTk().getRlMaxMsg();

		// The window is the last rlMsgEvery milliseconds before now.
		long threshold = System.currentTimeMillis() - rlMsgEvery;
		int nDone = getNCallsOriginatedAfter(threshold);

		logger.info("RateLimiting {}/{}ms: Threshold: {} Done: {} ", new Object[] { rlMaxMsg, rlMsgEvery, threshold, nDone });

		if (nDone >= rlMaxMsg)
			return 0;

		// For example, with rlMaxMsg 10 and 4 calls originated inside the window, 6 more are
		// allowed; 10 or more already made gives 0.
		return rlMaxMsg - nDone;
	}

}
