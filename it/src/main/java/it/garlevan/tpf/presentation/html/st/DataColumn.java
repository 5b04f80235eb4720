/*
 * Column processor that copies a table value into a Cell unchanged and tags it with a Contents
 * kind and fixed formatting, which are used later to localize and style it. Instances are built
 * with as(), which presets right alignment for numeric, date and duration kinds, and are then
 * tuned with the chained setters. decorate applies the same settings to every row, and sortAs
 * derives the sort code from the contents kind.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/**
 * A column contains DATA (not something you need to process). Just reads a cell contents with no
 * manipulation whatsoever
 */
public class DataColumn implements ColumnProcessor {
	LDecoder oDec = null;

	@Override
	public void init(LDecoder oDec) {
		this.oDec = oDec;
	}

	@Override
	public LDecoder getLDecoder() {
		return oDec;
	}

	@Override
	public String sortAs() {
		// Numeric, percentage, date and duration kinds share one code and TEXT has another; FLOAT,
		// DAY_OF_WEEK and MONTH_IN_YEAR fall to the default and report no automatic sorting.
		switch (contents) {
			case NUMBER:
			case PERCENTAGE:
			case DATE_COMPLETE:
			case DATE_NORMAL:
			case DATE_SHORT:
			case DATE_TIME:
			case DATE_TIME_SHORT:
			case HMS_DURATION:
				return "!i";
			case TEXT: return "!si";
			case LOCALIZED_TEXT:	// Cannot be reordered by a value that is localized later
			case HTML_TD: return "T";
			default: return "";
		}
	}
	
	public static DataColumn as(Cell.Contents contents) {
		DataColumn dc = new DataColumn();
		dc.contents(contents);
		switch (contents) {
			case NUMBER:
			case PERCENTAGE:
			case DATE_COMPLETE:
			case DATE_NORMAL:
			case DATE_SHORT:
			case DATE_TIME:
			case DATE_TIME_SHORT:
			case HMS_DURATION:
			case FLOAT:
				dc.align(Cell.Alignment.RIGHT);
				break;
		}

		return dc;
	}

	Cell.Contents contents = Cell.Contents.TEXT;
	Cell.Alignment alignment = Cell.Alignment.LEFT;
	Cell.Typography typography = Cell.Typography.NORMAL;
	Cell.Alarm alarm = Cell.Alarm.NONE;
	

	public DataColumn contents(Cell.Contents contents) {
		this.contents = contents;
		return this;
	}

	public DataColumn align(Cell.Alignment a) {
		this.alignment = a;
		return this;
	}

	public DataColumn typography(Cell.Typography tv) {
		this.typography = tv;
		return this;
	}

	public DataColumn alarm(Cell.Alarm al) {
		this.alarm = al;
		return this;
	}

	@Override
	public Cell decorate(LTable table, int row, ColumnInfo info) throws TechException {
		// The raw string is kept as it is; conversion to display form happens only when
		// Contents.localize runs at render time.
		String value = table.getS(row, info.columnNumber);
		return new Cell(value, contents, alignment, typography, alarm, info.width);
	}
}
