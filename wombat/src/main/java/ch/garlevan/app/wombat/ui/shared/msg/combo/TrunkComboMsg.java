/*
 * Serializable message holding a list of TrunkDto entries and naming TrunkComboProcessor as its
 * processor; builder sets the inherited toPanel, and asReadableForDebug renders the list.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TrunkComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.TrunkComboProcessor";
    }

    public List<TrunkDto> trunks = null;

    /**
     * Sets only toPanel, so trunks stays null until something assigns it.
     */
    public static TrunkComboMsg builder(String toPanel) {
        TrunkComboMsg msg = new TrunkComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires trunks to be non-null or the loop throws; trunk id 9 with name N yields "[9]
        // N".
        for (TrunkDto dto : trunks) {
            list.add("[" + dto.getTrunkId() + "] "+ dto.getName());
        }
        return list;
    }
}
