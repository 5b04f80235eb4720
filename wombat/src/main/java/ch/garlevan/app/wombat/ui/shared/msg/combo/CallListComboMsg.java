/*
 * Serializable message holding a list of CallListDto entries and naming CallListComboProcessor as
 * its processor; builder sets the inherited toPanel, and asReadableForDebug renders the list.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class CallListComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.CallListComboProcessor";
    }

    public List<CallListDto> lists = null;

    /**
     * Sets only toPanel, so lists stays null until something assigns it.
     */
    public static CallListComboMsg builder(String toPanel) {
        CallListComboMsg msg = new CallListComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires lists to be non-null or the loop throws; list id 4 with name N yields "[4] N".
        for (CallListDto dto : lists) {
            list.add("[" + dto.getListId() + "] "+ dto.getName());
        }
        return list;
    }
}
