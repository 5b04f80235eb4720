package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * Implement this for a summing / average column in a table (bottommost row)
 */
public interface RecapProcessor {
	void init(LDecoder oDec);
	
	/**
	 * Produces the single bottom cell for a column from the whole table.
	 */
	Cell decorate(LTable table, ColumnInfo field) throws TechException;
}
