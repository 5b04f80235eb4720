package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * Implement this for (decorators) processors of simple columns that go into STable
 */
public interface ColumnProcessor {
	/**
	 * Called before decorate so the processor has the decoder it needs for localization.
	 */
	void init(LDecoder oDec);
	LDecoder getLDecoder();
	
	Cell decorate(LTable table, int row, ColumnInfo field) throws TechException;
	
	/**
	 * A string describing how to sort a table column
	 *    - "" if the column cannot support sorting by itself
	 * 
	 * @return a string or empty string if no automatic sorting can be provided
	 */
	String sortAs();
}
