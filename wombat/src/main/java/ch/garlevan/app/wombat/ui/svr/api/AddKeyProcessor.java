/*
 * Handles an API request that adds a licence key. For "add", process reads the "key" parameter,
 * runs a LicensingProcessor inside this processor's database session and transaction, and stores
 * that processor's first reply as the JSON response. getResponseMessages then copies the stored
 * description and status onto the incoming request message, which is also the reply.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.ui.shared.msg.LicensingMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.AddKeyMsg;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.app.wombat.ui.svr.LicensingProcessor;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import java.util.List;

public class AddKeyProcessor extends BaseApiProcessor {
    
     AddKeyMsg request = null;

    @Override
    public TpfMsg getResponseMsg() {
        return request;
    }

    @Override
    public ProcessorNeeds getNeeds() {
        return processorWithDbNoSession();
    }

    @Override
    public void setMessage(TpfMsg m) {
        request = (AddKeyMsg) m;
    }

    @Override
    public void process() throws TpfGwtException {
        String op = request.getParm("op");
        String licKey = request.getParm("key");
        
        // Any failure inside the try, including one thrown by the licensing step, still gives an
        // OK status: the exception text becomes the state of a WombatStatusInfo, which is
        // serialized as JSON.
        try {
            if (op.equalsIgnoreCase("add")) {
                setResponseJsonOK(runLicensingProcesor(licKey));
            } else {
                setResponseKO("Unknown operation: " + op);
            }
        } catch (Throwable t) {
            setResponseJsonOK(getErrorMsg(U.stringifyException(t)));
        }
    }
    
    private LicensingMsg runLicensingProcesor(String wombatKey) throws TpfGwtException {
        // The nested processor gets this processor's console, session factory, Hibernate session
        // and transaction, so the key is added within the work already open here rather than in a
        // separate transaction.
        LicensingProcessor lProc = new LicensingProcessor();
        lProc.resourceConsole = resourceConsole;
        lProc.sf              = sf;
        lProc.hibSess         = hibSess;
        lProc.tx              = tx;
        
        lProc.setMessage(LicensingMsg.buildAdd("nopanel", wombatKey));
        lProc.process();
        // Only the first reply message of the licensing processor is returned.
        return (LicensingMsg) lProc.getResponseMessages().get(0);
    }
    
    public WombatStatusInfo getErrorMsg(String s) {
        WombatStatusInfo w = new WombatStatusInfo();
        w.setState(s);
        return w;
    }
    
    
    /**
     * Unlike the base class, the body is always the bare description, typed as JSON with an empty
     * file name, even for the KO text of an unknown operation.
     */
    @Override
    public List<TpfMsg> getResponseMessages() {
        TpfMsg msg = getResponseMsg();
        msg.responseMessage = this.resp_descr;
        msg.responseStatus  = this.resp_svcStatus;
        if (msg instanceof JspMessage) {
            JspMessage j = (JspMessage) msg;
            j.htmlOut = resp_descr;
            j.contentType = "application/json";
            j.fileName = "";
        }
        this.response.add(msg);
        return this.response;
    }
    
}
