/*
 * Wraps one OpeningHour rule together with its cohId and converts the pair into a
 * CampaignOpeningHourDto for the UI.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignOpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;

public class CampaignsOpeningHour {

    private int cohId = 0;

    private OpeningHour rule = null;

    public static CampaignsOpeningHour build(OpeningHour rule) {
        // cohId stays 0 until set separately, since build only fills the rule.
        CampaignsOpeningHour coh = new CampaignsOpeningHour();
        coh.setRule(rule);
        return coh;
    }

    @Override
    public String toString() {
        return "CampaignsOpeningHour{" + "cohId=" + cohId + ", rule=" + rule + '}';
    }

    public int getCohId() {
        return cohId;
    }

    public void setCohId(int cohId) {
        this.cohId = cohId;
    }

    public OpeningHour getRule() {
        return rule;
    }

    public void setRule(OpeningHour rule) {
        this.rule = rule;
    }

    public CampaignOpeningHourDto asDTO() {
        OpeningHourDto oh = null;

        // A missing rule yields a DTO whose rule is null instead of failing; cohId is copied
        // either way.
        if (getRule() != null) {
            oh = getRule().asDto();
        }

        CampaignOpeningHourDto coh = new CampaignOpeningHourDto();
        coh.setCohId(getCohId());
        coh.setRule(oh);
        return coh;
    }


}
