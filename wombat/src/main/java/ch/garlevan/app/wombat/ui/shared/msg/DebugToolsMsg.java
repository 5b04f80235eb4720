/*
 * Sends one debug action to the processor named by getProcessor, addressed to the panel's local
 * address and locked until complete.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class DebugToolsMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.DebugToolProcessor";
    }

    public static enum DebugAction implements IsSerializable {
        DO_NOTHING, TRUNCATE_ALL_TABLES;
    }
    /**
     * Defaults to DO_NOTHING, so a message created without build carries no action; build needs a
     * non-null config for getLocalAddress.
     */
    public DebugAction action = DebugAction.DO_NOTHING;

    public static DebugToolsMsg build(SecurePanelConfig config, DebugAction action) {
        DebugToolsMsg out = new DebugToolsMsg();
        out.toPanel = config.getLocalAddress();
        out.lockUntilComplete = true;
        out.action = action;
        return out;
    }
}
