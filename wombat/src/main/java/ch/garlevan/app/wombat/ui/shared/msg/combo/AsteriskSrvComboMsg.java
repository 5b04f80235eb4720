/*
 * Serializable message holding a list of AsteriskSrvDto entries and naming
 * AsteriskSrvComboProcessor as its processor; builder sets the inherited toPanel, and
 * asReadableForDebug turns the list into text lines.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class AsteriskSrvComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.AsteriskSrvComboProcessor";
    }

    public List<AsteriskSrvDto> asterisks = null;

    /**
     * Sets only toPanel, so asterisks stays null until something assigns it.
     */
    public static AsteriskSrvComboMsg builder(String toPanel) {
        AsteriskSrvComboMsg msg = new AsteriskSrvComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires asterisks to be non-null or the loop throws; an entry with id 7 and description
        // D yields "[7] D".
        for (AsteriskSrvDto dto : asterisks) {
            list.add("[" + dto.getId() + "] "+ dto.getDescription());
        }
        return list;
    }
}
