/*
 * Carries the old, new and confirmation passwords for a password change. The public buildMsg
 * simply calls the private build, which sets toPanel and the three strings.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

public class PasswordChangeMsg extends TpfMsg implements IsSerializable {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.PasswordChangeProcessor";
  }
  public String newPass = "";
  public String oldPass = "";
  /**
   * All three default to empty strings, never null, on a bare instance.
   */
  public String confirmPass = "";

  private static PasswordChangeMsg build(String toPanel, String newPass,
          String confirmPass, String oldPass) {

    PasswordChangeMsg p = new PasswordChangeMsg();
    // Here we can populate any field we want, as this is part of the base class

    p.toPanel = toPanel;

    p.newPass = newPass;
    p.confirmPass = confirmPass;
    p.oldPass = oldPass;

    return p;
  }

  /**
   * Arguments come in the order new, confirm, old, which differs from the order the fields are
   * declared, so callers must follow this signature.
   */
  public static PasswordChangeMsg buildMsg(String toPanel, String newPass,
          String confirmPass, String oldPass) {

    return build(toPanel, newPass, confirmPass, oldPass);
  }
}
