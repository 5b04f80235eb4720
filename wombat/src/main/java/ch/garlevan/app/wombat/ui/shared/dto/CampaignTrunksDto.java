/*
 * Pairs a campaign id with one trunk for GWT RPC transfer; trunkId holds a whole TrunkDto object
 * rather than a number, and both fields start null.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CampaignTrunksDto implements DTO, IsSerializable {

    private Integer campaignId = null;
    private TrunkDto trunkId = null;

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public TrunkDto getTrunkId() {
        return trunkId;
    }

    public void setTrunkId(TrunkDto trunkId) {
        this.trunkId = trunkId;
    }
}
