/*
 * Base cell decorator that holds a decoder and a date-time localizer built from it; its own
 * decorate only returns a placeholder cell, and dtl stays null until setDecoder succeeds.
 */
package it.garlevan.tpf.presentation.html.decorators;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;
import it.garlevan.tpf.common.interfaces.TpfIntldDecoratorInterface;
import it.garlevan.tpf.presentation.html.DateTimeLocalizer;

public class InternationalizedDecor  implements TpfCellDecoratorInterface, TpfIntldDecoratorInterface {
  protected LDecoder oLDec = null;
  protected DateTimeLocalizer dtl = null;

  // Classe base ancestor di ogni altra di decorazione, che gestisce la internazionalizzazione
  // Non utilizzare direttamente
  public String decorate(LTable lt, int intRow, int intCol, String stColWidth) throws TechException {
    return "<td>IMPLEMENT-ME</td>";
  }

  public void setDecoder(LDecoder oDec) throws TechException {
    // The decoder is stored before the null check, so a null argument leaves oLDec null and dtl as
    // it was; on success dtl is rebuilt from the new decoder.
    this.oLDec = oDec;
    if (this.oLDec==null){
      throw new TechException("Please pass a valid oDec to " + this.getClass().getName());
    }
    dtl = new DateTimeLocalizer(oLDec);
  }


}
