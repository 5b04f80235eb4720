/*
 * Requests a controller action and holds the status snapshot the controller returns: wombat info,
 * servers, trunks, endpoints, campaigns, debug lines and run reasons. build sets the action, the
 * reply address and the extended-debug flag. Every snapshot field begins null, so whoever reads
 * them must handle null when nothing has been filled in. This class implements
 * java.io.Serializable, while its nested Action enum implements IsSerializable.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.app.wombat.ui.shared.msg.components.AsteriskSrvStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.CampaignStatusShortInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.EndPointStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.TrunkStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.app.wombat.ui.shared.msg.rep.WbtRunReasons;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

public class WombatControllerMsg extends TpfMsg implements Serializable {

  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.WombatControllerProcessor";
  }

  public static enum Action implements IsSerializable {

    STATUS,
    START,
    STOP,
    PAUSE
  }
  /**
   * A bare instance asks for STATUS with extended debug off.
   */
  public Action action = Action.STATUS;
  public boolean extendedDebug = false;
  public boolean active = true;
  public boolean havePendingLicenses = false;
  /**
   * This field and the lists below stay null until assigned, and no code shown here assigns them.
   */
  public WombatStatusInfo wombatInfo = null;
  public List<AsteriskSrvStatusInfo> asterisks = null;
  public List<TrunkStatusInfo> trunks = null;
  public List<EndPointStatusInfo> endpoints = null;
  public List<CampaignStatusShortInfo> campaigns = null;
  public List<DebugItem> debugTxt = null;
  public List<WbtRunReasons> ramLogReasons = null;

  /**
   * Uses cfg.getLocalAddress() to address the reply to the calling panel; extendedStat is
   * stored as extendedDebug.
   */
  public static WombatControllerMsg build(SecurePanelConfig cfg, Action action, boolean extendedStat) {

    WombatControllerMsg m = new WombatControllerMsg();
    m.action = action;
    m.toPanel = cfg.getLocalAddress();
    m.extendedDebug = extendedStat;

    return m;
  }
}
