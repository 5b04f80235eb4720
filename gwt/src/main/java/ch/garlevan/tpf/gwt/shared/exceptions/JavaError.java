package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * Java error.
 *
 * To be used to intercept common java storeys.
 */
@SuppressWarnings("serial")
public class JavaError extends TpfGwtException {

    /**
     * Class constructor
     */
    public JavaError() {
        // Overwrites the base default so this exception always reports ERROR_JAVA.
        super();
        status = SvcStatus.ERROR_JAVA;
    }


}
