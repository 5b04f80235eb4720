/*
 * Registers this application's syslog codes with the SyslogCodes base by adding one labelled entry
 * per code to the inherited lEntries list when an instance is constructed.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.syslog.SyslogCodes;
import ch.garlevan.tpf.gwt.shared.syslog.SyslogEntry;
import ch.garlevan.tpf.gwt.shared.syslog.SyslogLevel;

public class WbtSyslogEnum extends SyslogCodes {

    /**
     * Codes are plain ints; each constant below is registered exactly once in the constructor,
     * with a label and INFO level.
     */
    public static final int WBT_GENERIC = 999999;
    public static final int WBT_BRAIN = 10001;
    public static final int WBT_API = 10002;
    public static final int WBT_WATCHDOG = 10003;
    public static final int WBT_RUNS = 10004;
    public static final int WBT_CONFIG = 20003;

    public WbtSyslogEnum() {
        // super() runs before any add, so the six entries are appended to lEntries as the base
        // constructor leaves it.
        super();
        lEntries.add(SyslogEntry.build("Generics", WBT_GENERIC, SyslogLevel.INFO));
        lEntries.add(SyslogEntry.build("Brain", WBT_BRAIN, SyslogLevel.INFO));
        lEntries.add(SyslogEntry.build("API", WBT_API, SyslogLevel.INFO));
        lEntries.add(SyslogEntry.build("Watchdog", WBT_WATCHDOG, SyslogLevel.INFO));
        lEntries.add(SyslogEntry.build("Runs", WBT_RUNS, SyslogLevel.INFO));
        lEntries.add(SyslogEntry.build("Configure", WBT_CONFIG, SyslogLevel.INFO));
    }
}
