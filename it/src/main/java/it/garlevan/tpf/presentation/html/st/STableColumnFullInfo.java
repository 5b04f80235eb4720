/*
 * Groups a column's metadata, its per-row processor and its optional recap into one immutable
 * object, which can only be created through build.
 */
package it.garlevan.tpf.presentation.html.st;

/**
 * data, processing and recap for a column
 */
public class STableColumnFullInfo {
	public final ColumnInfo info;
	public final ColumnProcessor proc;
	public final RecapProcessor recap;
	
	private STableColumnFullInfo(ColumnInfo info, ColumnProcessor proc, RecapProcessor recap) {
		this.info = info;
		this.proc = proc;
		this.recap = recap;
	}
	
	/**
	 * info and proc are required; recap may be null, meaning the column has no bottom line.
	 */
	public static STableColumnFullInfo build(ColumnInfo ci, ColumnProcessor cp, RecapProcessor rp) {
		if (ci == null) throw new IllegalArgumentException("Cannot build ColumnFullInfo if ColumnInfo is null");
		if (cp == null) throw new IllegalArgumentException("Cannot build ColumnFullInfo if ColumnProcessor is null");
		
		return new STableColumnFullInfo(ci, cp, rp);
	}
	
}
