/*
 * Message that carries dialer diagnostics as three lists, built from the nested types of
 * HopperViewPlainMsg. build only addresses the message and sets its lock flag, so campaigns,
 * asterisks and hopperState stay null until something fills them.
 */
package ch.garlevan.app.wombat.ui.shared.msg.dialerdiagnostic;

import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class DialerDiagnosticMsg extends TpfMsg implements IsSerializable {

    public String getProcessor() {
        // The processor is named as a plain string, so the compiler does not check that this class
        // exists.
        return "ch.garlevan.app.wombat.ui.svr.dialerdiagnostic.DialerDiagnosticProcessor";
    }

    public List<HopperViewPlainMsg.AvailableCampaignInfo> campaigns = null;
    public List<HopperViewPlainMsg.AsteriskInfo>          asterisks = null;
    public List<HopperViewPlainMsg.HopperInfo>            hopperState = null;

    public static DialerDiagnosticMsg build(SecurePanelConfig config) {
        DialerDiagnosticMsg m = new DialerDiagnosticMsg();
        // This message sets lockUntilComplete to false, unlike the rep messages in this package,
        // which set it to true.
        m.lockUntilComplete = false;
        m.toPanel           = config.getLocalAddress();
        return m;
    }

}
