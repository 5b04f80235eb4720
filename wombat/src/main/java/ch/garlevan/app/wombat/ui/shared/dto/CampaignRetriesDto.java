/*
 * Holds one scheduled retry for a campaign as a GWT RPC serializable bean: two ids, a number, a
 * comment, a retry string, a hop campaign and an optional Date. String fields start empty while
 * the ids and the date start null, and no setter checks its input.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class CampaignRetriesDto implements DTO, IsSerializable {

    private Integer campaignId = null;
    private Integer retryId = null;
    private String number = "";
    private String comment = "";
    private String retry = "";
    private Date scheduleAfter = null;
    private String hopCampaign = "";

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public Integer getRetryId() {
        return retryId;
    }

    public void setRetryId(Integer retryId) {
        this.retryId = retryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRetry() {
        return retry;
    }

    public void setRetry(String retry) {
        this.retry = retry;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates it also changes this DTO.
     */
    public Date getScheduleAfter() {
        return scheduleAfter;
    }

    public void setScheduleAfter(Date scheduleAfter) {
        this.scheduleAfter = scheduleAfter;
    }

    public String getHopCampaign() {
        return hopCampaign;
    }

    public void setHopCampaign(String hopCampaign) {
        this.hopCampaign = hopCampaign;
    }
}
