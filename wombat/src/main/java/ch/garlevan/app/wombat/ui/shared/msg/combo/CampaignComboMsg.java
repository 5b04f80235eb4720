/*
 * Serializable message holding a list of CampaignDto entries and naming CampaignComboProcessor as
 * its processor; builder sets the inherited toPanel, and asReadableForDebug renders the list.
 */
package ch.garlevan.app.wombat.ui.shared.msg.combo;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.tpf.gwt.shared.messages.SyncObjectCacheMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class CampaignComboMsg extends SyncObjectCacheMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.combo.CampaignComboProcessor";
    }

    public List<CampaignDto> campaigns = null;

    /**
     * Sets only toPanel, so campaigns stays null until something assigns it.
     */
    public static CampaignComboMsg builder(String toPanel) {
        CampaignComboMsg msg = new CampaignComboMsg();
        msg.toPanel = toPanel;
        return msg;
    }

    @Override
    public List<String> asReadableForDebug() {
        List<String> list = new ArrayList<String>();
        // Requires campaigns to be non-null or the loop throws; campaign id 12 with name N yields
        // "[12] N".
        for (CampaignDto dto : campaigns) {
            list.add("[" + dto.getCampaignId() + "] "+ dto.getName());
        }
        return list;
    }
}
