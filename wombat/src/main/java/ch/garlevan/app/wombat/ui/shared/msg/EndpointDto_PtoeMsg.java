package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

@SuppressWarnings("serial")
public class EndpointDto_PtoeMsg extends PtObjectEditorMsg {

    @Override
    public String getProcessor() {
        // The server looks up the processor by this class name string.
        return "ch.garlevan.app.wombat.ui.svr.cfg.EndpointDto_PtoeProcessor";
    }
    
}
