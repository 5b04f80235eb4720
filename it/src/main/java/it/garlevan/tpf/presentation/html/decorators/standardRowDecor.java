/*
 * Picks the opening tr tag for a row from its index, using one CSS class each for the title row
 * (-1), the totals row (-2), and even and odd data rows.
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;

public class standardRowDecor implements TpfCellDecoratorInterface {

  String clTitle = "";
  String clTot = "";
  String clEven = "";
  String clOdd = "";

  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    if (intRow == -1) {
     return clTitle;
    }
    if (intRow == -2) {
      return clTot;
    }
    // Row 0 counts as even and row 3 as odd; other negative indexes also land here, so -3 gives
    // odd because -3 % 2 is -1.
    boolean isEven = (intRow % 2 == 0) ? true : false;

    if (isEven) {
      return clEven;
    }
    return clOdd;
  }

  private static String mkTr(String s){
    return Str.str("<tr class=\"", s, "\">\n");
  }

  /**
   * Each class becomes a complete opening tag once, so decorate only returns a prebuilt string; an
   * instance made with new returns empty strings.
   */
  public static standardRowDecor build(String clTitle, String clTot, String clEven, String clOdd){
    standardRowDecor obj = new standardRowDecor();
    obj.clTitle = mkTr(clTitle);
    obj.clTot = mkTr(clTot);
    obj.clEven = mkTr(clEven);
    obj.clOdd = mkTr(clOdd);
    return obj;
  }
}
