/*
 * Editor message that names its server processor by a class-name string and adds no fields.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

@SuppressWarnings("serial")
public class AsteriskSrvDto_PtoeMsg extends PtObjectEditorMsg {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.AsteriskSrvDto_PtoeProcessor";
    }
    
}
