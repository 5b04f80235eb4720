/*
 * Carries one disposition rule of a campaign for GWT RPC transfer. It holds a hopper state, an
 * extended state string, a pending-retries count, a verb, and the verb's destination, text,
 * deferral seconds and variable settings. Most getters route through the inherited bon helper.
 * validate() checks only the fields each verb needs and returns a message key for the first
 * problem found, or an empty string.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.DispositionVars;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVerb;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DispositionRuleDto extends BaseDTO implements DTO, IsSerializable {

    private Integer dispositionId = null;
    private HopperState onState = HopperState.UNKNOWN;
    private String onExtState = "";
    private Integer withRetriesPending = 0;
    /**
     * Starts as NONE, which has no case in validate, so a fresh rule passes validation.
     */
    private DispositionVerb verb = DispositionVerb.NONE;
    private String destination = "";
    private String text = "";
    private Integer deferSec = 0;
    private DispositionVars varMode = DispositionVars.ALL;
    private String addlVars = "";
    private String idx = "";
    private Integer campaignId = null;

    public String validate() {
        // Verbs without a case, such as NONE, skip every check and reach the empty-string result.
        switch (verb) {
            case HTTP_GET:
            case HTTP_POST:
                if (!getDestination().startsWith("http")) {
                    return "dsp_err_url";
                }
                break;
            case ADD_LIST:
            case ADD_BLACKLIST:
                // trim() makes an all-blank destination count as empty, so a destination of only
                // spaces returns dsp_err_list.
                if (getDestination().trim().isEmpty()) {
                    return "dsp_err_list";
                }
                break;
            case RESCHEDULE:
                // The destination must be non-blank here as well, but a missing value reports
                // dsp_err_camp instead.
                if (getDestination().trim().isEmpty()) {
                    return "dsp_err_camp";
                }
                break;
            case SEND_EMAIL:
                // The destination is checked before the text, so a rule missing both reports
                // dsp_err_email_addr.
                if (getDestination().trim().isEmpty()) {
                    return "dsp_err_email_addr";
                }
                if (getText().trim().isEmpty()) {
                    return "dsp_err_email_body";
                }
                break;
        }
        return "";  // everything is ok
    }

    public Integer getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(Integer dispositionId) {
        this.dispositionId = dispositionId;
    }

    public HopperState getOnState() {
        return onState;
    }

    public void setOnState(HopperState onState) {
        this.onState = onState;
    }

    public String getOnExtState() {
        return bon(onExtState);
    }

    public void setOnExtState(String onExtState) {
        this.onExtState = onExtState;
    }

    public Integer getWithRetriesPending() {
        return bon(withRetriesPending);
    }

    public void setWithRetriesPending(Integer withRetriesPending) {
        this.withRetriesPending = withRetriesPending;
    }

    public DispositionVerb getVerb() {
        return verb;
    }

    public void setVerb(DispositionVerb verb) {
        this.verb = verb;
    }

    public String getDestination() {
        return bon(destination);
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getText() {
        return bon(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getDeferSec() {
        return bon(deferSec);
    }

    public void setDeferSec(Integer deferSec) {
        this.deferSec = deferSec;
    }

    public DispositionVars getVarMode() {
        return varMode;
    }

    public void setVarMode(DispositionVars varMode) {
        this.varMode = varMode;
    }

    public String getAddlVars() {
        return bon(addlVars);
    }

    public void setAddlVars(String addlVars) {
        this.addlVars = addlVars;
    }

    public String getIdx() {
        return bon(idx);
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public Integer getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Integer campaignId) {
        this.campaignId = campaignId;
    }
}
