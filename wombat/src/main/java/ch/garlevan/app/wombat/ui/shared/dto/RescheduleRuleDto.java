/*
 * Describes a reschedule rule for a campaign: which HopperState status and statusExt it applies
 * to, how many attempts are allowed, and a retry delay with a mode. New instances start at
 * RS_NOANSWER and FIXED with null limits; validate() reports the first out-of-range limit as a
 * message key, or an empty string.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RescheduleRuleDto extends BaseDTO implements DTO, IsSerializable {

  private Integer rescheduleRuleId = null;
  private HopperState status = HopperState.RS_NOANSWER;
  private String statusExt = "";
  private Integer maxAttempts = null;
  private Integer retryAfterS = null;
  private RescheduleMode mode = RescheduleMode.FIXED;
  private String idx = "";
  private Integer campaignId = null;

  public RescheduleRuleDto() {
  }

  public Integer getRescheduleRuleId() {
    return rescheduleRuleId;
  }

  public void setRescheduleRuleId(Integer rescheduleRuleId) {
    this.rescheduleRuleId = rescheduleRuleId;
  }

  public HopperState getStatus() {
    return status;
  }

  public void setStatus(HopperState status) {
    this.status = status;
  }

  public String getStatusExt() {
    return bon(statusExt);
  }

  public void setStatusExt(String statusExt) {
    this.statusExt = statusExt;
  }

  public Integer getMaxAttempts() {
    return bon(maxAttempts);
  }

  public void setMaxAttempts(Integer maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  public Integer getRetryAfterS() {
    return bon(retryAfterS);
  }

  public void setRetryAfterS(Integer retryAfterS) {
    this.retryAfterS = retryAfterS;
  }

  public RescheduleMode getMode() {
    return mode;
  }

  public void setMode(RescheduleMode mode) {
    this.mode = mode;
  }

  public String getIdx() {
    return idx;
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

  /**
   * Zero attempts pass because only values below zero fail, while retryAfterS must be at least
   * one. For example, maxAttempts 0 with retryAfterS 60 returns an empty string, and maxAttempts 3
   * with retryAfterS 0 returns rrdto_theretry. Both limits are read through bon.
   */
  public String validate() {
    if (getMaxAttempts() < 0) {
      return "rrdto_maxattempts";
    }

    if (getRetryAfterS() < 1) {
      return "rrdto_theretry";
    }

    return "";
  }
}
