/*
 * Report request carrying a date range. build sets the target panel, the two dates and
 * lockUntilComplete true, and it leaves campaignsAndRuns null.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;
import java.util.List;

public class RepActiveCampaignsMsg extends TpfMsg implements IsSerializable {

    public String getProcessor() {
        // The processor class is named only as a string, so the compiler does not check it.
        return "ch.garlevan.app.wombat.ui.svr.rep.RepActiveCampaignsProcessor";
    }

    public static RepActiveCampaignsMsg build(String toPanel, Date dateFrom, Date dateTo) {
        RepActiveCampaignsMsg m = new RepActiveCampaignsMsg();
        m.toPanel = toPanel;
        m.lockUntilComplete = true;
        // Both Date objects are stored by reference, so later changes the caller makes to them
        // show up in this message.
        m.dateFrom = dateFrom;
        m.dateTo = dateTo;
        return m;
    }

    public Date dateFrom      = null;
    public Date dateTo        = null;

    public List<HopperCampaignMsg.CampaignStatusInfo> campaignsAndRuns = null;

}
