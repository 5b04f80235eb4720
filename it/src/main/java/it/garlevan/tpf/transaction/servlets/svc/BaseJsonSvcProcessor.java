/*
 * Base for processors that speak JSON. doLoadFromJsonParm reads the input object from one request
 * parameter, a subclass's processRequest produces the output, and generateResponse writes that
 * output back as indented JSON. An output that is itself an HttpStatus is asked to write itself
 * instead, so a subclass can return an HttpError or HttpOk to choose its own status. Bad input and
 * failed key checks throw an HttpTechException that carries the status to send.
 */
package it.garlevan.tpf.transaction.servlets.svc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import it.garlevan.tpf.Web;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.TpfException;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;
import it.garlevan.tpf.transaction.servlets.statuses.HttpError;
import it.garlevan.tpf.transaction.servlets.statuses.HttpStatus;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseJsonSvcProcessor<I> extends BaseTpfSvcProcessor<I> {
    private static final Logger logger = LoggerFactory.getLogger(BaseJsonSvcProcessor.class);

    /**
     * Unknown properties are skipped, so extra fields in the posted JSON do not reject the
     * request.
     */
    private final ObjectReader objReader = GarlevanJsonSerializer.getMapper().reader().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final ObjectWriter objWriter = GarlevanJsonSerializer.getMapper().writer().with(SerializationFeature.INDENT_OUTPUT);

    /**
     * Loads JSON data or throws an INVALID_INPUT error
     */
    public void doLoadFromJsonParm(HttpServletRequest request, String parm, Class inputClass) throws TechException {
        String line = Web.get(request, parm);
        try {
            @SuppressWarnings("unchecked")
            I o = (I) objReader.forType(inputClass).readValue(line);
            this.setInput(o);
        } catch (IOException e) {
            logger.error("Error deserialising parm '"+parm+"' to '"+inputClass+"'", e);
            // Any parse failure becomes status 506; the details stay in the log and the body holds
            // only the code name.
            throw HttpError.buildException(HttpError.CODE.INVALID_INPUT);
        }
    }

    public void doAssertUserHasKey(String key) throws TechException {
        LUser U = getUser();
        // Both a missing user and a missing key give 403 here, while doAssertKey in the base class
        // answers 401 or 412.
        if (U==null) {
            logger.error("User does not exist");
            throw HttpError.buildException(HttpError.CODE.LOGIN_ERROR);
        }
        if (!U.hasKey(key)) {
            logger.error("User "+U.getLogin()+" does not hold key "+key);
            throw HttpError.buildException(HttpError.CODE.LOGIN_ERROR);
        }
    }

    @Override
    public void generateResponse(HttpServletResponse response) throws TpfException, IOException {
        Object o = getOutput();
        if (o instanceof HttpStatus) {
            HttpStatus s = (HttpStatus) o;
            s.toResponse(response);
        } else {
            response.setStatus(200);
            response.setHeader("Content-type", "application/json; charset=\"UTF-8\"");
            OutputStream os = response.getOutputStream();
            objWriter.writeValue(os, o);
        }
    }
}
