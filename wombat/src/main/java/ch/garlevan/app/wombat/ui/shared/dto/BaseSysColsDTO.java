package ch.garlevan.app.wombat.ui.shared.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Carries audit columns for creation and last change; all default to "" and setters store values
 * unchanged, including null.
 */
public class BaseSysColsDTO extends BaseDTO implements IsSerializable {

  private String sys_dt_creazione = "";
  private String sys_user_creazione = "";
  private String sys_dt_modifica = "";
  private String sys_user_modifica = "";

  /**
   * @return the sys_dt_creazione
   */
  public String getSys_dt_creazione() {
    return sys_dt_creazione;
  }

  /**
   * @param sys_dt_creazione the sys_dt_creazione to set
   */
  public void setSys_dt_creazione(String sys_dt_creazione) {
    this.sys_dt_creazione = sys_dt_creazione;
  }

  /**
   * @return the sys_user_creazione
   */
  public String getSys_user_creazione() {
    return sys_user_creazione;
  }

  /**
   * @param sys_user_creazione the sys_user_creazione to set
   */
  public void setSys_user_creazione(String sys_user_creazione) {
    this.sys_user_creazione = sys_user_creazione;
  }

  /**
   * @return the sys_dt_modifica
   */
  public String getSys_dt_modifica() {
    return sys_dt_modifica;
  }

  /**
   * @param sys_dt_modifica the sys_dt_modifica to set
   */
  public void setSys_dt_modifica(String sys_dt_modifica) {
    this.sys_dt_modifica = sys_dt_modifica;
  }

  /**
   * @return the sys_user_modifica
   */
  public String getSys_user_modifica() {
    return sys_user_modifica;
  }

  /**
   * @param sys_user_modifica the sys_user_modifica to set
   */
  public void setSys_user_modifica(String sys_user_modifica) {
    this.sys_user_modifica = sys_user_modifica;
  }
}
