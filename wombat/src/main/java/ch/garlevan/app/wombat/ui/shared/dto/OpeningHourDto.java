/*
 * Describes a named set of opening-hour rules with a default mode, a comment and a hidden flag,
 * and validate() reports a missing name as a message key. The rules live in a list of
 * OpeningHourRuleDto that starts empty; the string getters pass their fields through TU.s before
 * returning.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.enums.OpenHourMode;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class OpeningHourDto extends BaseSysColsDTO implements DTO, IsSerializable {

  private String securityKey = "";
  private String name = "";
  private Integer openingHourId = null;
  /**
   * getListRules returns this list itself and setListRules replaces the reference, so callers edit
   * the rules in place.
   */
  private List<OpeningHourRuleDto> listRules = new ArrayList<OpeningHourRuleDto>();
  private OpenHourMode defaultMode = OpenHourMode.DEF_OPEN;
  private String comment = "";
  private boolean hidden = false;

  public OpeningHourDto() {
  }

  /**
   * Trims the name before measuring it, so a whitespace-only name returns ohp_err_entername; an
   * empty string means valid.
   */
  public String validate() {
    if (getName().trim().length() == 0) {
      return "ohp_err_entername";
    }

    return "";
  }

  public String getSecurityKey() {
    return TU.s(securityKey);
  }

  public void setSecurityKey(String securityKey) {
    this.securityKey = securityKey;
  }

  public String getName() {
    return TU.s(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getOpeningHourId() {
    return openingHourId;
  }

  public void setOpeningHourId(Integer openingHourId) {
    this.openingHourId = openingHourId;
  }

  public List<OpeningHourRuleDto> getListRules() {
    return listRules;
  }

  public void setListRules(List<OpeningHourRuleDto> listRules) {
    this.listRules = listRules;
  }

  public OpenHourMode getDefaultMode() {
    return defaultMode;
  }

  public void setDefaultMode(OpenHourMode defaultMode) {
    this.defaultMode = defaultMode;
  }

  public String getComment() {
    return TU.s(comment);
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

}
