/*
 * Message type with no fields of its own; getProcessor names AddKeyProcessor, by fully qualified
 * class name.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

public class AddKeyMsg extends JspMessage {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.AddKeyProcessor";
    }


}
