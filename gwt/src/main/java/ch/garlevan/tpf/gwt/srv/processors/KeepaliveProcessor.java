/*
 * Answers a keepalive request by marking the same message object OK and sending it back; it needs
 * only the default processor settings. setMessage must run before process, because process writes
 * into the stored request and getResponseMessages returns it as a one-element list.
 */
package ch.garlevan.tpf.gwt.srv.processors;

import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.KeepaliveMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import java.util.List;

/**
 * Keepalive processor. Ad-hoc processor, it just gives back an OK message.
 */
public class KeepaliveProcessor extends TpfGwtProcessor {

    KeepaliveMsg request = null;

    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildDefault();
    }


    public List<TpfMsg> getResponseMessages() {
        return msgAsList(request);
    }


    /**
     * The cast throws ClassCastException for any message that is not a KeepaliveMsg.
     */
    public void setMessage(TpfMsg svcRequest) {
        this.request = (KeepaliveMsg) svcRequest;
    }


    public void process() throws TpfGwtException {
        request.responseMessage = "OK";
        request.responseStatus = SvcStatus.OK;
    }

}
