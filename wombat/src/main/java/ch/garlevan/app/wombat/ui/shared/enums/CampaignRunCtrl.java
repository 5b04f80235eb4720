/*
 * Commands for controlling a campaign run; constants carry no data.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum CampaignRunCtrl {

    START_CAMPAIGN,
    PAUSE_CAMPAIGN,
    UNPAUSE_CAMPAIGN,
    REMOVE_CAMPAIGN,
    REFRESH_CAMPAIGN_DB,
    SET_BOOST_FACTOR,

}
