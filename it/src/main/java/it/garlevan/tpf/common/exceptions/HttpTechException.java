/*
 * Technical exception that carries an HttpStatus; the status's toString becomes the message stored
 * by TechException.
 */
package it.garlevan.tpf.common.exceptions;

import it.garlevan.tpf.transaction.servlets.statuses.HttpStatus;

/**
 * Eccezione tecnica, accompagnata da una risposta HTTP.
 *
 *
 */
public class HttpTechException extends TechException {

    public final HttpStatus status;

    public HttpTechException(HttpStatus status) {
        super(status.toString());
        this.status = status;
    }

}
