package it.garlevan.tpf.common.containers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Estende LTable dando la possibilità di identificare le colonne per nome.
 *
 * Normalmente la "dichiarazione" di una colonna è gestita da questo oggetto in maniera
 * automatica: un nome non ancora noto viene associato alla prima colonna libera.
 */

public class LTitledTable extends LTable implements Serializable {

  Map<String, Integer> hmColNames = new HashMap<String, Integer>();

  /**
   * Questo metodo restituisce il numero della colonna partendo dal nome della colonna.
   * Se la colonna non esiste, la aggiunge alla struttura interna.
   * 
   * @param colName
   * @return int column.
   */
  public int getColumnByName(final String colName) {
    if (hmColNames.containsKey(colName)) {
      return hmColNames.get(colName);
    } else {
      // A new name takes the next free index, past nCols() and past every index already named,
      // so two new names taken in a row without writing get distinct indices.
      int inol = super.nCols();
      for (final Integer v : hmColNames.values()) {
        if (v >= inol) {
          inol = v + 1;
        }
      }
      setColumnName(colName, inol);
      return inol;
    }
  }

  public void setColumnName(final String name, final int colNo) {
    hmColNames.put(name, colNo);
  }

  /**
   * Ritorna indietro il nome della colonna.
   * Nel caso di più nomi per la stessa colonna, ne viene ritornato uno solo.
   * @param idx
   * @return Nome della colonna, o "#UNDEF" se non definito.
   */
  @Override
  public String getColumnName(final int idx) {
    for (final String key : hmColNames.keySet()) {
      // This compares an Integer to an int by unboxing it. Iteration order of a HashMap is
      // unspecified, so with aliases the name returned may vary.
      if (hmColNames.get(key) == idx) {
        return key;
      }
    }
    return "#UNDEF";
  }

  // -------------------------------------------------------------------------
  public String getS(final int r, final String n) {
    // Reading by an unknown name registers that name as a column as a side effect.
    return getS(r, getColumnByName(n));
  }

  public int getI(final int r, final String n) {
    return getI(r, getColumnByName(n));
  }

  public double getD(final int r, final String n) {
    return getD(r, getColumnByName(n));
  }

  public Object getObject(final int r, final String n) {
    return getObject(r, getColumnByName(n));
  }

  @Deprecated
  public Object get(final int r, final String n) {
    return get(r, getColumnByName(n));
  }

  // -------------------------------------------------------------------------
  public void putS(final int r, final String n, final String st) {
    putS(r, getColumnByName(n), st);
  }

  public void putI(final int r, final String n, final int i) {
    putI(r, getColumnByName(n), i);
  }

  public void putIS(final int r, final String n, final String st) {
    putIS(r, getColumnByName(n), st);
  }

  public void putD(final int r, final String n, final double d) {
    putD(r, getColumnByName(n), d);
  }

  public void putObject(final int r, final String n, final Object o) {
    putObject(r, getColumnByName(n), o);
  }

  @Override
  public List<LRow> rows() {
    return new LRow.LTT_rowList(this);
  }

  // -------------------------------------------------------------------------
  /**
   * Restituisce la posizione della riga la cui colonna colSearch corrisponde al testo searchedString
   * (con confronto non case sensitive).
   * 
   * @param colSearch
   * @param searchedString
   * @return La riga della prima apparizione dello string cercato, se c'e` altrimenti -1.
   */
  public int find(final String colSearch, final String searchedString) {
    return find(getColumnByName(colSearch), searchedString);
  }

  /**
   * Ricerca in un LTable.
   * @param colSearch
   * @param searchedInt
   * @return Il numero di riga.
   */
  public int find(final String colSearch, final int searchedInt) {
    return find(getColumnByName(colSearch), searchedInt);
  }

  public List<String> getColumnS(final String colIdx) {
    return getColumnS(getColumnByName(colIdx));
  }

  public List<Integer> getColumnI(final String colIdx) {
    return getColumnI(getColumnByName(colIdx));
  }

  @Override
  public String dump(final String tabs) {
    int m = 0;
    // The extra 5 slots are never used; the loops only go up to nCols().
    final String[] arStrings = new String[this.nCols() + 5];
    for (int c = 0; c < this.nCols(); c++) {
      arStrings[c] = getColumnName(c);
      if (arStrings[c].length() > m) {
        m = arStrings[c].length();
      }
    }

    final StringBuilder sb = new StringBuilder();
    sb.append(tabs + "--- Inizio Dump LTitledTable: \n");
    for (int r = 0; r < numRows(); r++) {
      for (int c = 0; c < this.nCols(); c++) {
        sb.append(tabs).append("(").append(r).append(",").append(arStrings[c]);
        // Pads every column name to the longest one, so the values line up.
        for (int pl = 0; pl < m - arStrings[c].length(); pl++) {
          sb.append(" ");
        }
        sb.append("): ");
        final Object o = this.getObject(r, c);
        if (o == null) {
          sb.append("--undef--\n");
        } else if (o instanceof Integer) {
          sb.append(o.toString()).append(" i\n");
        } else if (o instanceof Double) {
          sb.append(o.toString()).append("d\n");
        } else if (o instanceof String) {
          sb.append("'").append(o.toString()).append("'\n");
        } else {
          sb.append(o.toString()).append("\n");
        }
      }
    }
    sb.append(tabs + "--- Fine Dump LTitledTable: \n");
    return sb.toString();
  }

  @Override
  public LTitledTable dup() {
    final LTitledTable nuova = new LTitledTable();
    nuova.copyFom(this, false);
    return nuova;
  }

  protected void copyFom(final LTitledTable dad, final boolean full_copy) {
    super.copyFrom(dad, full_copy);
    // The name map is copied: a name added to either table appears only in that table.
    this.hmColNames = new HashMap<String, Integer>(dad.hmColNames);
  }

  @Override
  public LRow row(final int rr) {
    return new LRow.ForLTT(this, rr);
  }
}
