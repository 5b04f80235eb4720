/*
 * Names, as a fully qualified class name string, the server processor that handles this message
 * opening the syslog editor.
 */
package ch.garlevan.tpf.gwt.shared.messages.ptoe;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

/**
 * Initial message for the SyslogDTO
 */
public class SyslogDTO_PtoeMsg  extends PtObjectEditorMsg {

    @Override
    public String getProcessor() {
        return "ch.garlevan.tpf.gwt.srvHib.processors.ptoe.SyslogDTO_PtoeProcessor";
    }
}
