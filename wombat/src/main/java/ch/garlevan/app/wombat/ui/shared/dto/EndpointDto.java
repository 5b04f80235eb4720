/*
 * Holds one endpoint's settings for transfer between client and server, with validate() turning
 * the editable fields into a single message key. Defaults are set at declaration: type starts as
 * QUEUE, strings as empty and numeric limits as null, so a freshly built instance fails validation
 * until it is filled in. Several getters pass the stored value through the inherited bon helper,
 * and validate reads through those getters rather than the raw fields.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class EndpointDto extends BaseSysColsDTO implements DTO, IsSerializable, KeyProtected {

  private Integer epId = null;
  private EpType type = EpType.QUEUE;
  private String queueName = "";
  private String name = "";
  private AsteriskSrvDto astId = null;
  private String idx = "";
  private String campaignId = "";
  private Integer maxChannels = null;
  private String extension = "";
  private String context = "";

  /**
   * boostFactor, maxWaitingCalls, reverseDialing and stepwiseReverse are carried through but not
   * checked by validate.
   */
  private Double boostFactor = null;
  private Integer maxWaitingCalls = null;
  private Boolean reverseDialing = false;
  private Boolean stepwiseReverse = false;

  private String securityKey = "";
  private String description = "";
  private String dialFind = "";
  private String dialReplace = "";

  public EndpointDto() {
  }

  public Integer getEpId() {
    return epId;
  }

  public void setEpId(Integer epId) {
    this.epId = epId;
  }

  public EpType getType() {
    return type;
  }

  public void setType(EpType type) {
    this.type = type;
  }

  public String getQueueName() {
    return bon(queueName);
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public String getName() {
    return bon(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public AsteriskSrvDto getAstId() {
    return astId;
  }

  public void setAstId(AsteriskSrvDto astId) {
    this.astId = astId;
  }

  public String getIdx() {
    return idx;
  }

  public void setIdx(String idx) {
    this.idx = idx;
  }

  public String getCampaignId() {
    return campaignId;
  }

  public void setCampaignId(String campaignId) {
    this.campaignId = campaignId;
  }

  public Integer getMaxChannels() {
    return bon(maxChannels);
  }

  public void setMaxChannels(Integer maxChannels) {
    this.maxChannels = maxChannels;
  }

  public String getExtension() {
    return bon(extension);
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getContext() {
    return bon(context);
  }

  public void setContext(String context) {
    this.context = context;
  }

  @Override
  public String getSecurityKey() {
    return securityKey;
  }

  @Override
  public void setSecurityKey(String securityKey) {
    if (securityKey == null) {
      this.securityKey = "";
    } else {
      this.securityKey = securityKey;
    }
  }

  /**
   * Checks run in a fixed order and the first failure returns its message key; an empty string
   * means every check passed. For example, a new instance with an empty description returns
   * epdto_enter before maxChannels is looked at.
   */
  public String validate() {
    if (isEmpty(getDescription())) {
      return "epdto_enter";
    }
    // Rejects a channel limit below one, so one is the smallest accepted value.
    if (getMaxChannels() < 1) {
      return "epdto_youmust";
    }
    if (isEmpty(getExtension())) {
      return "epdto_pleaseenterext";
    }
    if (isEmpty(getContext())) {
      return "epdto_pleaseentercontext";
    }
    if (getAstId() == null) {
      return "epdto_pleaseselect";
    }
    // The queue name is required only when the type reports itself as queue-like; other types skip
    // this check.
    if (getType().queueLike() && isEmpty(getQueueName())) {
      return "epdto_pleaseenterqueuename";
    }
    return "";
  }

  /**
   * Null, empty and whitespace-only strings all count as empty, so an extension of "  " fails
   * validation.
   */
  private boolean isEmpty(String s) {
    if (s == null) {
      return true;
    }
    return s.trim().length() == 0;
  }

  public Double getBoostFactor() {
    return boostFactor;
  }

  public void setBoostFactor(Double boostFactor) {
    this.boostFactor = boostFactor;
  }

  public Integer getMaxWaitingCalls() {
    return maxWaitingCalls;
  }

  public void setMaxWaitingCalls(Integer maxWaitingCalls) {
    this.maxWaitingCalls = maxWaitingCalls;
  }

  public Boolean getReverseDialing() {
    return reverseDialing;
  }

  public void setReverseDialing(Boolean reverseDialing) {
    this.reverseDialing = reverseDialing;
  }

  public Boolean getStepwiseReverse() {
    return stepwiseReverse;
  }

  public void setStepwiseReverse(Boolean stepwiseReverse) {
    this.stepwiseReverse = stepwiseReverse;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDialFind() {
    return dialFind;
  }

  public void setDialFind(String dialFind) {
    this.dialFind = dialFind;
  }

  public String getDialReplace() {
    return dialReplace;
  }

  public void setDialReplace(String dialReplace) {
    this.dialReplace = dialReplace;
  }

}
