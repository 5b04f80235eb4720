/*
 * Handles a password-change request from the UI by checking the three password fields of the
 * message, confirming the old password by authenticating the logged-in user, and, if that works,
 * writing the new password to arch_users. The framework must call setMessage before process and
 * getResponseMessages. The request message itself carries the result back: process fills in a
 * translated responseMessage and a responseStatus. getNeeds asks for a user session, a logged-in
 * user and a database connection, and process uses all three through resourceConsole.
 */
package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.tools.WombatPtoeHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.PasswordChangeMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.tools.Tools;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.transaction.user.LogOn;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordChangeProcessor extends WombatPtoeHibernateProcessor {

    public static final Logger local_logger = LoggerFactory.getLogger(PasswordChangeProcessor.class);
    
    /**
     * Set by setMessage. process and getResponseMessages both dereference it, so it must be set
     * before either runs.
     */
    PasswordChangeMsg pwdChangeRequest = null;
    List<TpfMsg> response = new ArrayList<>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        pn.requiresDbConnection = true;
        return pn;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        // Returns the same request object that process filled in. Each call appends it to the list
        // again.
        response.add( pwdChangeRequest );
        return response;
    }

    @Override
    public void setMessage(TpfMsg svcMsg) {
        pwdChangeRequest = (PasswordChangeMsg)svcMsg;
    }

    @Override
    public void process() throws TpfGwtException {

        // Check if data is OK
        if ( pwdChangeRequest.newPass.length() == 0) {
            pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_password_missing_error");
            pwdChangeRequest.responseStatus = SvcStatus.ALERT;
        } else if (pwdChangeRequest.confirmPass.length() == 0) {
            pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_confirm_missing_error");
            pwdChangeRequest.responseStatus = SvcStatus.ALERT;
        } else if (pwdChangeRequest.oldPass.length() == 0) {
            pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_oldpass_missing_error");
            pwdChangeRequest.responseStatus = SvcStatus.ALERT;
        } else if (!pwdChangeRequest.newPass.equals( pwdChangeRequest.confirmPass ) ) {
            pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_confirm_error");
            pwdChangeRequest.responseStatus = SvcStatus.ALERT;
        } else {

            // Try to update..
            try {
                LogOn logger = Tools.buildLogOn( resourceConsole );
                
                // Check old password
                int userExists = 0;
                try {
                    // Authentication with the old password is the only check of it. A
                    // LogonException means the old password is wrong and leaves userExists at 0.
                    logger.autenticaUser( resourceConsole.getLUser().getLogin(), pwdChangeRequest.oldPass);
                    userExists = 1;
                } catch (LogonException le) {
                    userExists = 0;
                }

                // Build update phrase
                LogOn.UpdateInsertPasswordSql upd = logger.updateClause( pwdChangeRequest.newPass );
                
                // Perform the update
                if (userExists==1) {
                    // Only the current user's row is changed, selected by that user's id.
                    String sql = Str.str("UPDATE arch_users SET ", upd.updateValsSql(), " WHERE user_id = '", resourceConsole.getLUser().getUserId(), "' ");
                    SQL.execSql(resourceConsole.dbConnection, sql);
                    pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_success");
                    pwdChangeRequest.responseStatus = SvcStatus.OK;
                } else {
                    pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_oldpass_error");
                    pwdChangeRequest.responseStatus = SvcStatus.ALERT;
                }
            } catch (Exception ex) {
                pwdChangeRequest.responseMessage = resourceConsole.decoder.k("wpp_server_error");
                local_logger.error("Password update error: " + ex.toString());
                pwdChangeRequest.responseStatus = SvcStatus.ERROR;
            }
        }
    }
}
