/*
 * Subclasses PtObjectEditorMsg only to return its own processor class name.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

public class RescheduleRuleDto_PtoeMsg extends PtObjectEditorMsg {

  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.cfg.RescheduleRuleDto_PtoeProcessor";
  }
}
