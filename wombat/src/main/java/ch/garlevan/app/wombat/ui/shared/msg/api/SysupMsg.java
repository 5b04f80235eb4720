/*
 * Message type adding no state to JspMessage; its only behavior is returning the fully qualified
 * name of SysupProcessor from getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

/**
 * Query sistema, stile system status
 */
public class SysupMsg extends JspMessage {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.SysupProcessor";
    }
    
}
