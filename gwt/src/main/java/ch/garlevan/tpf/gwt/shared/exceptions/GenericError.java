package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * Generic Error.
 * To be used to signal a generic error which prevents all
 * further operation from working.
 */
@SuppressWarnings("serial")
public class GenericError extends TpfGwtException {

    /**
     * Class constructor
     */
    public GenericError() {
        // The status is assigned after super(), so a GenericError never reports UNDEFINED.
        super();
        status = SvcStatus.ERROR;
    }


}
