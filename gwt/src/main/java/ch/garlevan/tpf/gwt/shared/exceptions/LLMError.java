package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * LLMError
 *
 * Exception raised with the ERROR_LLM status.
 */
@SuppressWarnings("serial")
public class LLMError extends TpfGwtException {

    /**
     * Class constructor
     */
    public LLMError() {
        // The status is assigned after super(), so this exception reports ERROR_LLM rather than
        // UNDEFINED.
        super();
        status = SvcStatus.ERROR_LLM;
    }

}
