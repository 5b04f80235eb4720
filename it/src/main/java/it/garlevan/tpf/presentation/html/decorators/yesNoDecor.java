/*
 * Cell decorator that shows one of two fixed texts depending on whether the cell's value is "0".
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;

public class yesNoDecor implements TpfCellDecoratorInterface {
  String stYes = "";
  String stNo = "";

  public yesNoDecor(String stYes, String stNo) {
    this.stYes = stYes;
    this.stNo = stNo;
  }


  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    String stTag;
    String stVal = lt.getS(intRow, intCol);

    stTag = "";
    // Only the exact text "0" selects stNo; "1", "00", an empty cell or any other value shows
    // stYes.
    if (stVal.equalsIgnoreCase("0")) {
      stTag = this.stNo;
    } else {
      stTag = this.stYes;
    }

    return "  <td class='stData' style='width: " + stColWidth + ";'>" + stTag + "</td>\n";
  }
}
