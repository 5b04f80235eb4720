/*
 * Links a campaign to one opening-hour rule for GWT RPC transfer, and validate() reports whether
 * that rule is present.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CampaignOpeningHourDto implements DTO, IsSerializable {

    private Integer cohId = null;
    private OpeningHourDto rule = null;
    /**
     * Defaults to 0, unlike cohId, which starts null.
     */
    private Integer campaignId = 0;

    public Integer getCohId() {
        return cohId;
    }

    public void setCohId(Integer cohId) {
        this.cohId = cohId;
    }

    public OpeningHourDto getRule() {
        return rule;
    }

    public void setRule(OpeningHourDto rule) {
        this.rule = rule;
    }

    /**
     * Returns ohp_err_norule when no rule is set, otherwise an empty string.
     */
    public String validate() {
        if (getRule() == null) {
            return "ohp_err_norule";
        }
        return "";
    }

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }



}
