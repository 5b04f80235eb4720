/*
 * Decides whether calling is allowed at a given moment by checking an ordered list of rules. The
 * first rule whose matches() accepts the moment supplies the answer. If none match, the default
 * mode decides, and only DEF_OPEN counts as open. Each isOpen call overwrites isMatching and
 * matchName, so matchFound and getMatchName describe only the most recent check. asDto copies the
 * fields and converts each rule with its own asDto.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.enums.OpenHourMode;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Represents an opening hour */
public class OpeningHour extends SysCols implements KeyProtected {

	private String securityKey;
	private String name;
	private Integer openingHourId;
	private List<OpeningHourRule> listRules;
	private OpenHourMode defaultMode;
	private String comment;
	private boolean hidden;

	/**
	 * Results of the last isOpen call. They are reset at the start of every check.
	 */
	private boolean isMatching;
	private String matchName;


	public OpeningHour() {
		this.securityKey = "";
		this.name = "";
		this.openingHourId = null;
		this.listRules = new ArrayList<OpeningHourRule>();
		this.defaultMode = OpenHourMode.DEF_OPEN;
		this.comment = "";
		this.hidden = false;

		// These are used only after test is fired
		isMatching = false;
		this.matchName = "";
	}


	/**
	 * Tells whether this HR is open or closed at the moment they are called.
	 */
	public boolean isOpenNow() {
		Date now = new Date();
		return isOpen(now);
	}


	/**
	 * Check whether the rule matches and if so return open/closed.
	 */
	public boolean isOpen(Date now) {
		// The GregorianCalendar uses the JVM's default time zone, so rules are evaluated in local
		// time.
		Calendar ndow = new GregorianCalendar();
		ndow.setTime(now);
		return isOpen(ndow);
	}


	/**
	 * Check whether the rule matches and if so return open/closed.
	 */
	public boolean isOpen(Calendar cal) {
		int nRule = 0;
		isMatching = false;
		matchName = "";
		// Rule order matters: an earlier matching rule hides every later one. nRule counts from 1
		// and is used only to name the rule that matched.
		for (OpeningHourRule rule: listRules) {
			nRule++;
			if (rule.matches(cal)) {
				isMatching = true;
				matchName = createMatchName(rule, nRule);
				return rule.isIsOpen();
			}
		}

		// If there was no match, then use the default opening mode
		matchName = "DEFAULT";
		return defaultModeOpen();
	}






	// ---------------------------------------------------------------
	// Accessors
	// ---------------------------------------------------------------

	private String createMatchName(OpeningHourRule rule, int ruleNum) {
		String mn = rule.getRuleName();
		// A rule name made of blanks is replaced by its 1-based position; for example, the third
		// rule becomes "#3". getRuleName must not return null here, or trim() throws.
		if (mn.trim().length() == 0) { mn = "#" + ruleNum; }
		return mn;
	}


	public boolean defaultModeOpen() {
		// Any mode other than DEF_OPEN, including null, counts as closed.
		return (defaultMode == OpenHourMode.DEF_OPEN);
	}





	public boolean matchFound() {
		return isMatching;
	}


	public String getMatchName() {
		return matchName;
	}



	

	public String getSecurityKey() {
		return securityKey;
	}

	
	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	
	public Integer getOpeningHourId() {
		return openingHourId;
	}

	
	public void setOpeningHourId(Integer openingHourId) {
		this.openingHourId = openingHourId;
	}

	
	public List<OpeningHourRule> getListRules() {
		return listRules;
	}

	
	public void setListRules(List<OpeningHourRule> listRules) {
		this.listRules = listRules;
	}

	
	public OpenHourMode getDefaultMode() {
		return defaultMode;
	}

	
	public void setDefaultMode(OpenHourMode defaultMode) {
		this.defaultMode = defaultMode;
	}

	
	public String getComment() {
		return comment;
	}

	
	public void setComment(String comment) {
		this.comment = comment;
	}

	
	public boolean isHidden() {
		return hidden;
	}

	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


	// ---------------------------------------------------------------
	// Client data conversion
	// ---------------------------------------------------------------

	public OpeningHourDto asDto() {
		OpeningHourDto oh = new OpeningHourDto();
		oh.setComment(getComment());
		oh.setDefaultMode(getDefaultMode());
		oh.setName(getName());
		oh.setOpeningHourId(getOpeningHourId());
		oh.setSecurityKey(getSecurityKey());
		oh.setHidden(isHidden());
		for (OpeningHourRule ohr: getListRules()) {
			oh.getListRules().add(ohr.asDto());
		}
		KeySecurity.loadSysColsToDto(this, oh);
		return oh;
	}
}
