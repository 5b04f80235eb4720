/*
 * Parses the "Key: value" rows of an Asterisk manager (AMI) message into a key/value map and
 * exposes typed readers over it. Rows reach the map through addEntry, fed by build or
 * buildFromManagerAction. Readers go through getSafe, so a missing key reads as "", and
 * findFirstSet falls back from one key to another. toString renders a canonical line:
 * Event/Action/Response entries first, then the other entries plus a synthetic sequence number and
 * creation timestamp, each group sorted. removeTimestampFromStringRepresentation can mask that
 * timestamp so two renderings can be compared.
 */
package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.id.ChanId;
import ch.garlevan.app.wombat.ui.shared.id.UnqId;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A buffer that can receive a data payload, and export a block.
 */
@SuppressWarnings("unused")
public class AsteriskResponseBlock {

  /**
   * Prefixes of the synthetic entries that toString appends; the '^' is turned into '.' before
   * FAKE_EVENT_TIMESTAMP is used as a regex, so it is not read as an anchor.
   */
  public final static String FAKE_EVENT_SEQUENCE_NUMBER = "^#:";
  public final static String FAKE_EVENT_TIMESTAMP = "^tst:";


  /**
   * Stays 0 unless setSequenceId is called; like createdAt, it appears only in the toString
   * output.
   */
  private long sequenceId = 0;
  private long createdAt = System.currentTimeMillis();

	/**
	 * Keys are case-sensitive as received; a repeated key keeps the value of the last row added.
	 */
	Map<String, String> entries;


	public AsteriskResponseBlock() {
		entries = new HashMap<>();
	}

	public void addEntry(String row) {
		// Splits at the first colon only, so "Timestamp: 12:30" gives key "Timestamp" and value
		// "12:30"; only the value is trimmed, and rows with no colon are dropped silently.
		int p = row.indexOf(':');
		if (p > -1) {
			String key = row.substring(0, p);
      String value = row.substring(p+1).trim();

			entries.put(key, value);
		}
	}

	public String getResponse() {
		return getSafe("Response");
	}

	public UnqId getUniqueID() {
		// Falls back to TransfereeLinkedid when Uniqueid is missing or empty.
		return UnqId.build(findFirstSet("Uniqueid", "TransfereeLinkedid"));
	}

	public UnqId getLinkedID() {
		return UnqId.build(getSafe("Linkedid"));
	}

	public ChanId getChannelName() {
		return ChanId.build(getSafe("Channel"));
	}

	public ChanId getNewname() {
		return ChanId.build(getSafe("Newname"));
	}

	public String getActionID() {
		return getSafe("ActionID");
	}

	public String getEvent() {
		return getSafe("Event");
	}

	public UnqId unq1() {
		return UnqId.build(getSafe("Uniqueid1"));
	}

	public UnqId unq2() {
		return UnqId.build(getSafe("Uniqueid2"));
	}

	public UnqId unique1() {
		return UnqId.build(findFirstSet("Uniqueid1", "LocalOneUniqueid"));
	}

	public UnqId unique2() {
		return UnqId.build(findFirstSet("Uniqueid2", "LocalTwoUniqueid"));
	}

	public String getChanStateDescription() {
    return findFirstSet("State", "ChannelStateDesc");
	}

  /**
   * An empty value counts as unset, so a present-but-blank first key still falls through to the
   * second; "" when both are empty.
   */
  private String findFirstSet(String first, String second) {
    if (getSafe(first).length() > 0) {
      return getSafe(first);
    }
    if (getSafe(second).length() > 0) {
      return getSafe(second);
    }
    return "";
  }

	/**
	 * addEntry never stores null, so this never returns null and callers can call length()
	 * directly.
	 */
	public String getSafe(String key) {
		return entries.containsKey(key) ? entries.get(key) : "";
	}

  public int getSafeI(String key) {
    return U.cint(getSafe(key));
  }

  public int getSafeI(String key, int defaultValue) {
    String value = getSafe(key);
    // The default applies only to a missing or empty value, not to a non-numeric one.
    if (value.length() == 0) { return defaultValue; }
    return U.cint(value);
  }

	public String getValue() {
		String x = getSafe("Value");
		// The literal text "(null)" is treated as no value.
		return x.equals("(null)") ? "" : x;
	}

	public boolean isCallEvent()  {
		if (entries.containsKey("Event")) {
			String event = entries.get("Event");
			for (AmiCallEvt c : AmiCallEvt.values()) {
				// Case-insensitive match of the Event value against the name of each AmiCallEvt
				// constant.
				if (c.toString().equalsIgnoreCase(event)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isEvent() {
		return entries.containsKey("Event");
	}

	public boolean isResponse() {
		return entries.containsKey("Response");
	}

	public boolean isResponseOk() {
		if (isResponse()) {
			// Any Response other than "Success" (in any letter case) is treated as a failure.
			return entries.get("Response").equalsIgnoreCase("Success");
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {

    @SuppressWarnings("UnusedAssignment") StringBuilder sb = new StringBuilder();
		List <String> outStrings = new ArrayList<>();
		List <String> toBeSorted = new ArrayList<>();

		// Process every entry...

		for (Map.Entry<String,String> ee : entries.entrySet()) {
			String out = Str.str(ee.getKey(), ":", ee.getValue());

			// Header keys are matched case-insensitively and kept apart; sorting each group makes
			// the output independent of HashMap order, e.g. Event, then Cause, Channel, then the
			// '^' entries, which sort after uppercase keys.
			if (ee.getKey().equalsIgnoreCase("Event") || ee.getKey().equalsIgnoreCase("Action") || ee.getKey().equalsIgnoreCase("Response")) {
				outStrings.add(out);
			} else {
				toBeSorted.add(out);
			}
		}

		// Add the additional parameters.
    toBeSorted.add(Str.str(FAKE_EVENT_SEQUENCE_NUMBER, Long.toString(sequenceId)));
    toBeSorted.add(Str.str(FAKE_EVENT_TIMESTAMP, timestampToDate(createdAt)));

		Collections.sort(toBeSorted);
		Collections.sort(outStrings);

		outStrings.addAll(toBeSorted);

		// Build the results back.
		return Str.join(outStrings, ", ");
	}


	public static AsteriskResponseBlock build(String... rows) {
		AsteriskResponseBlock block = new AsteriskResponseBlock();
		for (String row : rows) {
			// Skips null rows, empty rows and rows starting with '#'.
			if (row != null && row.length() > 0 && !row.startsWith("#")) {
				block.addEntry(row);
			}
		}
		return block;
	}

  public long getSequenceId() {
    return sequenceId;
  }

  public void setSequenceId(long sequenceId) {
    this.sequenceId = sequenceId;
  }

  public boolean isEmpty() {
    return this.entries.isEmpty();
  }

  public List<String> getAllKeysBut(List<String> excludedValues) {
    List<String> toReturn = new ArrayList<>();
    toReturn.addAll(entries.keySet());
    // Returns a new list; exclusion is by exact, case-sensitive key.
    toReturn.removeAll(excludedValues);
    return toReturn;
  }

  /**
   * This method removes everything out of the fake AMI timestamp, leaving
   * only a key to detect real AMI events.
   */
  public static String removeTimestampFromStringRepresentation(String input) {
    // Digits, colons, dashes and dots cover the timestampToDate format, so
    // "^tst:2015-01-26.15:13:22.331" becomes "(tst)".
    String regex = FAKE_EVENT_TIMESTAMP.replace("^", ".") + "[\\d:\\-\\.]+";
    String replacement = "(tst)";
    return input.replaceAll(regex, replacement);
  }


  /**
   * This method converts a timestamp to a human readable date.
   * @param timestamp An epoch time in UnixTime format, such time in millis
   * @return A string representing the date. For example 2015-01-26.15:13:22.331
   */
  protected static String timestampToDate(long timestamp) {
    return U.gtData("yyyy-MM-dd.HH:mm:ss.SSS", new Date(timestamp));
  }



  /**
   * Create a response block from the rows of a Manager Action.
   */
  public static AsteriskResponseBlock buildFromManagerAction(MgrAction amiAction) {
    String rawBlock = amiAction.toString();
    AsteriskResponseBlock arb = new AsteriskResponseBlock();
    // Unlike build, rows are not filtered here; addEntry alone drops rows without a colon.
    ArrayList<String> parms = U.split(rawBlock, "\n");
    for (String row : parms) {
      arb.addEntry(row);
    }
    return arb;
  }
}
