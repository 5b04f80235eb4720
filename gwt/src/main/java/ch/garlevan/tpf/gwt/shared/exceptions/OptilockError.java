package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * Optimistic Locking Error.
 *
 * To be used in a system where Optimistic locking is adopted.
 * Raised when the object to be modified has already been
 * modified by another user.
 */
@SuppressWarnings("serial")
public class OptilockError extends TpfGwtException {

    /**
     * Class constructor.
     */
    public OptilockError() {
        // super() leaves status UNDEFINED; this assignment makes every instance report
        // ERROR_OPTILOCK.
        super();
        status = SvcStatus.ERROR_OPTILOCK;
    }
}
