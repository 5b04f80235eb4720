package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * LoginError
 *
 * Exception raised when a login fails for some security reason.
 * This includes failed passowrds and similar or when a user
 * exceeds the concurrent sessions number.
 */
@SuppressWarnings("serial")
public class LoginError extends TpfGwtException {

    /**
     * Class constructor
     */
    public LoginError() {
        // Set after super() so the base default of UNDEFINED is replaced; description and
        // techDescription stay empty until setErr is called.
        super();
        status = SvcStatus.LOGIN_ERROR;
    }


}
