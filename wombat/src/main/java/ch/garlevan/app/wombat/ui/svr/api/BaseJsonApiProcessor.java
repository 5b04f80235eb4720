package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import java.util.List;

public abstract class BaseJsonApiProcessor extends BaseApiProcessor {

    /**
     * Used as the download file name in the JSON reply.
     */
    public String responseType = "";
    public String fileName     = "";

    @Override
    public List<TpfMsg> getResponseMessages() {
        TpfMsg msg = getResponseMsg();
        msg.responseMessage = this.resp_descr;
        msg.responseStatus  = this.resp_svcStatus;
        if (msg instanceof JspMessage) {
            JspMessage j = (JspMessage) msg;
            j.htmlOut = resp_descr;
            j.contentType = "application/json";
            j.fileName = this.fileName;
        }
        this.response.add(msg);
        return this.response;
    }
}
