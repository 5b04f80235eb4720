/*
 * Holds one opening-hour rule: a name, an onDow string, an optional date range, an hour range as
 * strings and whether the rule means open. equals and hashCode compare all seven fields, so two
 * rules with identical values behave as the same key in sets and maps.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.TU;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class OpeningHourRuleDto implements IsSerializable {

  private String ruleName = "";
  private String onDow = "";
  private Date fromDt = null;
  private Date toDt = null;
  private String fromHr = "";
  private String toHr = "";
  /**
   * The getter is isIsOpen, so bean introspection reads this as property isOpen.
   */
  private boolean isOpen = false;

  public OpeningHourRuleDto() {
  }

  public String getRuleName() {
    return TU.s(ruleName);
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  public String getOnDow() {
    return TU.s(onDow);
  }

  public void setOnDow(String onDow) {
    this.onDow = onDow;
  }

  public Date getFromDt() {
    return fromDt;
  }

  public void setFromDt(Date fromDt) {
    this.fromDt = fromDt;
  }

  public Date getToDt() {
    return toDt;
  }

  public void setToDt(Date toDt) {
    this.toDt = toDt;
  }

  public String getFromHr() {
    return TU.s(fromHr);
  }

  public void setFromHr(String fromHr) {
    this.fromHr = fromHr;
  }

  public String getToHr() {
    return TU.s(toHr);
  }

  public void setToHr(String toHr) {
    this.toHr = toHr;
  }

  public boolean isIsOpen() {
    return isOpen;
  }

  public void setIsOpen(boolean isOpen) {
    this.isOpen = isOpen;
  }

  /**
   * Reads the raw fields rather than the getters, as equals does, so the two agree; isOpen is
   * folded in last as 0 or 1, so rules differing only in isOpen have hashes exactly one apart.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 37 * hash + (this.ruleName != null ? this.ruleName.hashCode() : 0);
    hash = 37 * hash + (this.onDow != null ? this.onDow.hashCode() : 0);
    hash = 37 * hash + (this.fromDt != null ? this.fromDt.hashCode() : 0);
    hash = 37 * hash + (this.toDt != null ? this.toDt.hashCode() : 0);
    hash = 37 * hash + (this.fromHr != null ? this.fromHr.hashCode() : 0);
    hash = 37 * hash + (this.toHr != null ? this.toHr.hashCode() : 0);
    hash = 37 * hash + (this.isOpen ? 1 : 0);
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    // Requires an exact class match, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != o.getClass()) {
      return false;
    }

    OpeningHourRuleDto dto = (OpeningHourRuleDto) o;

    if ((this.ruleName == null) ? (dto.ruleName != null) : !this.ruleName.equals(dto.ruleName)) {
      return false;
    }
    if ((this.onDow == null) ? (dto.onDow != null) : !this.onDow.equals(dto.onDow)) {
      return false;
    }
    // Passes when both Dates are the same reference, including both null; otherwise Date.equals
    // compares their millisecond times, so equal instants held in different objects match.
    if (this.fromDt != dto.fromDt && (this.fromDt == null || !this.fromDt.equals(dto.fromDt))) {
      return false;
    }
    if (this.toDt != dto.toDt && (this.toDt == null || !this.toDt.equals(dto.toDt))) {
      return false;
    }
    if ((this.fromHr == null) ? (dto.fromHr != null) : !this.fromHr.equals(dto.fromHr)) {
      return false;
    }
    if ((this.toHr == null) ? (dto.toHr != null) : !this.toHr.equals(dto.toHr)) {
      return false;
    }
    if (this.isOpen != dto.isOpen) {
      return false;
    }

    return true;
  }
}
