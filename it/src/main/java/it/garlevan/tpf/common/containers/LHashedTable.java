package it.garlevan.tpf.common.containers;

import java.io.Serializable;
import java.util.HashMap;

/** Add an index to one StringKey table, all operation on the 1st column (!) will
 *  conform to that index.
 * @see LTable
 *
 * <p>The class is Serializable.</p>
 */
public class LHashedTable extends LTable implements Serializable {
  /**
   * Maps the text of column 0 to the row index; it must be rebuilt after any change that moves
   * rows. With duplicate keys the last row wins.
   */
  HashMap hmKeys = new HashMap();

  // Rilegge tutte le righe per creare l'indice di hashing
  // Occorre la sincronizzazione
  public synchronized void rehash() {
    hmKeys = new HashMap();
    for (int i=0; i < numRows(); i++) {
      String s = getS(i, 0);
      hmKeys.put(s, i);
    }
  }

  // Ritorna l'indice dela stringa passata
  public int getRowFromKey(String aKey) {
    if (hmKeys.containsKey(aKey)) {
      return ((Integer) hmKeys.get(aKey)).intValue();
    } else {
      // An unknown key maps to numRows(), one past the last row, so reads fail in LTable.
      return numRows();
    }
  }

  // Ritorna il valore di una colonna per una tabella
  public String getS(String aNomeRiga, int aIndiceColonna) {
    return super.getS(getRowFromKey(aNomeRiga), aIndiceColonna);
  }

  // Ritorna il valore di una colonna per una tabella
  public int getI(String aNomeRiga, int aIndiceColonna) {
    return super.getI(getRowFromKey(aNomeRiga), aIndiceColonna);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  public void putS(String aNomeRiga, int aIndiceColonna, String aValore) {
    int r = getRowFromKey(aNomeRiga);
    if (aIndiceColonna == 0)
      reKey(r, aValore); // Riaggancia
    else
      checkKey(aNomeRiga, r);
    super.putS(r, aIndiceColonna, aValore);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  @Override
  public void putS(int aNRiga, int aIndiceColonna, String aValore) {
    if (aIndiceColonna == 0)
      reKey(aNRiga, aValore); // Riaggancia
    super.putS(aNRiga, aIndiceColonna, aValore);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  public void putI(String aNomeRiga, int aIndiceColonna, int aValore) {
    int r = getRowFromKey(aNomeRiga);
    if (aIndiceColonna == 0)
      reKey(r, "" + aValore); // Riaggancia
    super.putI(r, aIndiceColonna, aValore);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  @Override
  public void putI(int aNRiga, int aIndiceColonna, int aValore) {
    if (aIndiceColonna == 0)
      reKey(aNRiga, "" + aValore); // Riaggancia
    super.putI(aNRiga, aIndiceColonna, aValore);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  public void putIS(String aNomeRiga, int aIndiceColonna, String aValore) {
    int r = getRowFromKey(aNomeRiga);
    if (aIndiceColonna == 0)
      reKey(r, aValore); // Riaggancia
    super.putIS(r, aIndiceColonna, aValore);
  }

  // Setta il valore di una colonna per una tabella. Se e' 0 la riaggancia
  @Override
  public void putIS(int aNRiga, int aIndiceColonna, String aValore) {
    if (aIndiceColonna == 0)
      reKey(aNRiga, aValore); // Riaggancia
    super.putIS(aNRiga, aIndiceColonna, aValore);
  }

  // Riaggancia perche' ha cambiato nome
  private void reKey(int aNRiga, String aCurrStrKey) {
    String s = getS(aNRiga, 0);
    hmKeys.remove(s);
    hmKeys.put(aCurrStrKey, aNRiga);
  }

  private void checkKey(String aNomeRiga, int aNRiga) {
    String stCurrKeyColLoad0 = getS(aNRiga, 0);
    if (!stCurrKeyColLoad0.equals(aNomeRiga)) {
      // La chiave della riga non corrisponde: riaggancia
      hmKeys.remove(stCurrKeyColLoad0);
      hmKeys.put(aNomeRiga, aNRiga);
      super.putS(aNRiga, 0, aNomeRiga);
    }
  }

  /**
   * Sort and rehash the table.
   */
  @Override
  public void sort(int aColonna, boolean aModeAsc) {
    super.sort(aColonna, aModeAsc);
    // Sorting moves rows, so every stored index is out of date until the rehash.
    rehash();
  }

  /**
   * Delete row and rehash the table.
   */
  @Override
  public void deleteRow(int aRiga) {
    super.deleteRow(aRiga);
    rehash();
  }

  /**
   * Concatenate a table to this one and rehash.
   */
  @Override
  public void concat(LTable t) {
    super.concat(t);
    rehash();
  }

  /**
   * Append a row to this table and rehash.
   */
  @Override
  public void addLtRow(LTable t, int aRiga) {
    super.addLtRow(t, aRiga);
    rehash();
  }
}
