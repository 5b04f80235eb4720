/*
 * Message type adding no state to JspMessage; its only behavior is returning the fully qualified
 * name of JmxStatusProcessor from getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

/**
 * Dump delle informazioni di sistema.
 */
public class JmxStatusMsg extends JspMessage {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.JmxStatusProcessor";
    }
    
}
