/*
 * Holds one counter value at a row label and a column label, and turns a list of such cells into a
 * numeric grid with totals. sum collects the distinct row and column labels and sorts each in
 * natural string order. It then maps each label to its index and fills a zero grid one row and one
 * column larger. Next it adds every cell's value into place, and finally writes row, column and
 * grand totals into the extra row and column. Cells that share a row and a column are added
 * together.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single counter cell, identified by row and column, used to build
 * a table of totals.
 */
public class CounterTableDTO implements DTO, IsSerializable {

    public String column = "";
    public String row = "";
    public Integer value = 0;

    public static CounterTableDTO build(String row, String column, int value) {
        CounterTableDTO ctd = new CounterTableDTO();
        ctd.column = column;
        ctd.row   = row;
        ctd.value = value;
        return ctd;
    }

    /**
     * The row label is camp alone, or camp, a space and list when list is non-empty; the column is
     * col padded by num3spazi so that numeric columns sort in order.
     */
    public static CounterTableDTO buildForRecalls(String camp, String list, int col, int val) {
        String r = camp;
        if (!list.isEmpty()) {
            r = camp + " " + list;
        }
        return build(r, num3spazi(col), val);
    }

    /**
     * Left-pads with spaces to width three so that sorted strings follow numeric order: 5 gives "
     * 5", 42 gives " 42" and 100 gives "100", and a space sorts before any digit.
     */
    protected static String num3spazi(int v) {
        String out;
        if (v >= 100) {
            out = Integer.toString(v);
        } else if (v >= 10) {
            out = " " + Integer.toString(v);
        } else {
            out = "  " + Integer.toString(v);
        }
        return out;
    }

    public static List<String> orderedColumns(List<CounterTableDTO> in) {
        Set<String> s = new HashSet<String>();
        for (CounterTableDTO d : in) {
            s.add(d.column);
        }
        return orderedList(s);
    }

    public static List<String> orderedRows(List<CounterTableDTO> in) {
        Set<String> s = new HashSet<String>();
        for (CounterTableDTO d : in) {
            s.add(d.row);
        }
        return orderedList(s);
    }

    private static List<String> orderedList(Set<String> in) {
        List<String> cc = new ArrayList<String>(in);
        Collections.sort(cc);
        return cc;
    }

    /**
     * Maps each label to its position in the sorted list, which is the grid index for that label.
     */
    private static Map<String, Integer> asReverseMap(List<String> in) {
        Map<String, Integer> r = new HashMap<String, Integer>();
        int c = 0;
        for (String s : in) {
            r.put(s, c);
            c ++;
        }
        return r;
    }

    /**
     * Sum all pieces into a grid with an extra totals row and column.
     */
    public static List<List<Integer>> sum(List<CounterTableDTO> in) {
        // all rows
        List<String> r = orderedRows(in);
        // all columns
        List<String> c = orderedColumns(in);

        // Reverse mapping
        Map<String, Integer> revCol = asReverseMap(c);
        Map<String, Integer> revRow = asReverseMap(r);

        // build the substructs
        List<List<Integer>> output = buildGrid(r.size(), c.size());

        // run the computation
        for (CounterTableDTO dto : in) {
            // compute and add
            addValue(output, dto, revCol, revRow);
        }
        // Totals are computed only after every cell is added, since they read the filled grid. For
        // cells (A,x,2), (A,y,3) and (B,x,5) the result is [[2,3,5],[5,0,5],[7,3,10]]; an empty
        // input yields [[0]].
        computeSums(output);

        return output;
    }

    /**
     * Returns n_rows+1 lists of n_cols+1 zeros; the last row and the last column hold the totals.
     */
    protected static List<List<Integer>> buildGrid(int n_rows, int n_cols) {
        // one extra row and column for the totals
        List<List<Integer>> res = new ArrayList<List<Integer>>();
        for (int row=0; row < n_rows + 1; row++) {
            List<Integer> cols = new ArrayList<Integer>();
            for (int col=0; col < n_cols + 1; col++) {
                cols.add(0);
            }
            res.add(cols);
        }
        return res;
    }

    protected static void addValue(List<List<Integer>> grid, CounterTableDTO dto,
                             Map<String, Integer> cols, Map<String, Integer> rows) {
        // Both lookups succeed within sum because the maps are built from the same input list.
        int col_index = cols.get(dto.column);
        int row_index = rows.get(dto.row);
        rawAdd(grid, row_index, col_index, dto.value);
    }

    /**
     * x is the row index and y the column index; v is added to the value already there rather than
     * replacing it.
     */
    protected static void rawAdd(List<List<Integer>> grid, int x, int y, int v) {
        List<Integer> ri = grid.get(x);
        ri.set(y, ri.get(y) + v);
    }

    /**
     * Compute the totals for both rows and columns
     * @param grid
     */
    protected static void computeSums(List<List<Integer>> grid) {

        // row totals
        for (int i=0; i < grid.size() - 1; i++) {
            //i is the row index
            int cumulative = 0;
            List<Integer> row = grid.get(i);
            for (Integer cur : row) {
                cumulative += cur;
            }
            // Each row sum includes the last column, which is still 0 at this point, so the total
            // covers just the data cells.
            rawAdd(grid, i, row.size() - 1, cumulative);
        }

        // col totals
        for (int i = 0; i < grid.get(0).size(); i++) {
            // i is the column index
            int cumulative = 0;
            // Runs over every row, the totals row included; that row is still 0 in column i when
            // summed, and in the last column the row totals add up to the grand total.
            for (List<Integer> inner : grid) {
                cumulative += inner.get(i);
            }
            rawAdd(grid, grid.size() - 1, i, cumulative);
        }
    }

    /**
     * Writes each value followed by a comma and ends each row with a bar, giving for example
     * 2,3,5,|5,0,5,|7,3,10,|.
     */
    protected static String dump(List<List<Integer>> in) {
        StringBuilder sb = new StringBuilder();
        for (List<Integer> inner : in) {
            for (Integer i : inner) {
                sb.append(i).append(",");
            }
            sb.append("|");
        }
        return sb.toString();
    }
}
