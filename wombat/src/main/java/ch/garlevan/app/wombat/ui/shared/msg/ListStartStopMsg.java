/*
 * Carries a start, stop or list request for the lists of one campaign, plus the possible and
 * active lists that come back with it. getProcessor hands the framework a server-side class name
 * as a string. The three public factories all go through the private build, which sets the target
 * panel, turns on lockUntilComplete and fills in the action and ids. Both result lists begin
 * empty, so code that reads them never has to handle null unless something replaces them.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class ListStartStopMsg extends TpfMsg implements IsSerializable {

  /**
   * Plain string, so the compiler never checks it against a real class and a rename on the server
   * must be copied here by hand.
   */
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.rt.ListStartStopProcessor";
  }

  public static enum Action implements IsSerializable {

    START,
    STOP,
    LIST
  }
  /**
   * A bare instance defaults to LIST with ids 0, while bldList passes listId -1.
   */
  public Action action = Action.LIST;
  public int hopCampId = 0;
  public int listId = 0;
  public String campName = "";
  public String runName = "";
  public List<PossibleList> possibleLists = new ArrayList<PossibleList>();
  public List<ActiveList> activeLists = new ArrayList<ActiveList>();

  public static class PossibleList implements IsSerializable {

    public int listId = 0;
    public String listName = "";

    public static PossibleList build(int listId, String listName) {
      PossibleList p = new PossibleList();
      p.listId = listId;
      p.listName = listName;
      return p;
    }
  }

  public static class ActiveList implements IsSerializable {

    public int listId = 0;
    public String listName = "";
    public int highWater = 0;
    public boolean isRunning = false;
    public boolean isFinished = false;

    /**
     * Copies all five arguments into a fresh instance and keeps no other state.
     */
    public static ActiveList build(int listId, String listName, int highWater, boolean isRunning, boolean isFinished) {
      ActiveList p = new ActiveList();
      p.listId = listId;
      p.listName = listName;
      p.highWater = highWater;
      p.isRunning = isRunning;
      p.isFinished = isFinished;
      return p;
    }
  }

  // ------------------------------- private machinery ------------------
  private static ListStartStopMsg build(String toPanel, Action action, int hopCampId, int listId) {

    ListStartStopMsg m = new ListStartStopMsg();
    // Here we can populate any field we want, as this is part of the base class

    m.toPanel = toPanel;
    // Every factory message sets this, because all of them pass through build.
    m.lockUntilComplete = true;

    m.action = action;
    m.hopCampId = hopCampId;
    m.listId = listId;
    return m;
  }

  public static ListStartStopMsg bldStart(String toPanel, int hopCampId, int listId) {

    return build(toPanel, Action.START, hopCampId, listId);
  }

  public static ListStartStopMsg bldStop(String toPanel, int hopCampId, int listId) {

    return build(toPanel, Action.STOP, hopCampId, listId);
  }

  // Listing is not bound to a specific list, hence -1
  public static ListStartStopMsg bldList(String toPanel, int hopCampId) {

    return build(toPanel, Action.LIST, hopCampId, -1);
  }
}
