/*
 * Returns fixed English display names for four system log events: logon, logoff, logon error and
 * password change.
 */
package ch.garlevan.tpf.gwt.cli;

/**
 * Names of the system log codes (English).
 */
public class TpfLng {

    public String tpf_syslog_msg_logon() {
        return "Logon";
    }

    public String tpf_syslog_msg_logoff() {
        return "Logoff";
    }

    public String tpf_syslog_msg_logonerr() {
        return "Logon error";
    }

    public String tpf_syslog_msg_changepw() {
        return "Password change";
    }

}
