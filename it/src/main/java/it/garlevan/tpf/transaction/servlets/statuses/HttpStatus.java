package it.garlevan.tpf.transaction.servlets.statuses;

import it.garlevan.tpf.common.exceptions.TpfException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Represents any end status for a servlet method (for example, GET-OK, GET-ERROR, POST-......)
 */
public interface HttpStatus {

    /**
     * Sets the status and writes the body; called once the servlet work is over, including on
     * error paths.
     */
    void toResponse(HttpServletResponse response) throws TpfException, IOException;

}
