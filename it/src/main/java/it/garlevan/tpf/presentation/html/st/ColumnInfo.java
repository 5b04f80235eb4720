package it.garlevan.tpf.presentation.html.st;

/**
 * Information about a column in a table
 * 
 * Includes some overrides to format the column and its contents
 * 
 */
public class ColumnInfo {
	/**
	 * Zero-based or one-based indexing follows whatever LTable expects; this index is passed to it
	 * unchanged.
	 */
	public int columnNumber = 0;
	public String titleId = "";
	public String title = "";
	public String tooltip = "";
	
	public String width = "";
	public String sortBy = "";

	public static ColumnInfo build(int colNum, String id, String title) {
		ColumnInfo ci = new ColumnInfo();
		ci.columnNumber = colNum;
		ci.titleId = id;
		ci.title = title;
		
		return ci;
	}
	
	/**
	 * Return true if this column can automatically sort the table.
	 * 
	 * @return true if the column can always sort automatically
	 */
	public boolean isSortable() {
		if (sortBy.equalsIgnoreCase("")) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String toString() {
		return "ColumnInfo{" +
				"columnNumber=" + columnNumber +
				", titleId='" + titleId + '\'' +
				", title='" + title + '\'' +
				", tooltip='" + tooltip + '\'' +
				", width='" + width + '\'' +
				", sortBy='" + sortBy + '\'' +
				'}';
	}
}
