/*
 * Names, as a fully qualified class name string, the server processor that handles this message
 * opening the LHClass editor.
 */
package ch.garlevan.tpf.gwt.shared.messages.ptoe;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

/**
 * Starting message for the LHClass editor
 */
public class LHClassDTO_PtoeMsg extends PtObjectEditorMsg {

    @Override
    public String getProcessor() {
        return "ch.garlevan.tpf.gwt.srvHib.processors.ptoe.LHClassDTO_PtoeProcessor";
    }
}
