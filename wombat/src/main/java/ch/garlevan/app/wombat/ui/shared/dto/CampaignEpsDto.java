/*
 * Pairs a campaign id with one endpoint for GWT RPC transfer; epId holds a whole EndpointDto
 * object rather than a number, and both fields start null.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CampaignEpsDto implements DTO, IsSerializable {

    private Integer campaignId = null;
    private EndpointDto epId = null;

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public EndpointDto getEpId() {
        return epId;
    }

    public void setEpId(EndpointDto epId) {
        this.epId = epId;
    }
}
