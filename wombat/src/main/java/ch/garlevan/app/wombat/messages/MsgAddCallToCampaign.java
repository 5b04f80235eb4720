/*
 * Request to add one number to a campaign: build stores the campaign id, the number to dial, a
 * schedule date, a map of per-number attributes and a confirmation id, and addresses it from
 * fromPid to toPid. The fields are plain holders read back through their getters, and build checks
 * none of its arguments.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.util.Date;
import java.util.Map;

/**
 * Add a call to a campaign
 */
public class MsgAddCallToCampaign extends Msg_Controller {

    /**
     * Stored by reference in setNumberAttibutes, so the caller's map and this message share the
     * same entries.
     */
    private Map<String, String> numberAttibutes = null;
    /**
     * Defaults are an empty number, campaign 0, no schedule date and an empty confirmation id
     * until build or the setters change them.
     */
    private String numberToDial = "";
    private int campaignId = 0;
    private Date scheduleAfter = null;
    private String confirmationId = "";

    public MsgAddCallToCampaign() {
    }

    @Override
    public String toString() {
        // The confirm part is shown only when confirmationId is non-empty. For example, campaign
        // 5, number 100 and an empty id give " MsgAddCallToCampaign - Campaign #5 num:100" after
        // the parent text.
        return super.toString() + " MsgAddCallToCampaign - Campaign #" +
                getCampaignId() +
                " num:" + getNumberToDial() +
                ((getConfirmationId().isEmpty()) ? "" : " confirm:" + getConfirmationId());
    }

    public static Msg build(PID fromPid, PID toPid,
                            int campaignId,
                            String numberToDial,
                            Date scheduleAfter,
                            Map<String, String> numberAttibutes,
                            String confirmationId) {

        MsgAddCallToCampaign m = new MsgAddCallToCampaign();

        m.setCampaignId(campaignId);
        m.setRecipients(fromPid, toPid);
        m.setNumberToDial(numberToDial);
        m.setNumberAttibutes(numberAttibutes);
        m.setScheduleAfter(scheduleAfter);
        m.setConfirmationId(confirmationId);

        return m;
    }

    /**
     * @return the numberAttibutes
     */
    public Map<String, String> getNumberAttibutes() {
        return numberAttibutes;
    }

    /**
     * @param _numberAttibutes the numberAttibutes to set
     */
    public void setNumberAttibutes(Map<String, String> _numberAttibutes) {
        this.numberAttibutes = _numberAttibutes;
    }

    /**
     * @return the numberToDial
     */
    public String getNumberToDial() {
        return numberToDial;
    }

    /**
     * @param _phoneNumber the numberToDial to set
     */
    public void setNumberToDial(String _phoneNumber) {
        this.numberToDial = _phoneNumber;
    }

    /**
     * @return the campaignId
     */
    public int getCampaignId() {
        return campaignId;
    }

    /**
     * @param _campaignId the campaignId to set
     */
    public void setCampaignId(int _campaignId) {
        this.campaignId = _campaignId;
    }

    /**
     * @param _scheduleAfter the scheduleAfter to set
     */
    public void setScheduleAfter(Date _scheduleAfter) {
        this.scheduleAfter = _scheduleAfter;
    }

    /**
     * @return the scheduleAfter
     */
    public Date getScheduleAfter() {
        return scheduleAfter;
    }

    /**
     * @return the confirmationId
     */
    public String getConfirmationId() {
        return confirmationId;
    }

    /**
     * @param confirmationId the confirmationId to set
     */
    public void setConfirmationId(String confirmationId) {
        this.confirmationId = confirmationId;
    }
}
