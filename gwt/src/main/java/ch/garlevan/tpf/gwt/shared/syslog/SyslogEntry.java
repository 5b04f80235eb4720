package ch.garlevan.tpf.gwt.shared.syslog;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 *
 * This is a single entry in the SYSLOG from the
 * console.
 *
 *
 */
public class SyslogEntry implements IsSerializable {

    public String name = "";
    public int intValue = 0;
    public SyslogLevel level = SyslogLevel.INFO;

    /**
     * Plain factory; no argument is checked, so a null name or level is stored as given.
     */
    public static SyslogEntry build(String name, int val, SyslogLevel level) {
        SyslogEntry _i = new SyslogEntry();
        _i.name = name;
        _i.intValue = val;
        _i.level = level;
        return _i;
    }
}
