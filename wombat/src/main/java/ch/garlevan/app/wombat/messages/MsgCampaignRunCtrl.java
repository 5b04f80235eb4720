/*
 * Command to change a campaign's run state: the shortcut builders pick a CampaignRunCtrl action
 * and place the id in one of two slots, and buildSetBoost also carries a boost factor. Only
 * buildStart uses campaignId; the pause, unpause, remove, reload and boost builders use
 * hopperCampaignId, leaving the other slot at -1.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunCtrl;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Controls the run status of a campaign
 *
 */
public class MsgCampaignRunCtrl extends Msg_Controller {

    @Override
    public String toString() {
        return super.toString() + " MsgCampaignRunCtrl " + action;
    }

    public CampaignRunCtrl action = null;
    public int campaignId = 0;
    public int hopperCampaignId = 0;
    /**
     * Defaults to 1.0 and is changed only through setBoost, which returns this so it can be
     * chained after build.
     */
    public double boostFactor = 1.0f;

    public static MsgCampaignRunCtrl build(PID fromPid, PID toPid, CampaignRunCtrl action, int cid, int hid) {
        MsgCampaignRunCtrl m = new MsgCampaignRunCtrl();
        m.setRecipients(fromPid, toPid);
        m.action = action;
        m.campaignId = cid;
        m.hopperCampaignId = hid;
        return m;
    }

    public MsgCampaignRunCtrl setBoost(double boostFactor) {
        this.boostFactor = boostFactor;
        return this;
    }

    public static Msg buildStart(PID fromPid, PID toPid, int campaignId) {
        // For example, buildStart(a, b, 7) yields campaignId 7 and hopperCampaignId -1, while
        // buildPause(a, b, 7) yields campaignId -1 and hopperCampaignId 7.
        return build(fromPid, toPid, CampaignRunCtrl.START_CAMPAIGN, campaignId, -1);
    }

    public static Msg buildPause(PID fromPid, PID toPid, int campaignId) {
        return build(fromPid, toPid, CampaignRunCtrl.PAUSE_CAMPAIGN, -1, campaignId);
    }

    public static Msg buildUnpause(PID fromPid, PID toPid, int campaignId) {
        return build(fromPid, toPid, CampaignRunCtrl.UNPAUSE_CAMPAIGN, -1, campaignId);
    }

    public static Msg buildRemove(PID fromPid, PID toPid, int campaignId) {
        return build(fromPid, toPid, CampaignRunCtrl.REMOVE_CAMPAIGN, -1, campaignId);
    }

    public static Msg buildReload(PID fromPid, PID toPid, int campaignId) {
        return build(fromPid, toPid, CampaignRunCtrl.REFRESH_CAMPAIGN_DB, -1, campaignId);
    }

    public static Msg buildSetBoost(PID fromPid, PID toPid, int campaignId, double boostFactor) {
        return build(fromPid, toPid, CampaignRunCtrl.SET_BOOST_FACTOR, -1, campaignId)
                .setBoost(boostFactor);
    }
}
