/*
 * Holds the connection settings of one server record, fills in missing values when they are read,
 * and checks them in validate. Most getters pass their field through the inherited bon, so a null
 * String reads as "" and a null Integer as 0. validate builds on those getters and returns the
 * code of the first check that fails, or "" when all checks pass.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;
import ch.garlevan.app.wombat.ui.shared.enums.AsteriskEntityState;
import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AsteriskSrvDto extends BaseSysColsDTO implements DTO, IsSerializable, KeyProtected {
  protected Integer id =  null;
  protected String description = "";
  protected AmiHeadType  serverType = AmiHeadType.ASTERISKAMI;
  protected String ipAddress = "";
  protected String login = "";
  protected String password = "";
  protected Integer port = null;
  protected Integer unit_len = null;
  protected Integer msg_per_unit	= null;
  /**
   * setSecurityKey keeps this field non-null by turning null into "". The getter returns it
   * without going through bon.
   */
  protected String securityKey = "";
  
  /**
   * Starts as DOWN, and validate never looks at it.
   */
  private AsteriskEntityState state = AsteriskEntityState.DOWN;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }
  
  public String getDescription() {
    return bon(description);
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setServerType(AmiHeadType serverType) {
    this.serverType = serverType;
  }

  public AmiHeadType getServerType(){
    return this.serverType;
  }
  
  public String getIpAddress() {
    return bon(ipAddress);
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getLogin() {
    return bon(login);
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return bon(password);
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Returns 0 while the field is null, so an unset port fails validate's range check instead of
   * throwing on unboxing.
   */
  public Integer getPort() {
    return bon(port);
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public Integer getUnit_len() {
    return bon(unit_len);
  }

  public void setUnit_len(Integer unit_len) {
    this.unit_len = unit_len;
  }

  public Integer getMsg_per_unit() {
    return bon(msg_per_unit);
  }

  public void setMsg_per_unit(Integer msg_per_unit) {
    this.msg_per_unit = msg_per_unit;
  }


  public AsteriskEntityState getState() {
    return state;
  }

  public void setState(AsteriskEntityState state) {
    this.state = state;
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
   * The checks run in a fixed order and stop at the first failure: description, IP address, login,
   * port in 1..65500, unit length of at least 5, then at least 1 message per unit. Example: a
   * filled record with port 70000 returns "asdto_asteriskport" without looking at the unit fields.
   */
  public String validate() {
    if (getDescription().length() == 0) return "asdto_enterdesc";
    if (getIpAddress().length() == 0) return "asdto_ipaddress";
    if (getLogin().length() == 0) return "asdto_enterlogin";
    int port = getPort();
    if ((port < 1) || (port > 65500)) return "asdto_asteriskport";
    int unit_len = getUnit_len();
    int msg_per_unit = getMsg_per_unit();
    if (unit_len < 5) return "asdto_unitlength";
    if (msg_per_unit < 1) return "asdto_maxmessages";
    return "";
  }

}
