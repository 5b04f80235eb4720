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

    // The cell must hold text like "2024-01-31 09:15:00"; HH is the 24-hour field, so hours
    // 0 to 23 parse as written.
    Date data = U.stringToDate(lt.getS(intRow, intCol), "yyyy-MM-dd HH:mm:ss");
    stData = U.gtData(stFormatoData, data);

    // Formatted text is inserted without HTML escaping.
    return "  <td class='stData' style='width: " + stColWidth + ";'>" + stData + "</td>\n";
  }
}
