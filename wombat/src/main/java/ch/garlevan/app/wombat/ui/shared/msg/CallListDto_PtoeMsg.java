/*
 * Editor message naming its server processor by a class-name string, with a flag, off by default,
 * to include hidden lists as well.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

@SuppressWarnings("serial")
public class CallListDto_PtoeMsg extends PtObjectEditorMsg {
    public Boolean displayHiddenListsAsWell = Boolean.FALSE;

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.CallListDto_PtoeProcessor";
    }
}
