package ch.garlevan.tpf.gwt.shared.syslog;

/**
 *
 * This is the level at which a particular SYSLOG should be
 * displayed.
 *
 *
 */
public enum SyslogLevel {
    /**
     * UNKNOWN is the level SyslogCodes.decode gives to codes it does not know.
     */
    INFO, ERROR, UNKNOWN;
    private SyslogLevel() {
    }
}
