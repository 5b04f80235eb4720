/*
 * Describes which columns to show and how to filter, sort and page a table, and applies that to a
 * list of STableColumnFullInfo. Columns and the sort column are matched on ColumnInfo.titleId.
 * toPagingFilterInfo copies the filter and sort settings, plus the ids and titles of the included
 * columns, into a JsTable.PagingFilterInfo.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.presentation.html.JsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class STableFilteringRecipe {
	public List<String> columnIds = Collections.emptyList();
	public String filterBy = "";
	public String sortBy = "";
	public boolean sortAsc = true;
	public int pageSelected = 0;
	public int pageSize = 0;
	
	/**
	 * sortAsc and pageSelected are not checked, so a recipe that changes only those still counts
	 * as empty.
	 */
	public boolean isEmpty() {
		return (columnIds.isEmpty()) &&
			filterBy.isEmpty() &&
			sortBy.isEmpty() &&
			pageSize == 0;
	}

	public List<STableColumnFullInfo> toIncludedColumns(List<STableColumnFullInfo> allCols) {
		return toColumns(allCols, true);
	}
	
	public List<STableColumnFullInfo> toExcludedColumns(List<STableColumnFullInfo> allCols) {
		return toColumns(allCols, false);
	}
	
	private List<STableColumnFullInfo> toColumns(List<STableColumnFullInfo> allCols, boolean includedColumnsOnly) {
		// No ids means every column is included and none is excluded; the caller's own list is
		// returned, not a copy.
		if (this.columnIds.isEmpty()) {
			if (includedColumnsOnly) {
				return allCols;
			} else {
				return Collections.emptyList();
			}
		} else {
			List<STableColumnFullInfo> retVal = new ArrayList<>();
			if (includedColumnsOnly) {
				// Add only the given columns
				for (String id : this.columnIds) {
					for (STableColumnFullInfo stcFinfo : allCols) {
						if (stcFinfo.info.titleId.equals(id)) {
							retVal.add(stcFinfo);
							break;
						}
					}
				}
			} else {
				// Add all columns NOT enlisted
				for (STableColumnFullInfo stcFinfo : allCols) {
					if (!this.columnIds.contains(stcFinfo.info.titleId)) {
						retVal.add(stcFinfo);
					}
				}
			}
			return retVal;
		}
	}
	
	/**
	 * Returns null when sortBy is empty or names no column in cols.
	 */
	public STableColumnFullInfo columnToSortBy(List<STableColumnFullInfo> cols) {
		if (this.sortBy.isEmpty()) {
			return null;
		} else {
			for (STableColumnFullInfo scfi : cols) {
				if (scfi.info.titleId.equals(this.sortBy)) {
					return scfi;
				}
			}
			return null;
		}
	}

	public JsTable.PagingFilterInfo toPagingFilterInfo(List<STableColumnFullInfo> includedCols) {
		JsTable.PagingFilterInfo pfi = new JsTable.PagingFilterInfo();
		
		pfi.flt = this.filterBy;
		pfi.srt = this.sortBy;
		pfi.srtA = this.sortAsc;
		
		for (STableColumnFullInfo info : includedCols) {
			pfi.hdnCls.put(info.info.titleId, info.info.title);
		}
		
		return pfi;
	}

}
