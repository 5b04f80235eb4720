/*
 * Holds one system log row on the server side as a plain bean. It mirrors SyslogDTO, except that
 * the creator is a linked LHUser object rather than a string, and the property names use
 * underscores. toString gives a one-line dump of all fields for logging.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

import java.util.Date;

/**
 * Riga del log di sistema (arch_syslog)
 */
public class LHSysLog {

    /**
     * Named log_id here but logId in SyslogDTO, so the two beans do not share property names.
     */
    private int log_id = 0;
    private String session = "";
    private int action = 0;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String text4 = "";
    /**
     * Null until set. toString copes with that, but other readers must check it.
     */
    private LHUser sys_user_creazione = null;
    private Date sys_dt_creazione = null;

    public int getLog_id() {
        return log_id;
    }

    public void setLog_id(int log_id) {
        this.log_id = log_id;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText3() {
        return text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public LHUser getSys_user_creazione() {
        return sys_user_creazione;
    }

    public void setSys_user_creazione(LHUser sys_user_creazione) {
        this.sys_user_creazione = sys_user_creazione;
    }

    public Date getSys_dt_creazione() {
        return sys_dt_creazione;
    }

    public void setSys_dt_creazione(Date sys_dt_creazione) {
        this.sys_dt_creazione = sys_dt_creazione;
    }

    /**
     * Example: with user id 7 and no date set, the output ends with ", user=7, dt=null}". A
     * missing user prints as "-".
     */
    @Override
    public String toString() {
        // The user is shown by id only.
        String user = (sys_user_creazione == null) ? "-" : "" + sys_user_creazione.getUser_id();
        return "LHSysLog{log_id=" + log_id + ", session=" + session + ", action=" + action
                + ", text1=" + text1 + ", text2=" + text2 + ", text3=" + text3 + ", text4=" + text4
                + ", user=" + user + ", dt=" + sys_dt_creazione + "}";
    }

}
