/*
 * Serializable, public-field summary of one campaign: its name, run mode, attempted and waiting
 * call counts, and run name.
 */
package ch.garlevan.app.wombat.ui.shared.msg.components;

import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;

import java.io.Serializable;

public class CampaignStatusShortInfo implements Serializable {
    public String campaignName = "";
    /**
     * A new instance reports RUNNING until a caller assigns another run mode.
     */
    public RunModeHopperCampaign runMode = RunModeHopperCampaign.RUNNING;
    public int callsAttempted = 0;
    public int callsWaiting = 0;
    public String runName = "";
}
