/*
 * Requests a copy of an existing campaign under a new name, with one flag for each kind of related
 * configuration to copy along. build fills every input field and sets lockUntilComplete.
 * newCampaignId starts at zero and is not set by build.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CloneCampaignMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.CloneCampaignProcessor";
    }
    public int campaignIdToClone = 0;
    public String nameNewCampaign = "";
    public boolean cloneRescheduleRules = false;
    public boolean cloneEndPoints = false;
    public boolean cloneTrunks = false;
    public boolean cloneLists = false;
    public boolean cloneDispositionRules = false;
    public boolean cloneOpeningHours = false;
    public int newCampaignId = 0;

    /**
     * Flags arrive in the order reschedule rules, end points, trunks, lists, disposition rules,
     * opening hours; the order of assignments inside does not matter, since each field is set
     * once.
     */
    public static CloneCampaignMsg build(String toPanel, int campaignIdToClone, String nameNewCampaign, boolean cloneRescheduleRules,
            boolean cloneEndPoints, boolean cloneTrunks, boolean cloneLists, boolean cloneDispositionRules, boolean cloneOpeningHours) {
        CloneCampaignMsg out = new CloneCampaignMsg();
        out.toPanel = toPanel;
        out.lockUntilComplete = true;
        out.campaignIdToClone = campaignIdToClone;
        out.nameNewCampaign = nameNewCampaign;
        out.cloneRescheduleRules = cloneRescheduleRules;
        out.cloneEndPoints = cloneEndPoints;
        out.cloneLists = cloneLists;
        out.cloneTrunks = cloneTrunks;
        out.cloneDispositionRules = cloneDispositionRules;
        out.cloneOpeningHours = cloneOpeningHours;
        return out;
    }
}
