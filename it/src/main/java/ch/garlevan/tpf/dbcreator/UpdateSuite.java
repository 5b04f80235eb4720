/*
 * Runs a list of DbAction steps in insertion order and stops at the first one that fails. It
 * reports the outcome as an HTML table or as a single pass/fail flag. Steps after a failure keep
 * State.NOT_RUN, which toHtml shows in gray and wentWell ignores.
 */
package ch.garlevan.tpf.dbcreator;

import java.util.ArrayList;
import java.util.List;

public class UpdateSuite {

  List<DbAction> lActions = new ArrayList<>();

  public void addStep(DbAction act) {
    lActions.add(act);
  }

  public void run() {
    for (DbAction act : lActions) {
      boolean err = runAction(act);
      if (err) {
        break;
      }
    }
  }

  /**
   * Returns true on failure. openJdbc, doUpdate and close run in that order. Any Exception from
   * them sets RUN_ERRORS with the exception text and the elapsed time. The finally block closes
   * again, so the connection is also released on the error path.
   */
  private boolean runAction(DbAction act) {
    long t0 = System.currentTimeMillis();
    boolean err = false;
    try {
      act.openJdbc();
      act.doUpdate();
      act.close();
      long t1 = System.currentTimeMillis();
      if (act.wasSkipped()) {
        act.setState(DbAction.State.SKIPPED);
      } else {
        act.setState(DbAction.State.RUN_OK);
      }
      act.setDuration(t1 - t0);

    } catch (Exception ex) {
      long t2 = System.currentTimeMillis();
      err = true;
      act.setState(DbAction.State.RUN_ERRORS);
      act.setError(ex.toString());
      act.setDuration(t2 - t0);
    } finally {
      act.close();
    }
    return err;
  }

  public String toHtml() {

    StringBuilder sb = new StringBuilder();
    sb.append("<table width='100%'>")
            .append("<tr>")
            .append("<td>#</td>")
            .append("<td>Step</td>")
            .append("<td>Status</td>")
            .append("<td>Description</td>")
            .append("<td>Time</td>")
            .append("</tr>\n");

    // Rows are numbered from 1 in execution order.
    int i = 1;
    for (DbAction act : lActions) {
      sb.append("<tr>")
              .append("<td>").append("" + i).append("</td>")
              .append(act.getDescriptionCell())
              .append(act.getStateCell())
              .append(act.getErrorCell())
              .append(act.getDurationCell())
              .append("</tr>\n");
      i++;
    }

    sb.append("</table>");
    return sb.toString();
  }

  /**
   * True only when at least one step ended RUN_OK or SKIPPED and none ended RUN_ERRORS. An empty
   * suite, or one that has not run yet, gives false. Example: RUN_OK, SKIPPED, NOT_RUN gives ok=2,
   * ko=0, so true.
   */
  public boolean wentWell() {
    int ok = 0;
    int ko = 0;
    for (DbAction act : lActions) {
      switch (act.state) {
        case RUN_OK:
        case SKIPPED:
          ok++;
          break;
        case RUN_ERRORS:
          ko++;
          break;
      }
    }

    if (ok > 0 && ko == 0) {
      return true;
    } else {
      return false;
    }
  }

}
