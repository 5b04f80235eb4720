/*
 * Column processor that ignores the table and returns the same plain-text label cell for every
 * row, with no decoder and no sort code.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

/** A column with a static label */
public class LabelProcessor implements ColumnProcessor {

	private final String label;
	
	/**
	 * Package-private; DecoratorAdapter.wrap uses it as its error fallback.
	 */
	LabelProcessor(String label) {
		this.label = label;
	}
	
	@Override
	public void init(LDecoder oDec) { }

	@Override
	public LDecoder getLDecoder() {
		return null;
	}

	@Override
	public Cell decorate(LTable table, int row, ColumnInfo field) throws TechException {
		return Cell.asPlainTextValue(label);
	}

	@Override
	public String sortAs() {
		return "";
	}
}
