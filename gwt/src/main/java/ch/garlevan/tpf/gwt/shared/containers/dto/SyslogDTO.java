/*
 * Carries one system log entry between server and GWT client as a plain serializable bean. It
 * holds an id, a session string, an integer action code, four free text fields, and the creating
 * user and date.
 */
package ch.garlevan.tpf.gwt.shared.containers.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class SyslogDTO implements DTO, IsSerializable {

    /**
     * Zero until set. The String fields below start empty rather than null, but their setters
     * store whatever they are given, null included.
     */
    private int logId = 0;
    private String session = "";
    private int action = 0;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String text4 = "";
    private String user_creaz = "";
    /**
     * The only field that starts as null, so a reader must check it before formatting the date.
     */
    private Date dt_creaz = null;

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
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

    public String getUser_creaz() {
        return user_creaz;
    }

    public void setUser_creaz(String user_creaz) {
        this.user_creaz = user_creaz;
    }

    public Date getDt_creaz() {
        return dt_creaz;
    }

    public void setDt_creaz(Date dt_creaz) {
        this.dt_creaz = dt_creaz;
    }

}
