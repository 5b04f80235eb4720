/*
 * Serializable message holding a list of OpeningHourDto entries and naming
 * OpeningHourComboProcessor as its processor; builder sets the inherited toPanel, and
 * asReadableForDebug renders the list.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class OpeningHourComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.OpeningHourComboProcessor";
    }

    public List<OpeningHourDto> openingHours = null;

    /**
     * Sets only toPanel, so openingHours stays null until something assigns it.
     */
    public static OpeningHourComboMsg builder(String toPanel) {
        OpeningHourComboMsg msg = new OpeningHourComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires openingHours to be non-null or the loop throws; an entry with id 2 and name N
        // yields "[2] N".
        for (OpeningHourDto dto : openingHours) {
            list.add("[" + dto.getOpeningHourId() + "] "+ dto.getName());
        }
        return list;
    }
}
