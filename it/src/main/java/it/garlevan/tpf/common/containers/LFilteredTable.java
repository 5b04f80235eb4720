package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.presentation.html.st.ColumnInfo;
import it.garlevan.tpf.presentation.html.st.STableSortRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LFilteredTable is a real-time pseudo-filtering layer over an LTable.
 * It "detaches" rows from an underlying LTable without copying the whole underlying table in order to show
 * (for example) only some rows.
 *
 * <p>A filtered table provides the same interface of a standard LTable but it adds the possibility to
 * hide some rows, also in real time.</p>
 *
 * <p>Moreover the filtering is 'chained' so that an LFilteredTable can be filtered/sorted/other many times in a row.</p>
 *
 * <p>The class is serializable.</p>
 *
 */
public class LFilteredTable implements Serializable {

  /** The underlying pristine table. */
  LTable lt = null;

  /** The list of "visible rows" in this filtered table. */
  List<Integer> lRows = Collections.emptyList();

  /**
   * Rows left after filtering and before paging; passed to toLTable as the query total, so the
   * pager can count pages.
   */
  int nRigheTotali = 0;

  /** Filtered rows per page? */
  int nRighePerPagina = 0;

  /** Current page in rows-per-page? */
  int nPagina = 0;

  /**
   * Build a standard filtered table (identity-mapped).
   *
   * @param t the table to be filtered (a 'shallow reference' to it will be kept in-memory and
   * returned by methods that need to return table content).
   *
   * @return the filtered table.
   */
  public static LFilteredTable build(LTable t) {
    // The identity mapping: visible row i is real row i of the shared LTable.
    List<Integer> lRows = new ArrayList<>(t.numRows());
    for (int i = 0; i < t.numRows(); i++) {
      lRows.add(i);
    }
    LFilteredTable ft = new LFilteredTable();
    ft.lt = t;
    ft.lRows = lRows;
    ft.nRigheTotali = t.numRows();
    return ft;
  }

  /**
   * Get a string from the filtered table for the row and column, 0-based.
   *
   * @param row the filtered row.
   * @param column the filtered colum.
   * @return the string.
   */
  public String getS(int row, int column) {
    return lt.getS(getRealRow(row), column);
  }

  /**
   * Get an integer from the filtered table for the row and column, 0-based.
   *
   * @param row the filtered row.
   * @param column the filtered colum.
   * @return the number.
   */
  public int getI(int row, int column) {
    return lt.getI(getRealRow(row), column);
  }

  /**
   * Get the number of rows after filtering etc.
   *
   * @return the current number of rows.
   */
  public int numRows() {
    return lRows.size();
  }

  /**
   * Sort the table on a column as a densely packed array of strings.
   *
   * @param colonna the column to be sorted (0-based).
   * @param ascending <i>true</i> if sorting ascending.
   *
   * @return this
   */
  public LFilteredTable sortS(int colonna, boolean ascending) {
    STableSortRule r = new STableSortRule.OnStringValue();
    ColumnInfo ci = new ColumnInfo();
    ci.columnNumber = colonna;
    r.ci = ci;
    r.ascending = ascending;
    return sortInPlace(r);
  }

  /**
   * Sort the table on a column as a densely packed array of integers.
   *
   * @param colonna the column to be sorted (0-based).
   * @param ascending <i>true</i> if sorting ascending.
   *
   * @return this
   */
  public LFilteredTable sortI(int colonna, boolean ascending) {
    STableSortRule r = new STableSortRule.OnIntValue();
    ColumnInfo ci = new ColumnInfo();
    ci.columnNumber = colonna;
    r.ci = ci;
    r.ascending = ascending;
    return sortInPlace(r);
  }

  /**
   * Sort the table in place according to a sort rule.
   *
   * @param r the rule.
   *
   * @return this
   */
  public LFilteredTable sortInPlace(STableSortRule r) {
    r.dataTable = lt;
    r.rows = lRows;
    // Only the local rule is given the result; lRows is not replaced here, so this relies on the
    // rule sorting the list it was given in place.
    List<Integer> newR = r.sortInPlace();
    r.rows = newR;
    return this;
  }

  /**
   * Filter the table by leaving only those rows in which <strong>any</strong> of their cells contains
   * the specified <code>substring</code>.
   *
   * @param substring the text to look for (ignoring case).
   * @return this
   */
  public LFilteredTable filterBySubstring(String substring) {
    // A null or empty substring keeps every row.
    if ( Str.s(substring).isEmpty() ) {
      return this;
    } else {
      int nCols = lt.nCols();
      List<Integer> rr = new ArrayList<>();
      Row_Iter:
      for (int rowNumber : lRows) {
        for (int k = 0; k < nCols; k++) {
          if ( Str.containsIgnoreCase(lt.getS(rowNumber, k), substring) ) {
            rr.add(rowNumber);
            // One matching cell is enough; go on to the next row so it is not added twice.
            continue Row_Iter;
          }
        }
      }
      lRows = rr;
      nRigheTotali = rr.size();
    }
    return this;
  }

  /**
   * Paginate the table. Only the specified rows-per-page will remain.
   *
   * @param aPage the page to show.
   * @param maxRowsPerPage the max rows per page (if passed less than 1 the table is not paginated).
   * @return this
   */
  public LFilteredTable page(int aPage, int maxRowsPerPage) {
    if ( maxRowsPerPage < 1 ) {
      return this; // No paging!
    }
    // Pages are 0-based. E.g. page 2 with 10 rows per page keeps positions 20 to 29, clamped to
    // the list size, so a page past the end is empty.
    int firstNRow = aPage * maxRowsPerPage;
    int lastNRow  = firstNRow + maxRowsPerPage;

    if (firstNRow > lRows.size()) {
      firstNRow = lRows.size();
    }
    if (lastNRow > lRows.size()) {
      lastNRow = lRows.size();
    }

    // Creo un nuovo vettore con N righe
    List<Integer> pageRows = new ArrayList<>(maxRowsPerPage);
    for (int r = firstNRow; r < lastNRow; r++) {
      Integer currRow = lRows.get(r);
      pageRows.add(currRow);
    }
    // Paging replaces the visible rows but keeps nRigheTotali, so the full count still reaches
    // toLTable.
    lRows = pageRows;
    this.nPagina = aPage;
    this.nRighePerPagina = maxRowsPerPage;
    return this;
  }

  /**
   * Convert the filtered table to normal LTable.
   *
   * @return a new LTable.
   */
  public LTable toLTable() {
    // dup is expected to keep the table layout; the row arrays from fetchRow are then put into it
    // as they are.
    LTable nt = lt.dup();
    List<Object> ll = new ArrayList<>(lRows.size());
    for (int rowNumber : lRows) {
      ll.add(lt.fetchRow(rowNumber));
    }
    nt.setList(ll, lt.nCols());
    nt.setNRighePerPagina(nRighePerPagina);
    nt.setNRigheTotaliQuery(nRigheTotali);
    nt.setPaginaCorrente(nPagina);
    return nt;
  }

  /* Returns the "real" NRow corresponding to the visible row aVisibleRow *
   * If aVisibleRow was out of bounds it returns the value Integer.MAX_VALUE... *
   * Calling TableList with that N.Row surely results in ArrayOutOfBounds Exception *
   * Cheap trick but useful! */
  public int getRealRow(int aVisibleRow) {
    // Negative indexes are not checked and throw from lRows.get.
    if (aVisibleRow >= lRows.size()) {
      return Integer.MAX_VALUE;
    } else {
      return lRows.get(aVisibleRow);
    }
  }

  /**
   * Get a shallow duplicate of this FilteredTable.
   * @return the dup.
   */
  public LFilteredTable dup() {
    LFilteredTable t = new LFilteredTable();
    t.lt = lt;
    t.lRows     = new ArrayList<>(lRows); // Duplicate also the array!
    t.nRigheTotali = nRigheTotali;
    t.nRighePerPagina = nRighePerPagina;
    t.nPagina = nPagina;
    return t;
  }

  // SORT sulle righe
  public class StringSorter implements Comparator, java.io.Serializable {
    final int colonna;
    final boolean modeAsc;

    public StringSorter(int aColonna, boolean aModeAsc) {
      colonna = aColonna;
      modeAsc = aModeAsc;
    }

    @Override
    public int compare(Object a, Object b) {
      int r1 = (Integer) a;
      int r2 = (Integer) b;
      String v1 = lt.getS(r1, colonna);
      String v2 = lt.getS(r2, colonna);

      if (modeAsc) {
        return v1.compareTo(v2);
      } else {
        return v2.compareTo(v1);
      }
    }
  }

  // SORT sulle righe
  public class IntSorter implements Comparator, java.io.Serializable {
    final int colonna;
    final boolean modeAsc;

    public IntSorter(int aColonna, boolean aModeAsc) {
      colonna = aColonna;
      modeAsc = aModeAsc;
    }

    @Override
    public int compare(Object a, Object b) {
      int r1 = (Integer) a;
      int r2 = (Integer) b;
      int v1 = lt.getI(r1, colonna);
      int v2 = lt.getI(r2, colonna);

      if (modeAsc) {
        // Subtraction can overflow with values far apart, e.g. Integer.MIN_VALUE and 1, and give
        // the wrong sign.
        return v1 - v2;
      } else {
        return v2 - v1;
      }
    }
  }
}
