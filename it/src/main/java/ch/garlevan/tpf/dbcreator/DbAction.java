/*
 * Base for one database step. A subclass supplies getDescription and doUpdate. The runner sets the
 * JDBC target, opens the connection with openJdbc and records the outcome through setState,
 * setError and setDuration. The get...Cell methods then render each recorded field as an HTML
 * table cell coloured by state.
 */
package ch.garlevan.tpf.dbcreator;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

public abstract class DbAction {

  public JdbcUri uri = null;
  public Connection conn = null;
  public State state = State.NOT_RUN;

  public String error = "";
  public int duration = 0;
  public boolean skipped = false;
  
  /**
   * Returns this so the call can be chained.
   */
  public DbAction setJdbc(JdbcUri juri) {
    uri = juri;
    return this;
  }
  
  public enum State {
    NOT_RUN,
    RUN_ERRORS,
    RUN_OK,
    SKIPPED
  }
  
  /**
   * Precondition: setJdbc must have been called first, since uri starts as null.
   */
  public void openJdbc() throws TechException {
    conn = uri.getConnection();
  }
  
  public void close() {
    SQL.closeConnection(conn);
    // Setting conn to null keeps the field from pointing at the closed connection.
    conn = null;
  }
  
  public void setError(String error) {
    this.error = error;
  }
  
  public void setState(State s) {
    state = s;
  }
  
  public void setDuration(long ms) {
    // Milliseconds are narrowed to int, which holds up to 2,147,483,647 ms, about 24.8 days.
    duration = (int) ms;
  }
  
  /**
   * Lets doUpdate mark itself as skipped; the runner reads wasSkipped afterwards to choose SKIPPED
   * over RUN_OK.
   */
  public void setSkipped() {
    skipped = true;
  }
  
  public boolean wasSkipped() {
    return skipped;
  }
  
  public abstract String getDescription();
  
  public abstract void doUpdate() throws TechException;
  
  public String getDescriptionCell() {
    return getCell(getDescription());
  }
  
  public String getStateCell() {
    return getCell(state.toString());
  }
  
  public String getDurationCell() {
    return getCell("" + duration + " ms", "text-align: right;");
  }
  
  public String getErrorCell() {
    return getCell(error);
  }
  
  private String getCell(String s) {
    return getCell(s, "");
  }
  
  /**
   * Appends gray for NOT_RUN, red for RUN_ERRORS and gold for SKIPPED. RUN_OK adds nothing, so a
   * RUN_OK cell with no base style is a bare <td>. Example: duration 12 in RUN_ERRORS gives <td
   * style="text-align: right;color: red;">12 ms</td>. The cell text is appended as-is, without
   * escaping.
   */
  private String getCell(String s, String stile) {
    switch (state) {
      case NOT_RUN: stile += "color: gray;"; break;
      case RUN_ERRORS: stile += "color: red;"; break;
      case SKIPPED: stile += "color: gold;"; break;
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("<td");
    if (stile.length() > 0) {
      sb.append(" style=\"").append(stile).append("\"");
    }
    sb.append(">");
    sb.append(s);
    sb.append("</td>");
    return sb.toString();
  }
  
}
