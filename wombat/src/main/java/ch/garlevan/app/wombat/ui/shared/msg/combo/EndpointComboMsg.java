/*
 * Serializable message holding a list of EndpointDto entries and naming EndpointComboProcessor as
 * its processor; builder sets the inherited toPanel, and asReadableForDebug renders the list.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class EndpointComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.EndpointComboProcessor";
    }

    public List<EndpointDto> endpoints = null;

    /**
     * Sets only toPanel, so endpoints stays null until something assigns it.
     */
    public static EndpointComboMsg builder(String toPanel) {
        EndpointComboMsg msg = new EndpointComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires endpoints to be non-null or the loop throws; id 5, type T, queue Q yields "[5]
        // T Q", one space between parts.
        for (EndpointDto dto : endpoints) {
            list.add("[" + dto.getEpId() + "] "+ dto.getType() + " " + dto.getQueueName());
        }
        return list;
    }
}
