package it.garlevan.tpf.transaction.servlets.statuses;

import it.garlevan.tpf.common.exceptions.TpfException;

import javax.servlet.http.HttpServletResponse;

/**
 * Represents a forward of the request; writes nothing to the response
 */
public class HttpForward implements HttpStatus {

    /**
     * Deliberately empty: the request is forwarded elsewhere, so neither status nor body is
     * written here.
     */
    @Override
    public void toResponse(HttpServletResponse response) throws TpfException {
    }
}
