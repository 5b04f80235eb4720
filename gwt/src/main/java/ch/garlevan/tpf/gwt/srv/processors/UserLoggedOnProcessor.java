/*
 * Handles both logon and logoff with one message, which is filled in and returned as the single
 * reply. If the request carries a user, it authenticates the login and password and records the
 * outcome in the system log. It then moves the caller to a fresh HTTP session holding the
 * authenticated user and returns that user in client form. Without a user it logs the caller off
 * and records that. It asks for the default needs, so no prior logon is required to call it.
 */
package ch.garlevan.tpf.gwt.srv.processors;

import ch.garlevan.tpf.gwt.shared.exceptions.LoginError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;
import ch.garlevan.tpf.gwt.shared.syslog.SyslogCodes;
import ch.garlevan.tpf.gwt.srv.containers.LUserToGwt;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;
import ch.garlevan.tpf.gwt.srv.tools.Tools;

import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.user.LogOff;
import it.garlevan.tpf.transaction.user.LogOn;

import java.sql.Connection;
import java.util.List;

/**
 * User Logged ON / OFF.
 *
 */
public class UserLoggedOnProcessor extends TpfGwtProcessor {

    /**
     * Set by setMessage before process runs. process reads it and then overwrites its user and
     * response fields, and getResponseMessages returns it.
     */
    UserLoggedOnMsg request = null;


    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildDefault();
    }


    public List<TpfMsg> getResponseMessages() {
        return msgAsList( request );
    }


    public void setMessage(TpfMsg svcRequest) {
        this.request = (UserLoggedOnMsg)svcRequest;
    }

    public void process() throws TpfGwtException {
        Connection conn = resourceConsole.dbConnection;
        String ipAddr = resourceConsole.httpRequest.getRemoteAddr();
        
        // if a user is given, I am doing the logon,
        // otherwise I'm doing a logoff
        if (request.user != null) {
            String login = request.user.stLogin;
            String passw = request.user.stPassword;

            LogOn obLogon = Tools.buildLogOn( resourceConsole );
            LUser oU = null;
            
            // A wrong login or password is recorded as a logon error with the attempted login and
            // the client address. A technical failure is only printed, not written to the system
            // log. Both end as the same LoginError, so the client cannot tell them apart.
            try {
                oU = obLogon.autenticaUser(login, passw);
                Tools.logArchSyslog( resourceConsole, SyslogCodes.USER_LOGGED_ON, login, ipAddr, "", "");
            } catch (LogonException e) {
                Tools.logArchSyslog( resourceConsole, SyslogCodes.USER_LOGON_ERROR, login, ipAddr, "", "");
                throw new LoginError();
            } catch (TechException e) {
                e.printStackTrace();
                throw new LoginError();
            }

            // A new session for the logged-on user, with the old one's context and locale.
            resourceConsole.renewSession();
            // Stored under the attribute that ResourceConsole.checkUserLoggedIn and getLUser read,
            // so later processors that need a logged-in user accept this session.
            resourceConsole.httpSession.setAttribute("TPF_USER", oU);
            // The reply carries the authenticated user, converted for the client, in place of the
            // user object the client sent.
            request.user = LUserToGwt.toGwt(oU);
            
        } else {
            LogOff obLogoff = new LogOff();
            obLogoff.logOff(resourceConsole.httpRequest);
            // No user is known on logoff, so the login column of the log entry gets a dash.
            Tools.logArchSyslog( resourceConsole, SyslogCodes.USER_LOGGED_OFF, "-", ipAddr, "", "");
        }

        request.responseMessage = "OK";
        request.responseStatus = SvcStatus.OK;
    }



}
