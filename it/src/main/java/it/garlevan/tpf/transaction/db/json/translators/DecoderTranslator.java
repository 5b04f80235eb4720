/*
 * Translates values through an LDecoder lookup loaded in both directions. setup registers a
 * forward view from the key column to the value column, plus a reverse view with the columns
 * swapped. decode reads the forward view and encode reads the reverse one.
 */
package it.garlevan.tpf.transaction.db.json.translators;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.sql.Connection;

public class DecoderTranslator extends AnyJsonTranslator {

  final String viewName, vistaRev, decTable;
  final int columnKey, columnVal;

  public DecoderTranslator(String vistaName, String decTable, int columnKey, int columnVal) {
    this.viewName = vistaName;
    // The reverse view name is derived from the forward one, e.g. view "X" gives "X__REVERSE".
    this.vistaRev = this.viewName + "__REVERSE";
    this.decTable = decTable;
    this.columnKey = columnKey;
    this.columnVal = columnVal;
  }

  @Override
  public void setup(Connection conn, LUser usr, LDecoder dec) {
    super.setup(conn, usr, dec);
    // super.setup must come first, because it assigns the my_oDec used here.
    my_oDec.doLoadVista(viewName, decTable, columnKey, columnVal);
    my_oDec.doLoadVista(vistaRev, decTable, columnVal, columnKey);
  } // setup

  @Override
  public String decode(String sInput) throws TechException, UserException, OptiLockException {
    return my_oDec.decode(viewName, sInput);
  }

  @Override
  public String encode(String sInput) throws TechException, UserException, OptiLockException {
    return my_oDec.decode(vistaRev, sInput);
  }
}
