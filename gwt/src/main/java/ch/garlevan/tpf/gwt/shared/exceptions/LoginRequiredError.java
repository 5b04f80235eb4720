package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * LoginRequiredError
 *
 * Exception raised when a operation which requires a login is made
 * withouth a logged in user.
 */
@SuppressWarnings("serial")
public class LoginRequiredError extends TpfGwtException {

    /**
     * Class constructor
     */
    public LoginRequiredError() {
        // The status is assigned after super(), so every instance reports LOGIN_REQD; the
        // descriptions remain empty strings.
        super();
        status = SvcStatus.LOGIN_REQD;
    }

    


}
