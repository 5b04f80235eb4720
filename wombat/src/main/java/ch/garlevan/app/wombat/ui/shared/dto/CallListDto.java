/*
 * Holds one call list's id, name, hidden flag and security key, and checks that the name is
 * filled.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CallListDto extends BaseSysColsDTO implements DTO, IsSerializable, KeyProtected {

  private Integer listId = null;
  private String name = "";
  private Boolean isHidden = false;
  private String securityKey = "";

  
  public Integer getListId() {
    return listId;
  }

  public void setListId(Integer listId) {
    this.listId = listId;
  }

  public String getName() {
    // TU.s is applied on read, and validate tests its result to decide whether the name is empty.
    return TU.s(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Takes a primitive boolean, so this setter can never set the flag to null.
   */
  public void setIsHidden(boolean hide) {
    isHidden = hide;
  }

  public Boolean getIsHidden() {
    return isHidden;
  }

  @Override
  public String getSecurityKey() {
    return securityKey;
  }

  @Override
  public void setSecurityKey(String securityKey) {
    // Turns null into "", so getSecurityKey never returns null.
    if (securityKey == null) {
      this.securityKey = "";
    } else {
      this.securityKey = securityKey;
    }
  }

  public String validate() {
    if (getName().length() == 0) {
      return "dsp_err_list";
    }
    return "";
  }
}
