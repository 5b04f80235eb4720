/*
 * Wraps a TpfCellDecoratorInterface, which produces HTML strings, so it can act as a
 * ColumnProcessor. decorate calls the wrapped decorator and reparses its output with Cell.asHtml
 * to recover alignment, alarm and width. The decorator must be set before init, because init
 * passes the decoder on only to a decorator that is already present and implements
 * TpfIntldDecoratorInterface.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;
import it.garlevan.tpf.common.interfaces.TpfIntldDecoratorInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts the old `TpfCellDecoratorInterface` decorators to the new system
 * Implements the generic ColumnProcessor to be easily inserted into STable
 */
public class DecoratorAdapter implements ColumnProcessor {
	static final Logger logger = LoggerFactory.getLogger(DecoratorAdapter.class);
	
	LDecoder oDec = null;
	TpfCellDecoratorInterface decor = null;
	String sortAs = "";
	
	
	@Override
	public void init(LDecoder oDec) {
		this.oDec = oDec;
		
		try {
			if (decor instanceof TpfIntldDecoratorInterface) {
				((TpfIntldDecoratorInterface) decor).setDecoder(oDec);
			}
		} catch (TechException e) {
			// A failure to set the decoder is logged and not rethrown, so init never throws and
			// the adapter stays usable.
			logger.error("Cannot initialize "+decor.getClass().getCanonicalName(), e);
		}
	}

	@Override
	public LDecoder getLDecoder() {
		return oDec;
	}
	
	public DecoratorAdapter setDecorator(TpfCellDecoratorInterface tcdi) throws TechException {
		this.decor = tcdi;
		return this;
	}
	
	public DecoratorAdapter setSortAs(String sortAs) {
		this.sortAs = sortAs;
		return this;
	}

	@Override
	public Cell decorate(LTable table, int row, ColumnInfo field) throws TechException {
		String decorated = decor.decorate(table, row, field.columnNumber, field.width);
		return Cell.asHtml(decorated);		
	}
	
	@Override
	public String sortAs() {
		return sortAs;
	}

	public static ColumnProcessor wrap(TpfCellDecoratorInterface tcdi, String sortAs) {
		try {
			DecoratorAdapter da = new DecoratorAdapter();
			da.setDecorator(tcdi);
			da.setSortAs(sortAs);
			return da;
		} catch (Throwable t) {
			logger.error("Cannot instantiate decorator", t);
			return new LabelProcessor("--ERROR--");
		}
	}	

}
