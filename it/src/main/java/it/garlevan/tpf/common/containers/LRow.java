/*
 * Gives access to one row of a table, fixed at construction by the table and a row index, and
 * passes each typed getter on to the table together with that index. In the base class every
 * getter by column name throws; the nested ForLTT subclass overrides those getters for titled
 * tables. A negative index marks an invalid row, as invalidRow builds. The two nested list classes
 * show a table's rows as a List by calling the table's row method for each index and its numRows
 * for the size. LRowFilter lets callers test rows with a predicate.
 */
package it.garlevan.tpf.common.containers;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * LRow constitutes a resource to access a table, row by row, on values, by column name.
 * <br/>
 * Currently, only LTT table-types support column names. (see getters for more)
 * <br/>&nbsp;
 */
public class LRow<T extends LTable> implements Serializable {

    static final String ERROR = "Column names are not supported in an LTable - when accessing column: ";



    /* ********************************************************************************************************************
     *
     *          FIELDS AND CONSTRUCTION
     *
     * ******************************************************************************************************************** */


    final T lt;
    /**
     * Row index into lt. It is final, so moving to another row goes through getNextRow or
     * gePreviousRow, which return other row objects and leave this one unchanged.
     */
    final int nRow;

    public LRow( T lt, int n ) {
        this.lt = lt;
        this.nRow = n;
    }



    /**
     * Builds a row-object which reports always isValid as false. Use with care!
     * @return a new row with index -1 on an empty table
     */
    public static LRow invalidRow() {
        // Pairs a new table with index -1, so isValid gives false and isInvalid gives true.
        return new LRow<LTable>( new LTable(), -1 );
    }


    /* ********************************************************************************************************************
     *
     *          METHODS
     *
     * ******************************************************************************************************************** */



    public boolean isValid() {
        return nRow >= 0;
    }



    public boolean isInvalid() {
        return nRow < 0;
    }

    public boolean hasNext() {
        // True only when a row follows this one: with 3 rows the last index is 2, so row 1 gives
        // true and row 2 gives false.
        return nRow < lt.numRows() - 1;
    }

    public boolean hasPrevious() {
        return nRow > 0;
    }

    public T getLTable() {
        return lt;
    }


    public int getRowNumber() {
        return nRow;
    }


    public LRow getNextRow() {
        // hasNext is not checked here; nRow+1 goes straight to the table's row method.
        return lt.row(nRow+1);
    }

    public LRow gePreviousRow() {
        return lt.row(nRow-1);
    }



    /* ********************************************************************************************************************
     *
     *          DATA ACCESS METHODS
     *
     * ******************************************************************************************************************** */



    public String getS( int column ) {
        // Every getter by column number reads at this object's fixed index, so the same LRow
        // always reads the same row of lt.
        return lt.getS(nRow,column);
    }

    public int getI( int column ) {
        return lt.getI(nRow,column);
    }

    public double getD( int column ) {
        return lt.getD(nRow,column);
    }

    public Object getObject( int column ) {
        return lt.getObject(nRow,column);
    }



    /* ********************************************************************************************************************
     *
     *          DATA ACCESS BY COLUMN NAME - only supported by ForLTT, e.g. row.getS("name")
     *
     * ******************************************************************************************************************** */



    public String getS( String columnName ) {
        // The base class has no column names, so every getter by name throws; only ForLTT
        // overrides them.
        throw new UnsupportedOperationException( ERROR + columnName );
    }

    public int getI( String columnName ) {
        throw new UnsupportedOperationException( ERROR + columnName );
    }

    public double getD( String columnName ) {
        throw new UnsupportedOperationException( ERROR + columnName );
    }

    public Object getObject( String columnName ) {
        throw new UnsupportedOperationException( ERROR + columnName );
    }




    /* ********************************************************************************************************************
     *
     *          INTERFACES
     *
     * ******************************************************************************************************************** */


    public interface LRowFilter {

        boolean isGood( LRow row );

    }

    /**
     * Builds each element on demand through ltX.row and stores no rows itself; size reads numRows
     * again on every call.
     */
    public static class LT_RowList extends AbstractList<LRow> {

        final LTable ltX;

        LT_RowList( LTable ltX ) {
            this.ltX = ltX;
        }

        @Override
        public LRow get( int index ) {
            return ltX.row(index);
        }

        @Override
        public int size() {
            return ltX.numRows();
        }

    }

    public static class LTT_rowList extends AbstractList<LRow> {

        final LTitledTable ltX;

        LTT_rowList(LTitledTable ltX) {
            this.ltX = ltX;
        }

        @Override
        public LRow get( int index ) {
            return ltX.row(index);
        }

        @Override
        public int size() {
            return ltX.numRows();
        }

    }

    /**
     * Row over an LTitledTable; its getters by column name pass nRow and the name to the table.
     */
    public static class ForLTT extends LRow<LTitledTable> {

        public ForLTT( LTitledTable lt, int n ) {
            super(lt, n);
        }

        @Override
        public String getS(String columnName)     {
            return lt.getS(nRow,columnName);
        }

        @Override
        public int getI(String columnName)        {
            return lt.getI(nRow,columnName);
        }

        @Override
        public double getD(String columnName)     {
            return lt.getD(nRow,columnName);
        }

        @Override
        public Object getObject(String columnName)     {
            return lt.getObject(nRow,columnName);
        }

    }


}
