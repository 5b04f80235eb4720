/*
 * Holds one license record as a value object whose state, error code and expiry change by building
 * a new copy. Every instance is built in builder_pvt, which turns null collections into empty ones
 * and wraps them read-only. updateState and updateExpiryDate rebuild a copy with all other fields
 * carried over. toString writes one "key:value" line per field, vars as "v:name=number", and one
 * line per tag and per revoke. builder(String) reads that format back with state NONE and error
 * code 0. isFuture and isExpired compare the two dates with the current clock, and
 * getAttributeValue sums one attribute over the licenses whose state is active.
 */
package it.garlevan.tpf.transaction.cs.pub;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.SplitLine;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A PUBLIC CLASS
 *
 * An instance of this class represents a valid license record.
 * Please use the builder methods to obtain a new instance.
 */
public class LicEntry {

	private String id = "";
	private String tool = "";
	private String licensee = "";
	private String reseller = "";
	private Date activeAfter = new Date(0);
	private Date expiresOn = new Date(0);
	/**
	 * vars, revokes and tags are null only until builder_pvt assigns them; after that they hold
	 * read-only views.
	 */
	private Map<String, Integer> vars = null;
	private Set<String> revokes = null;
	/**
	 * Kept as text, and isAutoRenewable and isMultiSite read them as on only when U.cint gives a
	 * value above zero, so the default "0" means off.
	 */
	private String autoRenewable = "0";
	private String multipleSite = "0";
	private Set<String> tags = null;
	private String creationDate = "";
	private String creator = "";
	private String notes = "";
	/**
	 * state and errorCode are set only through builder_pvt and are not written by toString, so
	 * they do not survive the text form.
	 */
	private LicState state = LicState.NONE;
	private int errorCode = 0;


	/**
	 * The public builders always start the entry in state NONE with error code 0; only updateState
	 * sets anything else.
	 */
	public static LicEntry builder(String id, String tool, String licensee, String reseller, Date activeAfter, Date expiresOn, Map<String, Integer> vars,
						Set<String> revokes,
						String multipleSite, String autoRenewable, Set<String> tags,
						String creationDate, String creator, String notes) {
		return LicEntry.builder_pvt(id, tool, licensee, reseller, activeAfter, expiresOn, vars, revokes, LicState.NONE, 0, multipleSite, autoRenewable, tags, creationDate, creator, notes);
	}


	public static LicEntry builder(String id, String tool, String licensee, String reseller, Date activeAfter, Date expiresOn, Map<String, Integer> vars,
								   Set<String> revokes,
								   String multipleSite, String autoRenewable, Set<String> tags) {
		// creationDate, creator and notes are left empty.
		return LicEntry.builder(id, tool, licensee, reseller, activeAfter, expiresOn, vars, revokes, multipleSite, autoRenewable, tags, "", "", "");
	}


	public LicEntry updateState(LicState nstate, int errCode) {
		// Every field except state and error code is passed through unchanged, so the new copy
		// keeps the same dates and collection contents.
		return LicEntry.builder_pvt(this.id, this.tool, this.licensee, this.reseller, this.activeAfter, this.expiresOn, this.vars, this.revokes,
				nstate, errCode, this.multipleSite, this.autoRenewable, this.tags, this.creationDate, this.creator, this.notes);
	}


	public LicEntry updateState(LicState nstate) {
		// This overload always resets the error code to 0.
		return this.updateState(nstate, 0);
	}


	public LicEntry updateExpiryDate(Date expiryDate) {
		// Keeps the current state and error code, so the verifier calls it after updateState to
		// give an ACTIVE_P entry its grace deadline.
		return LicEntry.builder_pvt(this.id, this.tool, this.licensee, this.reseller, this.activeAfter, expiryDate, this.vars, this.revokes,
				this.state, this.errorCode, this.multipleSite, this.autoRenewable, this.tags, this.creationDate, this.creator, this.notes);
	}


	private static LicEntry builder_pvt(String id, String tool, String licensee, String reseller, Date activeAfter, Date expiresOn, Map<String, Integer> vars,
										Set<String> revokes, LicState state, int errCode,
										String multipleSite, String autoRenewable, Set<String> tags,
										String creationDate, String creator, String notes) {
		LicEntry licEntry = new LicEntry();

		// Replacing null collections here means getters, getAttrValue and the loops in toString
		// never meet a null collection.
		if (vars == null) {
			vars = new HashMap<String, Integer>();
		}
		if (revokes == null) {
			revokes = new TreeSet<String>();
		}
		if (tags == null) {
			tags = new TreeSet<String>();
		}

		licEntry.id = id;
		licEntry.tool = tool;
		licEntry.licensee = licensee;
		licEntry.reseller = reseller;
		// The read-only wrappers let getVars, getRevokes and getTags return the fields directly
		// while callers still cannot add or remove entries through them.
		licEntry.vars = Collections.unmodifiableMap(vars);
		licEntry.revokes = Collections.unmodifiableSet(revokes);
		licEntry.activeAfter = activeAfter;
		licEntry.expiresOn = expiresOn;
		licEntry.state = state;
		licEntry.errorCode = errCode;
		licEntry.multipleSite = multipleSite;
		licEntry.autoRenewable = autoRenewable;
		licEntry.tags = Collections.unmodifiableSet(tags);
		licEntry.creationDate = creationDate;
		licEntry.creator = creator;
		licEntry.notes = notes;

		return licEntry;
	}


	public String getId() {
		return id;
	}


	public String getTool() {
		return tool;
	}


	public String getLicensee() {
		return licensee;
	}


	public String getReseller() {
		return reseller;
	}


	public Date getActiveAfter() {
		return new Date(activeAfter.getTime()); // Returns a COPY of the date. Guaranteed immutability.
	}


	public Date getExpiresOn() {
		return new Date(expiresOn.getTime()); // Returns a COPY of the date. Guaranteed immutability.
	}


	public Map<String, Integer> getVars() {
		return this.vars;
	}


	public Set<String> getRevokes() {
		return this.revokes;
	}


	public LicState getState() {
		return this.state;
	}


	public int getErrorCode() {
		return this.errorCode;
	}


	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}



	/**
	 * Special method: presents a getter for the only variable which is needed by end users.
	 * Returns 0 when the key is not present.
	 */
	public int getAttrValue(String keyName) {
		// The lookup matches the key exactly; with vars {users=5}, getAttrValue("users") gives 5
		// and getAttrValue("endpoints") gives 0.
		int vret = 0;
		if (this.vars.containsKey(keyName)) {
			vret = this.vars.get(keyName);
		}
		return vret;
	}


	/**
	 * The LicState and the errorCode are not serialized: they are
	 * assigned by the verifier after decoding.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id:").append(this.getId()).append("\n");
		sb.append("tool:").append(this.getTool()).append("\n");
		sb.append("licensee:").append(this.getLicensee()).append("\n");
		sb.append("reseller:").append(this.getReseller()).append("\n");
		// Dates are written as yyyy-MM-dd, so reading the text back keeps only the day and loses
		// any time of day.
		sb.append("active:").append(U.gtData("yyyy-MM-dd", this.getActiveAfter())).append("\n");
		sb.append("expires:").append(U.gtData("yyyy-MM-dd", this.getExpiresOn())).append("\n");
		sb.append("multiple:").append(this.getMultipleSite()).append("\n");
		sb.append("autorenew:").append(this.getAutoRenewable()).append("\n");
		sb.append("creationdate:").append(this.getCreationDate()).append("\n");
		sb.append("creator:").append(this.getCreator()).append("\n");
		sb.append("notes:").append(this.getNotes()).append("\n");
		// Each var becomes one line, e.g. users=5 is written as "v:users=5", which builder(String)
		// splits again at "=".
		for (String key : this.getVars().keySet()) {
			sb.append("v:").append(key).append("=");
			sb.append(this.getVars().get(key));
			sb.append("\n");
		}
		for (String tag : this.getTags()) {
			sb.append("tags:").append(tag).append("\n");
		}
		for (String revoke : this.getRevokes()) {
			sb.append("revokes:").append(revoke).append("\n");
		}
		return sb.toString();
	}


	/**
	 * We build the LicEntry object from this text, but
	 * it will be lacking the LicState and errorCode
	 * values which need to be assigned by the Verifier.
	 * The builder() instantiated object has state = NONE
	 * Please assign it another state.
	 *
	 * Duplicate entry means just the last one stays.
	 *
	 * Note: lines with an unknown key are just ignored.
	 */
	public static LicEntry builder(String text) {
		// Defaults match the field defaults, so a key missing from the text keeps the empty or "0"
		// value.
		String id = "";
		String licensee = "";
		String reseller = "";
		Date activeAfter = null;
		Date expiresOn = null;
		String tool = "";
		String multipleSite = "0";
		String autoRenewable = "0";
		String creationDate = "";
		String creator = "";
		String notes = "";
		Map<String, Integer> vars = new HashMap<String, Integer>();
		Set<String> revokes = new TreeSet<String>();
		Set<String> tags = new TreeSet<String>();

		String[] lines = text.split("\n");

		for (String line : lines) {
			// Keys are compared ignoring case, so "ID:7" and "id:7" both set the id; lines with
			// other keys change nothing.
			SplitLine sl = SplitLine.split(line, ":");
			if (sl.key.equalsIgnoreCase("id")) {
				id = sl.val;
			} else if (sl.key.equalsIgnoreCase("licensee")) {
				licensee = sl.val;
			} else if (sl.key.equalsIgnoreCase("reseller")) {
				reseller = sl.val;
			} else if (sl.key.equalsIgnoreCase("multiple")) {
				multipleSite = sl.val;
			} else if (sl.key.equalsIgnoreCase("autorenew")) {
				autoRenewable = sl.val;
			} else if (sl.key.equalsIgnoreCase("active")) {
				activeAfter = U.stringToDate(sl.val, "yyyy-MM-dd");
			} else if (sl.key.equalsIgnoreCase("expires")) {
				expiresOn = U.stringToDate(sl.val, "yyyy-MM-dd");
			} else if (sl.key.equalsIgnoreCase("tool")) {
				tool = sl.val;
			} else if (sl.key.equalsIgnoreCase("creationdate")) {
				creationDate = sl.val;
			} else if (sl.key.equalsIgnoreCase("creator")) {
				creator = sl.val;
			} else if (sl.key.equalsIgnoreCase("notes")) {
				notes = sl.val;
			} else if (sl.key.equalsIgnoreCase("v")) {
				// A line "v:users=5" gives key "users" and the value U.cint("5").
				SplitLine ssl = SplitLine.split(sl.val, "=");
				vars.put(ssl.key, U.cint(ssl.val));
			} else if (sl.key.equalsIgnoreCase("revokes")) {
				// revokes and tags collect every matching line instead of keeping the last one,
				// and repeated values collapse into one entry of the TreeSet.
				revokes.add(sl.val);
			} else if (sl.key.equalsIgnoreCase("tags")) {
				tags.add(sl.val);
			}
		}

		// Going through the public builder leaves the state at NONE, so the caller must assign the
		// real state.
		return LicEntry.builder(id, tool, licensee, reseller, activeAfter, expiresOn, vars, revokes, multipleSite, autoRenewable, tags, creationDate, creator, notes);
	}


	/**
	 * The following static method takes the list of licenses and calculates the sum of values
	 * assigned to the specified attribute over the active ones.
	 * The way it is calculated is to simply sum the values together, so the same code can calculate users
	 * or endpoints or whatever.
	 */
	public static int getAttributeValue(List<LicEntry> licenses, String attrName) {
		int val = 0;
		// Only the requested name is lowercased before lookup. Example: two active licenses with
		// users=5 and users=3 plus an EXPIRED one with users=10 give 8.
		attrName = attrName.toLowerCase();
		for (LicEntry lic : licenses) {
			if (lic.getState().isActive == true) {
				val += lic.getAttrValue(attrName);
			}
		}
		return val;
	}


	public boolean isFuture() {
		// True while the current time is not after activeAfter, so an entry whose start equals the
		// current instant still counts as future.
		return ! new Date().after(this.activeAfter);
	}


	public boolean isExpired() {
		// True as soon as the current time reaches expiresOn, not only after it.
		return ! new Date().before(this.expiresOn);
	}


	public String getAutoRenewable() {
		return autoRenewable;
	}


	public void setAutoRenewable(String autoRenewable) {
		this.autoRenewable = autoRenewable;
	}


	public String getMultipleSite() {
		return multipleSite;
	}


	public void setMultipleSite(String multipleSite) {
		this.multipleSite = multipleSite;
	}


	public boolean isMultiSite() {
		// For example "2" gives true, and "0" gives false.
		return U.cint(multipleSite) > 0;
	}


	public boolean isAutoRenewable() {
		return U.cint(autoRenewable) > 0;
	}


	public String getCreationDate() {
		return this.creationDate;
	}


	public String getCreator() {
		return this.creator;
	}


	public String getNotes() {
		return this.notes;
	}

}
