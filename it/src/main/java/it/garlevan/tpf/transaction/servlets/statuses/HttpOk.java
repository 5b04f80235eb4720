/*
 * Success outcome: toResponse sends status 200 and writes description (empty by default) with
 * contentType (text/html by default) through TpfSvcExecutor.printString.
 */
package it.garlevan.tpf.transaction.servlets.statuses;

import it.garlevan.tpf.common.exceptions.TpfException;
import it.garlevan.tpf.transaction.servlets.svc.TpfSvcExecutor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Represents a correct response
 */
public class HttpOk implements HttpStatus {

    String contentType = "text/html";
    String description = "";

    @Override
    public void toResponse(HttpServletResponse response) throws TpfException, IOException {
        response.setStatus(200);
        TpfSvcExecutor.printString(response, contentType, description);
    }

    @Override
    public String toString() {
        return "HttpOk{}";
    }
}
