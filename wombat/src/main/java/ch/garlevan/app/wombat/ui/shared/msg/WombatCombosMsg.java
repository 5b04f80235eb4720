/*
 * Requests combos by name through its processor.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class WombatCombosMsg extends TpfMsg implements IsSerializable {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.cfg.WombatCombosProcessor";
  }
  /**
   * Starts as an empty list that callers add the wanted combo names to.
   */
  public List<String> combosRequested = new ArrayList<String>();
}
