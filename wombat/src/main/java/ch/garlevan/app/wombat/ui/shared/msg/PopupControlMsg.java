/*
 * Sends a popup command to its processor, with the reply addressed to the calling panel.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

public class PopupControlMsg extends TpfMsg implements IsSerializable {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.dialerdiagnostic.PopupControlProcessor";
  }
  /**
   * Null unless built with buildCloseCommand, which sets it to "close".
   */
  public String command;

  public static PopupControlMsg buildCloseCommand(SecurePanelConfig cfg) {
    PopupControlMsg msg = new PopupControlMsg();
    msg.toPanel = cfg.getLocalAddress();
    msg.command = "close";
    return msg;
  }
}
