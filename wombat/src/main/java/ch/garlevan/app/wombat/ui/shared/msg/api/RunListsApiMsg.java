/*
 * Message type with no fields of its own; getProcessor returns the fully qualified name of
 * RunListsApiProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

public class RunListsApiMsg extends JspMessage {
    
    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.RunListsApiProcessor";
    }   
}
