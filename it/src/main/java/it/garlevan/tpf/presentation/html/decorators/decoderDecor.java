/*
 * Renders a table cell by looking up the cell's string value through the decoder for the
 * configured view and wrapping the result in a td whose width is set inline.
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;

public class decoderDecor implements TpfCellDecoratorInterface {

  LDecoder obD = null;
  String stVista = "";

  public decoderDecor(LDecoder obD, String stVistaDecodifica) {
    this.obD = obD;
    this.stVista= stVistaDecodifica;
  }


  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    String stVal = lt.getS(intRow, intCol);
    // The decoded text goes into the cell exactly as returned.
    String stTag = obD.decode(this.stVista, stVal);
    return "  <td class='stData' style='width: " + stColWidth + ";'>" + stTag + "</td>\n";
  }
}
