/*
 * Message sent to a given panel with lockUntilComplete set, for the processor named by
 * getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class ClientReadyMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.ClientReadyProcessor";
    }

    /**
     * These three fields start at false, empty and zero, and build does not set them.
     */
    public boolean l_v = false;
    public String l_px = "";
    public int l_ch = 0;

    public static ClientReadyMsg build(String toPanel) {
        ClientReadyMsg out = new ClientReadyMsg();
        out.toPanel = toPanel;
        out.lockUntilComplete = true;
        return out;
    }
}
