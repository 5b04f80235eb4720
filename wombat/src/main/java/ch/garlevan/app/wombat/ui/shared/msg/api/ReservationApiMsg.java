/*
 * Message type adding no state to JspMessage; its only behavior is returning the fully qualified
 * name of ReservationApiProcessor from getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

/**
 * Reservation APIs
 */
public class ReservationApiMsg extends JspMessage {
    
    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.ReservationApiProcessor";
    }   
}
