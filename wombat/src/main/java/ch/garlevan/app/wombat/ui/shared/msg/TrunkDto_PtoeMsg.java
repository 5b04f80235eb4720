/*
 * An object-editor message that adds a ComboSet field to its processor name.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.containers.ComboSet;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

public class TrunkDto_PtoeMsg extends PtObjectEditorMsg {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.cfg.TrunkDto_PtoeProcessor";
  }

  /**
   * Null until something assigns it; this class never fills it.
   */
  public ComboSet comboAsterisk = null;
}
