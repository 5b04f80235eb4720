/*
 * Asks an actor to dump its internal state as JSON: build sets which part to include. Calling
 * buildReply on the request serializes the given data into a new message with the pids swapped and
 * the same include value. Serialization failures are not thrown; the reply then carries the
 * exception text instead of JSON.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import it.garlevan.tpf.U;

import java.io.IOException;

/**
 * A Msg used to dump the internal status of an actor
 * 
 */
public class MsgDumpJson extends Msg_Controller {
    
    /**
     * Selects which section of state the recipient should dump, with ALL as the default.
     */
    public enum IncludeReply {
        ALL,
        CAMPAIGN_RUNS,
        LIVE_CALLS,
        AST_SERVERS,
        ENDPOINTS,
        TRUNKS
    }
    
    public IncludeReply include = IncludeReply.ALL;
    public String jsonDump = "";

    @Override
    public String toString() {
        return super.toString() + " MsgDumpJson " + include;
    }
    
    public static Msg build(PID fromPid, PID toPid, IncludeReply include) {
        MsgDumpJson m = new MsgDumpJson();
        
        m.setRecipients(fromPid, toPid);
        m.include = include;
        
        return m;
    }

    /**
     * Given the data, attach the reply to this message and build the reply.
     * @param data Data to be attached as Json
     * @return the reply message
     */
    public Msg buildReply(Object data) {
        MsgDumpJson m = new MsgDumpJson();
        
        m.setRecipients(this.getToPid(), this.getFromPid());
        m.include = this.include;
        
        try {
            // A fresh mapper is set up on each call, with LHUser values written through
            // LHUserSerializer.
            SimpleModule module = new SimpleModule("WOmbatJacksonSerializer");
            module.addSerializer(LHUser.class, new LHUserSerializer());
            
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(module);
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            // Sorting map keys keeps the output stable between dumps. Disabling
            // FAIL_ON_EMPTY_BEANS writes objects with no properties as {} instead of failing.
            mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            m.jsonDump = mapper.writeValueAsString(data);
        } catch (Throwable t) {
            // Any Throwable, not only Jackson errors, ends here, so buildReply always returns a
            // reply.
            m.jsonDump = U.stringifyException(t);
        }

        return m;
    }
    

    /**
     * Writes a user as one JSON string built from its login through TU.s, rather than serializing
     * the whole object.
     */
    public static class LHUserSerializer extends JsonSerializer<LHUser> {

        @Override
        public void serialize(LHUser value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(TU.s(value.getLogin()));
        }
    }
}
