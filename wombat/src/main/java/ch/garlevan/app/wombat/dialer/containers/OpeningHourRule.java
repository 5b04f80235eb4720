package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourRuleDto;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** A rule specifies when and during which time the system should call */
public class OpeningHourRule {


	private String ruleName;

	/** On which day of the week */
	private String onDow;

	/** From which absoulte date */
	private Date fromDt;

	/** Until which absolute date */
	private Date toDt;

	/** From which time of the day */
	private String fromHr;

	/** Until which time */
	private String toHr;

	private boolean isOpen;



	public OpeningHourRule() {
		this.ruleName = "";
		this.onDow = "";
		this.fromDt = null;
		this.toDt = null;
		this.fromHr = "";
		this.toHr = "";
		this.isOpen = false;
	}


	// ---------------------------------------------------------------
	// Helper methods
	// ---------------------------------------------------------------

	/**
	 * Check whether the rule matches. use this to check whether it can apply
	 * to a given date. If there are no details here, the rule won't match.
	 */
	public boolean matches(Calendar cal) {

		// Each defined criterion adds one result, and all must be true. A rule with no day, date
		// or time set never matches.
		List<Boolean> matches = new ArrayList<Boolean>();

		if (isDowDefined()) {
			matches.add(isDowMatching(cal));
		}

		if (isAbsDateDefined()) {
			matches.add(isAbsDateMatching(cal));
		}

		if (isTimeDefined()) {
			matches.add(isTimeMatching(cal));
		}

		return checkResults(matches);
	}


	/**
	 * Here we check all partial results to see if all are fine or if any
	 * of them doesn't match.
	 */
	private boolean checkResults(List<Boolean> matches) {
		if (matches.isEmpty()) { return false; }

		for (Boolean b: matches) {
			if (b == false) { return false; }
		}
		return true;
	}


	// ---------------------------------------------------------------
	// DOW checking
	// ---------------------------------------------------------------

	private boolean isDowDefined() {
		return (getOnDow().length() > 0);
	}


	private boolean isDowMatching(Calendar cal) {
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). onDow is tested by substring, so "17"
		// matches Sunday and Saturday.
		String dow = Integer.toString(cal.get( GregorianCalendar.DAY_OF_WEEK ));
		return getOnDow().contains(dow);
	}

	// ---------------------------------------------------------------
	// Date checking
	// ---------------------------------------------------------------

	private boolean isAbsDateDefined() {
		if ((getFromDt() == null) && (getToDt() == null)) {
			return false;
		}
		return true;
	}

	private boolean isAbsDateMatching(Calendar cal) {
		Date startDt = getFromDt();
		Date endDt = getToDt();

		// A missing start means from epoch 0, and a missing end means no upper limit.
		long tstMin = getDateTstOrNull(startDt, 0, false);
		// The end date is inclusive: toDt of any day is moved to midnight of the following day, so
		// the whole day matches.
		long tstMax = getDateTstOrNull(endDt, Long.MAX_VALUE, true);

		long tstCheck = cal.getTimeInMillis();
		
		// If time is between, then it is ok. If not then it is not ok
		if (tstMin <= tstCheck && tstCheck <= tstMax) {
			return true;
		} else {
			return false;
		}
	}


	private long getDateTstOrNull(Date d, long defVal, boolean nextDay) {
		if (d == null) {
			return defVal;
		}

		// Set the time to 00:00:00, moving to the next day if requested
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if (nextDay) {
			cal.add(Calendar.HOUR_OF_DAY, 24);
		}

		return cal.getTime().getTime();
	}


	// ---------------------------------------------------------------
	// Time checking
	// ---------------------------------------------------------------

	private boolean isTimeDefined() {
		// Either bound alone enables the time check. The other bound takes its default.
		return ( ! (getFromHr().isEmpty() && getToHr().isEmpty()));
	}

	private boolean isTimeMatching(Calendar cal) {
		// Time is packed as HHMMSS digits, e.g. 14:05:30 becomes 140530, so fromHr and toHr must
		// use the same form.
		int ndow = cal.get(Calendar.HOUR_OF_DAY) * 100 * 100 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
		// The underscores are only digit separators. The defaults are 0 and 240000, and both
		// bounds are inclusive.
		int tFrom = getTimeOrEmpty(getFromHr(), 00_00_00);
		int tTo = getTimeOrEmpty(getToHr(), 24_00_00);

		if (ndow >= tFrom && ndow <= tTo) {
			return true;
		} else {
			return false;
		}
	}

	private int getTimeOrEmpty(String strTime, int defaultVal) {
		if (strTime.isEmpty()) {
			return defaultVal;
		} else {
			return U.cint(strTime);
		}
	}


	// ---------------------------------------------------------------
	// Accessors
	// ---------------------------------------------------------------

	

	public String getRuleName() {
		return ruleName;
	}

	
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	
	public String getOnDow() {
		return onDow;
	}


	public void setOnDow(String onDow) {
		this.onDow = onDow;
	}

	
	public Date getFromDt() {
		return fromDt;
	}

	
	public void setFromDt(Date fromDt) {
		this.fromDt = fromDt;
	}

	
	public Date getToDt() {
		return toDt;
	}

	
	public void setToDt(Date toDt) {
		this.toDt = toDt;
	}

	
	public String getFromHr() {
		return fromHr;
	}

	
	public void setFromHr(String fromHr) {
		this.fromHr = fromHr;
	}

	
	public String getToHr() {
		return toHr;
	}

	
	public void setToHr(String toHr) {
		this.toHr = toHr;
	}

	
	public boolean isIsOpen() {
		return isOpen;
	}

	
	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}


	// ---------------------------------------------------------------
	// Client data conversion
	// ---------------------------------------------------------------

	public OpeningHourRuleDto asDto() {
		OpeningHourRuleDto ohrd = new OpeningHourRuleDto();
		ohrd.setRuleName(getRuleName());
		ohrd.setOnDow(getOnDow());
		ohrd.setFromDt(getFromDt());
		ohrd.setToDt(getToDt());
		ohrd.setFromHr(getFromHr());
		ohrd.setToHr(getToHr());
		ohrd.setIsOpen(isIsOpen());
		return ohrd;
	}

	public static OpeningHourRule fromDto(OpeningHourRuleDto ohrd) {
		OpeningHourRule ohr = new OpeningHourRule();
		ohr.setRuleName(ohrd.getRuleName());
		ohr.setOnDow(ohrd.getOnDow());
		ohr.setFromDt(ohrd.getFromDt());
		ohr.setToDt(ohrd.getToDt());
		ohr.setFromHr(ohrd.getFromHr());
		ohr.setToHr(ohrd.getToHr());
		ohr.setIsOpen(ohrd.isIsOpen());
		return ohr;
	}
}
