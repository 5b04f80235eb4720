/*
 * Cell decorator that ignores the row data and writes the same fixed text into every cell, inside
 * a td with an inline width.
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;

public class labelDecor implements TpfCellDecoratorInterface {

  String stStringaFissa = "";

  public labelDecor(String stStringaFissa){
    this.stStringaFissa = stStringaFissa;
  }

  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    // Non necessito di alcun valore dal LTable, perchè uso il mio Template
    return "  <td class='stData' style='width: " + stColWidth + ";'>" + this.stStringaFissa + "</td>\n";
  }
}
