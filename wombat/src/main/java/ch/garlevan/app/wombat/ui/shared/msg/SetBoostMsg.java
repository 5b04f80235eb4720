/*
 * Carries a new boost factor for one campaign id, converted from a whole percentage.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

public class SetBoostMsg extends TpfMsg implements IsSerializable {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.cfg.SetBoostProcessor";
  }
  public int hcId = 0;
  public double newBoostFactor = 0;

  /**
   * Dividing by 100.0 keeps the fraction, so 150 becomes 1.5 and 50 becomes 0.5; dividing by the
   * integer 100 would turn 50 into 0. toPanel is never set here.
   */
  public static SetBoostMsg build(int campId, int boostPercent) {
    // percent to factor
    double boost = boostPercent / 100.0;

    SetBoostMsg p = new SetBoostMsg();
    p.newBoostFactor = boost;
    p.hcId = campId;
    return p;
  }
}
