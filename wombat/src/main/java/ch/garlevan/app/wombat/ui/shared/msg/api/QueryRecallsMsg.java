/*
 * Message type adding no state to JspMessage; its only behavior is naming QueryRecallsProcessor by
 * fully qualified class name.
 */
package ch.garlevan.app.wombat.ui.shared.msg.api;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

public class QueryRecallsMsg  extends JspMessage {
    

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.QueryRecallsProcessor";
    }  
    
    
}
