/*
 * Links a campaign id to one call list for GWT RPC transfer, carrying the CallListDto itself
 * together with the string fields idx, cclId and highwater, a completion flag and the list type.
 * No setter checks its input, so any value, null included, is stored as given.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CampaignListsDto implements DTO, IsSerializable {

    private Integer campaignId = null;
    private String idx = "";
    private String cclId=  "";
    private CallListDto cl = null;
    /**
     * Starts as Boolean.FALSE rather than null, so a fresh object reports not complete.
     */
    private Boolean complete = Boolean.FALSE;
    private String highwater = "";
    /**
     * Defaults to CALL_LIST until setClType changes it.
     */
    private CallListType clType = CallListType.CALL_LIST;

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getCclId() {
        return cclId;
    }

    public void setCclId(String cclId) {
        this.cclId = cclId;
    }

    public CallListDto getCl() {
        return cl;
    }

    public void setCl(CallListDto cl) {
        this.cl = cl;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public String getHighwater() {
        return highwater;
    }

    public void setHighwater(String highwater) {
        this.highwater = highwater;
    }

    public CallListType getClType() {
        return clType;
    }

    public void setClType(CallListType clType) {
        this.clType = clType;
    }
}
