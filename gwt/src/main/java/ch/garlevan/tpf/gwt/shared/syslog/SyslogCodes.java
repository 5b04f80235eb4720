/*
 * Keeps a list of syslog entries, each pairing a translated name from TpfLng with a numeric code
 * and a display level. The constructor fills the list from the constants below. realityCheck
 * confirms that no code appears twice, and decode maps a code back to its entry.
 */
package ch.garlevan.tpf.gwt.shared.syslog;

import ch.garlevan.tpf.gwt.cli.TpfLng;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The known syslog codes with their translated names and levels.
 */
public class SyslogCodes implements IsSerializable {

    /**
     * The code values are unique only by convention; realityCheck verifies this against the list
     * built in the constructor.
     */
    public static final int USER_LOGGED_ON = 1001;
    public static final int USER_LOGGED_OFF = 1002;
    public static final int USER_LOGON_ERROR = 1003;
    public static final int USER_PASSWD_CHANGE = 1004;

    public List<SyslogEntry> lEntries = new ArrayList<>();

    public SyslogCodes() {
        // Load all the available strings
        TpfLng lng = new TpfLng();
        lEntries.add(SyslogEntry.build(lng.tpf_syslog_msg_logon(), USER_LOGGED_ON, SyslogLevel.INFO ));
        lEntries.add(SyslogEntry.build(lng.tpf_syslog_msg_logoff(), USER_LOGGED_OFF, SyslogLevel.INFO ));
        lEntries.add(SyslogEntry.build(lng.tpf_syslog_msg_logonerr(), USER_LOGON_ERROR, SyslogLevel.ERROR ));
        lEntries.add(SyslogEntry.build(lng.tpf_syslog_msg_changepw(), USER_PASSWD_CHANGE, SyslogLevel.INFO ));

    }

    /**
     * Throws IllegalArgumentException at the first code found twice; repeated names are not
     * checked.
     */
    public void realityCheck() {
        // Check that the values are not repeated twice
        Map<Integer, String> hRes = new HashMap<Integer, String>();
        for (SyslogEntry e : lEntries) {
            Integer key = e.intValue;
            if (hRes.containsKey(key))
                throw new IllegalArgumentException("Il valore #" + e.intValue + " e' ripetuto ");
            else hRes.put(key, e.name);
        }
    }

    public SyslogEntry decode(int code) {
        for (SyslogEntry e : lEntries) if (e.intValue == code) return e;
        // Any code not in the list gets a placeholder entry: decode(42) yields the name "#42", the
        // code 999 rather than 42, and the level UNKNOWN.
        return SyslogEntry.build("#" + code, 999, SyslogLevel.UNKNOWN);
    }

}
