/*
 * Message type adding no state to JspMessage; its only behavior is returning the fully qualified
 * name of RunExportProcessor from getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

/**
 * Running the various export processor
 */
public class RunExportMsg extends JspMessage {
    
    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.RunExportProcessor";
    }   
}
