/*
 * Turns one finished dialer call into a log row and converts that row for the client. The row has
 * a shared dimension record (LogDim) plus per-call facts and measures. Both static build methods
 * pick a trunk, build the LogDim and fill the facts from the HopperCall, with the wait and talk
 * times taken from CallTimings. The session variant attaches the dimension to the database and
 * stores it on the fact. The other variant keeps the dimension apart and pairs it with the fact
 * through LogEntry. asDTO flattens the dimension and the fact fields into one LogFactDto.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.LogFactDto;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

public class LogFact {

	int id;
	/**
	 * The dimension row this fact points to: the list, trunk, endpoint, campaign and run the call
	 * belonged to. asDTO reads it without a null check, so it must be set before conversion.
	 */
	LogDim dimensions;

	// Original data
	int callId;
	String callNumber;
	String numberDialed;
	String attributes;

	// Measures
	Date attempted;
	/**
	 * Milliseconds, as computed by CallTimings. Each value is either 0 or lies between 0 and
	 * MAX_TIME, so it always fits in an int.
	 */
	int waitPre;
	int waitAfter;
	int talk;

	// Other useful info
	String statusCode;
	String astChannel;
	String astUnique;
	/**
	 * Copied from the call's retry counter at the time the row is built.
	 */
	int nRetry;
	String statusExt;
	/**
	 * The build method that takes a session always stores 0 here. The other build method stores
	 * the value its caller passes in.
	 */
	int nextRetry;
	String wombatId;
	String subEp;
	String bridgedChannel;


	/**
	 * String fields start as empty strings rather than null. The Date and the dimension start as
	 * null.
	 */
	public LogFact() {
		id = 0;
		dimensions = null;
		callId = 0;
		callNumber = "";
		numberDialed = "";
		attributes = "";

		attempted = null;
		waitPre = 0;
		waitAfter = 0;
		talk = 0;

		statusCode = "";
		astChannel = "";
		astUnique = "";
		nRetry = 0;
		statusExt = "";
		nextRetry = 0;
		wombatId = "";
		subEp = "";
		bridgedChannel = "";
	}

	
	public String getAstChannel() {
		return astChannel;
	}

	
	public void setAstChannel(String astChannel) {
		this.astChannel = astChannel;
	}

	
	public String getBridgedChannel() {
		return bridgedChannel;
	}

	
	public void setBridgedChannel(String bridgedChannel) {
		this.bridgedChannel = bridgedChannel;
	}

	
	public String getAstUnique() {
		return astUnique;
	}

	
	public void setAstUnique(String astUnique) {
		this.astUnique = astUnique;
	}

	
	public Date getAttempted() {
		return attempted;
	}

	
	public void setAttempted(Date attempted) {
		this.attempted = attempted;
	}

	
	public String getAttributes() {
		return attributes;
	}

	
	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	
	public int getCallId() {
		return callId;
	}

	
	public void setCallId(int callId) {
		this.callId = callId;
	}

	
	public String getCallNumber() {
		return callNumber;
	}

	
	public void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
	}

	
	public LogDim getDimensions() {
		return dimensions;
	}

	
	public void setDimensions(LogDim dimensions) {
		this.dimensions = dimensions;
	}

	
	public int getId() {
		return id;
	}

	
	public void setId(int id) {
		this.id = id;
	}

	
	public int getnRetry() {
		return nRetry;
	}

	
	public void setnRetry(int nRetry) {
		this.nRetry = nRetry;
	}

	
	public int getNextRetry() {
		return nextRetry;
	}

	
	public void setNextRetry(int nextRetry) {
		this.nextRetry = nextRetry;
	}

	
	public String getNumberDialed() {
		return numberDialed;
	}

	
	public void setNumberDialed(String numberDialed) {
		this.numberDialed = numberDialed;
	}

	
	public String getStatusCode() {
		return statusCode;
	}

	
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	
	public String getStatusExt() {
		return statusExt;
	}

	
	public void setStatusExt(String statusExt) {
		this.statusExt = statusExt;
	}

	
	public int getTalk() {
		return talk;
	}

	
	public void setTalk(int talk) {
		this.talk = talk;
	}

	
	public int getWaitAfter() {
		return waitAfter;
	}

	
	public void setWaitAfter(int waitAfter) {
		this.waitAfter = waitAfter;
	}

	
	public int getWaitPre() {
		return waitPre;
	}

	
	public void setWaitPre(int waitPre) {
		this.waitPre = waitPre;
	}

	
	public String getWombatId() {
		return wombatId;
	}

	
	public void setWombatId(String wombatId) {
		this.wombatId = wombatId;
	}

	public String getSubEp() {
		return subEp;
	}

	public void setSubEp(String subEp) {
		this.subEp = subEp;
	}





	// ------------------------------------------------------
	// Equals & Hashcode
	// ------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		// Every field except id takes part in the comparison. An unsaved fact and a stored one
		// with the same content are therefore equal. hashCode covers exactly the same fields,
		// which keeps the two methods consistent.
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		final LogFact other = (LogFact) obj;

		// Start checking
	if (this.dimensions != other.dimensions && (this.dimensions == null || !this.dimensions.equals(other.dimensions))) { return false; }
	if (this.callId != other.callId) { return false; }
	if ((this.callNumber == null) ? (other.callNumber != null) : !this.callNumber.equals(other.callNumber)) { return false; }
	if ((this.numberDialed == null) ? (other.numberDialed != null) : !this.numberDialed.equals(other.numberDialed)) { return false; }
	if ((this.attributes == null) ? (other.attributes != null) : !this.attributes.equals(other.attributes)) { return false; }
	if (this.attempted != other.attempted && (this.attempted == null || !this.attempted.equals(other.attempted))) { return false; }
	if (this.waitPre != other.waitPre) { return false; }
	if (this.waitAfter != other.waitAfter) { return false; }
	if (this.talk != other.talk) { return false; }
	if ((this.statusCode == null) ? (other.statusCode != null) : !this.statusCode.equals(other.statusCode)) { return false; }
	if ((this.astChannel == null) ? (other.astChannel != null) : !this.astChannel.equals(other.astChannel)) { return false; }
	if ((this.astUnique == null) ? (other.astUnique != null) : !this.astUnique.equals(other.astUnique)) { return false; }
	if (this.nRetry != other.nRetry) { return false; }
	if ((this.statusExt == null) ? (other.statusExt != null) : !this.statusExt.equals(other.statusExt)) { return false; }
	if (this.nextRetry != other.nextRetry) { return false; }
	if ((this.wombatId == null) ? (other.wombatId != null) : !this.wombatId.equals(other.wombatId)) { return false; }
	if ((this.subEp == null) ? (other.subEp != null) : !this.subEp.equals(other.subEp)) { return false; }
	if ((this.bridgedChannel == null) ? (other.bridgedChannel != null) : !this.bridgedChannel.equals(other.bridgedChannel)) { return false; }
	return true;
}

	@Override
	public int hashCode() {
		// The hash starts at 7 and, for each field, multiplies by 17 and adds that field's hash,
		// with 0 for null. Int overflow wraps around, which does no harm to a hash.
		int hash = 7;
		hash = 17 * hash + (this.dimensions != null ? this.dimensions.hashCode() : 0);
		hash = 17 * hash + this.callId;
		hash = 17 * hash + (this.callNumber != null ? this.callNumber.hashCode() : 0);
		hash = 17 * hash + (this.numberDialed != null ? this.numberDialed.hashCode() : 0);
		hash = 17 * hash + (this.attributes != null ? this.attributes.hashCode() : 0);
		hash = 17 * hash + (this.attempted != null ? this.attempted.hashCode() : 0);
		hash = 17 * hash + this.waitPre;
		hash = 17 * hash + this.waitAfter;
		hash = 17 * hash + this.talk;
		hash = 17 * hash + (this.statusCode != null ? this.statusCode.hashCode() : 0);
		hash = 17 * hash + (this.astChannel != null ? this.astChannel.hashCode() : 0);
		hash = 17 * hash + (this.astUnique != null ? this.astUnique.hashCode() : 0);
		hash = 17 * hash + this.nRetry;
		hash = 17 * hash + (this.statusExt != null ? this.statusExt.hashCode() : 0);
		hash = 17 * hash + this.nextRetry;
		hash = 17 * hash + (this.wombatId != null ? this.wombatId.hashCode() : 0);
		hash = 17 * hash + (this.subEp != null ? this.subEp.hashCode() : 0);
		hash = 17 * hash + (this.bridgedChannel != null ? this.bridgedChannel.hashCode() : 0);
		return hash;
	}




	// ------------------------------------------------------
	// Helper to transform from HopperCall to this
	// ------------------------------------------------------

	/**
	 * Calculate the wait and talk durations out of the call timestamps.
	 * Durations that are negative or longer than MAX_TIME become zero.
	 */
	public static class CallTimings {
		Date attempted = null;
		int waitAfter = 0;
		int waitPre = 0;
		int talk = 0;
		/**
		 * 24 * 3600 * 1000 = 86,400,000, which is one day in milliseconds. Any duration above it
		 * is treated as invalid.
		 */
		public static final long MAX_TIME = 24 * 3600 * 1000;

		public static CallTimings build(HopperCall call) {
			CallTimings ct = new CallTimings();
			ct.calc(call);
			return ct;
		}

		public void calc(HopperCall hc) {
			long tst_schedule = hc.getTst_schedule();
			// An unset timestamp is 0, so differences against it come out negative and are then
			// clamped to 0 by fixNumber.
			long tst_originate = hc.getTst_originate(); // This is 0 if not ran
			long tst_connect = hc.getTst_connect(); // This is 0 if not connected
			long tst_terminate = hc.getTst_terminate(); // This is 0 if not terminated

			// By default we have no value
			long tDiffA = 0;
			long tDiffB = 0;
			long tDiffC = 0;

			// Fall back to now if no schedule time is set
			if (tst_schedule == 0) {
				// With a zero schedule, attempted becomes the current time and the waits are
				// measured from now, not from the epoch.
				tst_schedule = (new Date()).getTime();
			}

			// If we have a originate time, then we have a preWait
			if (tst_originate > 0) {
				// Example: schedule 1,000,000, originate 1,005,000, connect 1,020,000 gives
				// waitPre 5,000 and waitAfter 15,000. If the call never connected, connect is 0,
				// tDiffB is -1,005,000 and waitAfter ends up as 0.
				tDiffA = tst_originate - tst_schedule;
				tDiffB = tst_connect - tst_originate;
			} else {
				tDiffA = 0;
				// Without an originate time there is no pre-wait, and waitAfter is counted
				// straight from the schedule time.
				tDiffB = tst_connect - tst_schedule;
			}

			// If we have a terminated time we could have a talk time
			if (tst_terminate > 10 && tst_connect > 10) {
				tDiffC = tst_terminate - tst_connect;
			} else {
				tDiffC = 0;
			}

			// Push stuff back
			attempted = new Date(tst_schedule);
			// tDiffB feeds waitAfter and tDiffA feeds waitPre. Keep this pairing if the
			// differences are renumbered.
			waitAfter = fixNumber(tDiffB);
			waitPre = fixNumber(tDiffA);
			talk = fixNumber(tDiffC);
		}

		// Out-of-range durations become zero
		private int fixNumber(long tDiff) {
			// Example: -5 becomes 0 and 90,000,000 becomes 0 because it exceeds MAX_TIME. 15,000
			// is kept as is.
			if (tDiff < 0 || tDiff > MAX_TIME) {
				return 0;
			} else {
				return (int) tDiff;
			}
		}
	}


	/** Build an entry for database using the HopperCall */
	public static LogFact build(HopperCall call, HopperCampaign hc, Session s, LogDim.ExpirableHibernateCache cache) {

		// Basic values from HopperCall
		Trunk tr = call.getTrunk();
		// If the call has no trunk, the first trunk of the campaign is used. If the campaign lists
		// none, the trunk stays null and is passed to LogDim.build that way.
		if (tr == null) {
			List<Trunk> lst = hc.getCampaign().getTrunk_list();
			if (lst.isEmpty() == false) {
				tr = lst.get(0);
			}
		}


		// The dimension is built and then passed through associateOnDb with the session and the
		// cache. What it returns is what gets stored, before any fact field is filled.
		LogDim ld = LogDim.build(hc, call.getCr().getListId(), tr, call.getEp()).associateOnDb(s, cache);
		LogFact lf = new LogFact();
		lf.setDimensions(ld);
		lf.setCallId(call.getCr().getNumberId());
		lf.setCallNumber(call.getCr().getNumber());
		lf.setNumberDialed(call.getCurrentNumber());
		lf.setAttributes(CallRecordAttribute.listToString(call.getCr().getAttributes()));

		// Measures
		CallTimings ct = CallTimings.build(call);
		lf.setAttempted(ct.attempted);
		lf.setWaitPre(ct.waitPre);
		lf.setWaitAfter(ct.waitAfter);
		lf.setTalk(ct.talk);

		// Extra
		lf.setStatusCode(call.getState().toString());
		lf.setAstChannel(call.getAstChannel());
		lf.setAstUnique(call.getAstUnique());
		lf.setnRetry(call.getnRetry());
		lf.setStatusExt(call.getStatusExt());
		lf.setNextRetry(0);
		// Stored as the decimal text of the call's hc id.
		lf.setWombatId("" + call.getHcId());
		lf.setSubEp(call.getSubEp());
		lf.setBridgedChannel(call.getBridgedChannel());

		return lf;
	}

	/** Build an entry for database using the HopperCall, and creating the dimensions */
	public static LogEntry build(HopperCall call, HopperCampaign hc, int nextRetry) {

		// Basic values from HopperCall
		Trunk tr = call.getTrunk();
		if (tr == null) {
			List<Trunk> lst = hc.getCampaign().getTrunk_list();
			if (lst.isEmpty() == false) {
				tr = lst.get(0);
			}
		}



		// Unlike the session variant, this dimension is neither associated with a session nor set
		// on the fact. LogEntry.build receives both the dimension and the fact instead.
		LogDim ld = LogDim.build(hc, call.getCr().getListId(), tr, call.getEp());
		LogFact lf = new LogFact();
		lf.setCallId(call.getCr().getNumberId());
		lf.setCallNumber(call.getCr().getNumber());
		lf.setNumberDialed(call.getCurrentNumber());
		lf.setAttributes(CallRecordAttribute.listToString(call.getCr().getAttributes()));

		// Measures
		CallTimings ct = CallTimings.build(call);
		lf.setAttempted(ct.attempted);
		lf.setWaitPre(ct.waitPre);
		lf.setWaitAfter(ct.waitAfter);
		lf.setTalk(ct.talk);

		// Extra
		lf.setStatusCode(call.getState().toString());
		lf.setAstChannel(call.getAstChannel());
		lf.setAstUnique(call.getAstUnique());
		lf.setnRetry(call.getnRetry());
		lf.setStatusExt(call.getStatusExt());
		lf.setNextRetry(0);
		lf.setWombatId("" + call.getHcId());
		lf.setSubEp(call.getSubEp());
		lf.setBridgedChannel(call.getBridgedChannel());

		// Finalizing
		lf.setNextRetry(nextRetry);
		return LogEntry.build(ld, lf);
	}


	// ------------------------------------------------------
	// Client data conversion
	// ------------------------------------------------------


	public LogFactDto asDTO() {
		LogFactDto lfd = new LogFactDto();

		// Dimensions
		LogDim ld = getDimensions();
		// getDimensions() must not be null here. The session build sets it, but facts built
		// through LogEntry do not carry it.
		lfd.setDim_id(ld.getId());
		lfd.setListId(ld.getListId());
		lfd.setListName(ld.getListName());
		lfd.setTrunkId(ld.getTrunkId());
		lfd.setTrunkName(ld.getTrunkName());
		lfd.setAstId(ld.getAstId());
		lfd.setAstName(ld.getAstName());
		lfd.setEpId(ld.getEpId());
		lfd.setEpName(ld.getEpName());
		lfd.setCampId(ld.getCampId());
		lfd.setCampName(ld.getCampName());
		lfd.setRunId(ld.getRunId());
		lfd.setRunName(ld.getRunName());
		lfd.setRunStarted(ld.getRunStarted());

		// Log entity
		lfd.setId(this.getId());
		lfd.setCallId(this.getCallId());
		lfd.setCallNumber(this.getCallNumber());
		lfd.setNumberDialed(this.getNumberDialed());
		lfd.setAttributes(this.getAttributes());
		lfd.setAttempted(this.getAttempted());
		lfd.setWaitPre(this.getWaitPre());
		lfd.setWaitAfter(this.getWaitAfter());
		lfd.setTalk(this.getTalk());
		lfd.setStatusCode(this.getStatusCode());
		lfd.setAstChannel(this.getAstChannel());
		lfd.setAstUnique(this.getAstUnique());
		lfd.setnRetry(this.getnRetry());
		lfd.setStatusExt(this.getStatusExt());
		lfd.setNextRetry(this.getNextRetry());
		lfd.setWombatId(this.getWombatId());
		lfd.setSubEp(this.getSubEp());
		lfd.setBridgedChannel(getBridgedChannel());
		return lfd;
	}
}
