package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.TimeFormat;
import it.garlevan.tpf.U;
import it.garlevan.tpf.presentation.html.st.Cell;
import it.garlevan.tpf.presentation.html.st.Cell.Alarm;
import it.garlevan.tpf.presentation.html.st.Cell.Alignment;
import it.garlevan.tpf.presentation.html.st.Cell.CellTextFormatting;
import it.garlevan.tpf.presentation.html.st.Cell.Typography;
import it.garlevan.tpf.presentation.html.st.ColumnInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A table serialized for the JS side.
 * The attribute "data" is a map. The keys are the column ids, and the values are the list of cell contents
 * for a given column.
 */
public class JsTable implements Serializable {
    /**
     * Main table map, containing all values
     */
    public Map<String, List<String>> data=new HashMap<String, List<String>>();

    /**
     * Containing column data
     */
    public Map<String, JsTableColumnInfo> cols=new HashMap<String, JsTableColumnInfo>();

    /**
     * Every item represents a d(row,col) cell having a different format
     */
    public Map<String, Map<Integer, List<CellTextFormatting>>> fexc=new HashMap<String, Map<Integer, List<CellTextFormatting>>>();

    /**
     * Recap row for a column. Saved by column name
     */
    public Map<String, String> recap=new HashMap<String, String>();

    /**
     * Info about filtering and sorting for a given table. May be NULL
     */
    public PagingFilterInfo finf=null;

    /**
     * Adds a column to the display-table. If the column is already existing, the method DOES nothing.
     * @param colInfo Column info meta-info.
     * @param recapColSpan Stored as the ordinal position of the column
     */
    public void assertColumn(ColumnInfo colInfo, int recapColSpan) {
        // The id depends on the subclass: the title here, the title id in JsTableWIndex, so two
        // columns with equal titles share one list in this class.
        String cid=getColumnId(colInfo);
        // Only the first call for a column builds its info; a later recapColSpan or tooltip for
        // the same id is ignored.
        if (!data.containsKey(cid)) {
            data.put(cid, new ArrayList<String>());
            cols.put(cid, JsTableColumnInfo.build(colInfo, recapColSpan));
        }
    }

    public void assertColumn(String columnName) {
        ColumnInfo nci=new ColumnInfo();
        nci.title=columnName;
        assertColumn(nci, -1);
    }

    /**
     * Puts a pure text/plain value in a cell.
     */
    public void putS(int row, String colName, String value) {
        ColumnInfo ci=new ColumnInfo();
        ci.titleId=colName;
        ci.title=colName;
        putS(row, ci, Cell.asPlainTextValue(value));
    }

    /**
     * Saves cell into the data-map. If not existing, the column header is initialized with the default (correct)
     * values taken from the first cell of the column. That's why the FIRST cell should be a never-null.
     */
    public void putS(int row, ColumnInfo colInfo, Cell cell) {
        // Creating the column here passes -1 as position, so columns first seen through putS or
        // putRecap have pos -1.
        assertColumn(colInfo, -1); // Auto assume column exists

        String cid=getColumnId(colInfo);
        List<String> l=data.get(cid);
        JsTableColumnInfo jci=cols.get(cid);

        // First cell sets the column defaults
        if (l.isEmpty())
            jci.setDefaultsFromFirstCell(cell);

        // Pads skipped rows with "" so the list index equals the row; writing row 3 into an empty
        // list gives "", "", "", value.
        while (l.size()<=row-1)
            l.add("");

        // Save value
        String val=getCellValue(cell);
        // Appends when the row is the next free index, otherwise overwrites; a negative row
        // reaches set and throws.
        if (l.size()<=row)
            l.add(val);
        else
            l.set(row, val);

        // Save mods
        saveTypographicDifferences(row, cid, jci, cell);
    }

    private String getCellValue(Cell cell) {
        String javaValue=cell.toRawValue();

        // Dumb timestamps -> formatted JS date
        if (cell.contents.containsTimestamp()) {
            // Timestamp cells hold Unix seconds as text; they are rewritten as a JS date string,
            // so the stored value is no longer the raw number.
            Date dt=U.fromUnixTimestamp(U.cint(javaValue));
            javaValue=U.gtData(TimeFormat.JS_DATE, dt);
        }

        return javaValue;
    }

    private void saveTypographicDifferences(int row, String cid, JsTableColumnInfo jci, Cell cell) {
        // Only alignment, typography and alarm that differ from the column defaults are stored,
        // keeping fexc sparse; content type is never compared.
        List<CellTextFormatting> diff=jci.differencesWithCell(cell);
        if (!diff.isEmpty()) {
            if (!fexc.containsKey(cid))
                fexc.put(cid, new HashMap<Integer, List<CellTextFormatting>>());
            // A later write to the same row replaces the earlier diff list, but a row whose new
            // cell matches the defaults keeps its old diffs.
            fexc.get(cid).put(row, diff);
        }
    }

    /**
     * Saves a total-recap field for a given column.
     */
    public void putRecap(ColumnInfo ci, Cell cC) {
        assertColumn(ci, -1); // Auto assume column exists

        String cid=getColumnId(ci);
        JsTableColumnInfo jci=cols.get(cid);

        // Save value as recap; row -2 marks the recap row
        recap.put(cid, cC.toRawValue());
        // Row -2 keys the recap's formatting in fexc, so getCellAt(-2, ...) can rebuild it; data
        // rows are never negative.
        saveTypographicDifferences(-2, cid, jci, cC);
    }

    @Override
    public String toString() {
        StringBuilder final_js=new StringBuilder();

        boolean isFirst=true;

        // For each column
        TreeSet<String> colNames=new TreeSet<String>(data.keySet());
        // Columns are emitted in id order, not insertion or pos order, e.g. "a:1,2|b:x,y". Values
        // are not escaped, so a "," or "|" inside a value breaks the split.
        for (String cid : colNames) {
            if (!isFirst) final_js.append("|");
            isFirst=false;

            final_js.append(cid).append(":");

            // For each value
            List<String> vals=data.get(cid);

            boolean isFirstVl=true;
            for (String value : vals) {
                if (!isFirstVl) final_js.append(",");
                isFirstVl=false;
                final_js.append(value);
            }
        }

        return  final_js.toString();
    }

    /**
     * Reads current filter info. DOES NOT return null, and returning an empty object is better.
     */
    public PagingFilterInfo readPagingInfo() {
        if (finf==null)
            return new PagingFilterInfo();
        return finf;
    }

    /**
     * Saves filter info. Does not save a useless empty object; in that case, the value
     * null is stored.
     */
    public void setPagingInfo(PagingFilterInfo fi) {
        // A null argument is stored as null too; readPagingInfo hides both cases behind a fresh
        // empty object.
        if ((fi!=null) && (fi.checkIfUseless()))
            fi=null;
        finf=fi;
    }

    /**
     * Extracts a single cell, fully formatted, from the JS grid. If the cell existing, but is EMPTY, it will return
     * an empty (but not null) value.
     * @param row Row number of the cell, ZERO-BASED. It can be set to -2 to read "totals" cell.
     */
    public Cell getCellAt(int row, String colName) {
        // Read column data
        JsTableColumnInfo info=cols.get(colName);
        if (info==null)
            throw new IllegalArgumentException("Column not found: '"+colName+"'");

        // Read values
        String value;
        // A missing recap gives null and the exception below; a row past the list end throws
        // IndexOutOfBoundsException instead.
        if (row==-2)
            value=recap.get(colName);
        else
            value=data.get(colName).get(row);
        if (value==null)
            throw new IllegalArgumentException("Value not found at ("+row+", '"+colName+"')");

        // Read diffs
        List<CellTextFormatting> diff= Collections.emptyList();
        // With no stored diffs the column defaults are used unchanged.
        if (fexc.containsKey(colName)) {
            Map<Integer, List<CellTextFormatting>> mmm=fexc.get(colName);
            if (mmm.containsKey(row))
                diff = mmm.get(row);
        }

        // Mix and find value
        return info.fromValueAndDifferences(value, diff);
    }

    public String getColumnId(ColumnInfo colInfo) {
        return colInfo.title;
    }

    /**
     * Represents a js table whose columns are identified by their title id
     */
    public static class JsTableWIndex extends JsTable {
        @Override
        public String getColumnId(ColumnInfo colInfo) {
            return colInfo.titleId;
        }
    }

    /**
     * Paging/sorting information for a displayed table.
     */
    public static class PagingFilterInfo implements Serializable {
        public String flt = "";
        /**
         * The name of the sort-by column, or "" if no sort is active
         */
        public String srt = "";

        /**
         * A flag telling if the sort is ASC (TRUE) or DESC (FALSE)
         */
        public boolean srtA = true;

        /**
         * Filtered/hidden columns.
         */
        public Map<String, String> hdnCls = new HashMap<String, String>();

        /**
         * The requested output page or the current output page.
         */
        public int curPg = 0;
        public int totPg = 0;
        public int totRs = 0;
        public int pagSz = 0;


        /**
         * Returns TRUE if the current "filter info" could be set to null.
         */
        public boolean checkIfUseless() {
            // Sort direction, current page, page size and total rows are ignored; a single-page
            // unsorted, unfiltered table counts as useless.
            return (
                    flt.isEmpty() &&
                            srt.isEmpty() &&
                            (totPg < 2) &&
                            hdnCls.isEmpty()
            );
        }

        @Override
        public String toString() {
            return "PagingFilterInfo{" +
                    "flt='" + flt + '\'' +
                    ", srt='" + srt + '\'' +
                    ", srtA=" + srtA +
                    ", hdnCls=" + hdnCls +
                    ", curPg=" + curPg +
                    ", totPg=" + totPg +
                    ", totRs=" + totRs +
                    ", pagSz=" + pagSz +
                    '}';
        }
    }

    public static class JsTableColumnInfo implements Serializable {
        /**
         * Ordinal position.
         */
        public int pos=0;

        public String id="";
        public String ttl="";
        public String ttip="";
        public String wid="";

        public boolean srt=false;

        // Defaults for the column. Defaults: td, left, norm, none
        public Cell.Contents cont=Cell.Contents.HTML_TD;
        public Alignment alig=Alignment.LEFT;
        public Typography typg=Typography.NORMAL;
        public Alarm alrm=Alarm.NONE;


        public static JsTableColumnInfo build(ColumnInfo colInfo, int pos) {
            JsTableColumnInfo jsc=new JsTableColumnInfo();
            jsc.pos=pos;

            jsc.id=colInfo.titleId;
            jsc.ttl=colInfo.title;
            jsc.ttip=colInfo.tooltip;
            jsc.wid=colInfo.width;
            jsc.srt=colInfo.isSortable();

            return jsc;
        }

        @Override
        public String toString() {
            return "JsTableColumnInfo{" +
                    "pos=" + pos +
                    ", id='" + id + '\'' +
                    ", ttl='" + ttl + '\'' +
                    ", ttip='" + ttip + '\'' +
                    ", wid='" + wid + '\'' +
                    ", srt=" + srt +
                    ", cont=" + cont +
                    ", alig=" + alig +
                    ", typg=" + typg +
                    ", alrm=" + alrm +
                    '}';
        }

        public void setDefaultsFromFirstCell(Cell cC) {
            // Called only for the first cell of a column; later cells are stored as differences
            // from these values.
            cont=cC.contents;
            alig=cC.alignment;
            typg=cC.typography;
            alrm=cC.alarm;
        }

        public List<CellTextFormatting> differencesWithCell(Cell cC) {
            List<CellTextFormatting> diffs=new ArrayList<CellTextFormatting>();

            if (alig != cC.alignment)
                diffs.add(cC.alignment);
            if (typg != cC.typography)
                diffs.add(cC.typography);
            if (alrm != cC.alarm)
                diffs.add(cC.alarm);

            return diffs;
        }

        /**
         * Creates a cell from the given parameters
         */
        public Cell fromValueAndDifferences(String value, List<CellTextFormatting> differences) {
            Alignment al=alig;
            Typography ty=typg;
            Alarm al2=alrm;

            for (CellTextFormatting ctf : differences) {
                // Each category is overridden at most once by meaning; if a list held two of one
                // kind, the last wins.
                if (ctf instanceof Alignment) al=(Alignment)ctf;
                else if (ctf instanceof Typography) ty=(Typography)ctf;
                else if (ctf instanceof Alarm) al2=(Alarm)ctf;
                else throw new IllegalArgumentException("Unknown diff value for: "+ctf);
            }

            return asColumnMember(value, this, al, ty, al2);
        }

        /**
         * Returns a cell containing information about the column.
         */
        public static Cell asColumnMember(String value, JsTableColumnInfo jsi, Alignment al, Typography ty, Alarm alrm) {
            // Width and content type always come from the column, never from the individual cell.
            return new Cell(value, jsi.cont, al, ty, alrm, jsi.wid);
        }
    }
}
