/*
 * Holds a trunk's settings, including a rate limit of rlMaxMsg messages per rlMsgEvery, and
 * derives a calls-per-second figure from that pair. validate() checks the fields in order and
 * returns the first failing message key or an empty string; the rate limit fields default to 100
 * and 1000.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TrunkDto extends BaseSysColsDTO implements DTO, IsSerializable, KeyProtected {

  private Integer trunkId = null;
  private AsteriskSrvDto astId = null;
  private String name = "";
  private String dialstring = "";
  private Integer capacity = null;
  private String securityKey = "";
  private Integer rlMaxMsg = 100;
  private Integer rlMsgEvery = 1000;

  public TrunkDto() {
  }

  public Integer getTrunkId() {
    return trunkId;
  }

  public void setTrunkId(Integer trunkId) {
    this.trunkId = trunkId;
  }

  public AsteriskSrvDto getAstId() {
    return astId;
  }

  public void setAstId(AsteriskSrvDto astId) {
    this.astId = astId;
  }

  public String getName() {
    return bon(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDialstring() {
    return bon(dialstring);
  }

  public void setDialstring(String dialstring) {
    this.dialstring = dialstring;
  }

  public Integer getCapacity() {
    return bon(capacity);
  }

  public void setCapacity(Integer capacity) {
    this.capacity = capacity;
  }

  public Integer getRlMaxMsg() {
    return rlMaxMsg;
  }

  public void setRlMaxMsg(Integer rlMaxMsg) {
    this.rlMaxMsg = rlMaxMsg;
  }

  /**
   * @return the estimated calls per second
   */
  public Integer asCallsPerSecond() {
    // The factor of 1000 treats rlMsgEvery as milliseconds; with the defaults, 100 * 1000 / 1000
    // gives 100, and rlMaxMsg 5 with rlMsgEvery 2000 gives 5000 / 2000 = 2 after integer division
    // drops the half.
    Integer scaledMaxMsg = rlMaxMsg * 1000;
    Integer callsPerSecond = 0;

    // No denominator
    if (rlMsgEvery == 0) {
      return 0;
    }

    // A negative rlMsgEvery skips the division and leaves callsPerSecond at zero.
    if (rlMsgEvery > 0) {
      callsPerSecond = scaledMaxMsg / rlMsgEvery;
    }

    // Non-positive results are reported as zero
    if (callsPerSecond > 0) {
      return callsPerSecond;
    }

    return 0;
  }

  public Integer getRlMsgEvery() {
    return rlMsgEvery;
  }

  public void setRlMsgEvery(Integer rlMsgEvery) {
    this.rlMsgEvery = rlMsgEvery;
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

  public String validate() {
    // Uses length without trimming, so a name of only spaces passes here.
    if (getName().length() == 0) {
      return "tdto_youmust";
    }

    if (getDialstring().length() == 0) {
      return "tdto_pleaseset";
    }

    if (getCapacity() < 1) {
      return "tdto_pleaseenter";
    }

    if (getAstId() == null) {
      return "tdto_pleaseselect";
    }

    // Runs after the empty-dialstring check, so it only sees non-empty values; any dialstring
    // lacking the literal ${num} text fails with tdto_thedialstring.
    if (!getDialstring().contains("${num}")) {
      return "tdto_thedialstring";
    }

    return "";
  }
}
