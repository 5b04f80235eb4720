/*
 * Renders a table cell as a date: the stored text is parsed with the pattern yyyy-MM-dd hh:mm:ss
 * through U.stringToDate, reformatted with the pattern given at construction through U.gtData, and
 * wrapped in a td whose width comes from the caller.
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;

import java.util.Date;

public class dateDecor implements TpfCellDecoratorInterface {

  String stFormatoData = "";

  public dateDecor(String stFormatoData){
    this.stFormatoData = stFormatoData;
  }

  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    String stData = "";

    Date data = U.stringToDate(lt.getS(intRow, intCol), "yyyy-MM-dd hh:mm:ss");
    stData = U.gtData(stFormatoData, data);

    return "  <td class='stData' style='width: " + stColWidth + ";'>" + stData + "</td>\n";
  }
}
