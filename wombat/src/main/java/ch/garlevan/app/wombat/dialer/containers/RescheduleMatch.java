/*
 * Immutable result of checking whether a call should be rescheduled: a match flag, a delay and a
 * recall increment. Every no-match result is the single shared NOMATCH instance.
 */
package ch.garlevan.app.wombat.dialer.containers;

/** This object is the place in which we report if we have to reschedule a call */
public class RescheduleMatch {

	public final boolean haveMatch;
	public final int rescheduleIn;
	public final int incRecalls;

	private RescheduleMatch(boolean m, int res, int rc) {
		haveMatch = m;
		rescheduleIn = res;
		incRecalls = rc;
	}


	static final RescheduleMatch NOMATCH = new RescheduleMatch(false, 0, 0);


	public static RescheduleMatch matches(int res, int rc) {
		return new RescheduleMatch(true, res, rc);
	}

	public static RescheduleMatch matches(RescheduleRule rr, HopperCall hc, int rc) {
		// The delay is chosen by the rule from the call's current retry count.
		int res = rr.getRetryTime( hc.getnRetry() );
		return matches(res, rc);
	}

	public static RescheduleMatch nomatch() {
		return NOMATCH;
	}

	@Override
	public String toString() {
		return "RescheduleMatch{" + "haveMatch=" + haveMatch + ", rescheduleIn=" + rescheduleIn + ", incRecalls=" + incRecalls + '}';
	}


}
