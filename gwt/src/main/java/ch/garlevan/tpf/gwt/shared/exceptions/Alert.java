package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * Alert
 * Exception raised when you want to warn the user.
 */
@SuppressWarnings("serial")
public class Alert extends TpfGwtException {

    /**
     * Class constructor
     */
    public Alert() {
        // The status is set after super() returns, so it replaces the UNDEFINED default from the
        // base class.
        super();
        status = SvcStatus.ALERT;
    }

    


}
