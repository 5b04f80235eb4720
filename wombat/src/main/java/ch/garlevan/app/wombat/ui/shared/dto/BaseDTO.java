/*
 * bon maps null to a default: "" for String, 0 for Integer.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

public class BaseDTO {
  
  public String bon(String s) {
    if (s == null) return "";
    return s;
  }
  
  public Integer bon(Integer i){
    if (i == null) return 0;
    return i;
  }

}
