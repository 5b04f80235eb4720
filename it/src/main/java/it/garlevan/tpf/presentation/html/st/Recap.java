/*
 * Computes a single bottom-line cell for a column in one of three modes set by the factory
 * methods; a Recap created with new defaults to SUM.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * A column total / bottom line
 * 
 */
public class Recap implements RecapProcessor {
	
	Mode mode = Mode.SUM;
	
	@Override
	public void init(LDecoder oDec) { }

	@Override
	public Cell decorate(LTable table, ColumnInfo field) throws TechException {
		if (mode == Mode.SUM) {
			int i = 0;
			for (int r : table.range()) {
				i = i + table.getI(r, field.columnNumber);
			}
			return Cell.asIntValue(i);
		} else if (mode == Mode.AVG) {
			int i = 0;
			if (table.isNotEmpty()) {
				for (int r : table.range()) {
					i = i + table.getI(r, field.columnNumber);
				}
				// Integer division truncates: 1, 2 and 2 sum to 5, and 5 / 3 gives 1. The
				// isNotEmpty guard keeps an empty table at 0 instead of dividing by zero.
				i = i / table.numRows();
			}
			return Cell.asIntValue(i);
		} else if (mode == Mode.NONE) {
			return Cell.empty();
		} else {
			throw new IllegalArgumentException("Mode not implemented: "+mode);
		}
	}

	enum Mode { NONE, SUM, AVG };
	
	public static Recap sum() {
		Recap r = new Recap();
		r.mode = Mode.SUM;
		return r;
	}

	public static Recap none() {
		Recap r = new Recap();
		r.mode = Mode.NONE;
		return r;
	}

	public static Recap avg() {
		Recap r = new Recap();
		r.mode = Mode.AVG;
		return r;
	}
	
}
