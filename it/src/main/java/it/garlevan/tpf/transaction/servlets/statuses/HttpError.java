/*
 * Describes an error outcome as an HTTP status code plus a plain-text body, and turns it into
 * either a response or a throwable HttpTechException. build fills both fields, and the
 * buildException variants wrap the result so it can be thrown. Later, toResponse sets the status
 * from the code and writes the description through TpfSvcExecutor.printString.
 */
package it.garlevan.tpf.transaction.servlets.statuses;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.HttpTechException;
import it.garlevan.tpf.common.exceptions.TpfException;
import it.garlevan.tpf.transaction.servlets.svc.TpfSvcExecutor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Wraps some basic information about an Error
 */
public class HttpError implements HttpStatus {

    /**
     * Each constant carries the status that toResponse sends, and its name doubles as the default
     * body text in buildException(CODE) and in TpfSvcExecutor.
     */
    public enum CODE {
        NOT_FOUND(404),
        LOGIN_REQD(401),
        LOGIN_ERROR(403),
        MISSING_KEY(412),
        ERROR(500),
        OPTILOCK_EXCEPTION(502),
        DATABASE_ERROR(503),
        USER_EXCEPTION(504),
        LLM_ERROR(505),
        INVALID_INPUT(506),
        NO_SESSION(542);


        final int httpStatusCode;

        CODE(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }
    }

    private CODE code;
    private String description = "";

    public static HttpError build(CODE code, String description, Throwable moreInfo) {
        HttpError he = new HttpError();
        he.code = code;
        he.description = description;
        // When a cause is given, its stringified form follows the text after a newline, so the
        // body carries the details.
        if (moreInfo!=null) {
            he.description += "\n"+ U.stringifyException(moreInfo);
        }
        return he;
    }

    public static HttpTechException buildException(CODE code, String description) {
        HttpError he = HttpError.build(code, description, null);
        return new HttpTechException(he);
    }

    public static HttpTechException buildException(CODE code) {
        // The body is the constant name plus two newlines: for example, INVALID_INPUT gives
        // "INVALID_INPUT\n\n" and status 506.
        HttpError he = HttpError.build(code, code.toString()+"\n\n", null);
        return new HttpTechException(he);
    }

    @Override
    public void toResponse(HttpServletResponse response) throws TpfException, IOException {
        // The status is set before any body bytes are written, because writing can commit the
        // response.
        response.setStatus(code.httpStatusCode);
        TpfSvcExecutor.printString(response, "text/plain", description);
    }

    @Override
    public String toString() {
        return "HttpError{" +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
