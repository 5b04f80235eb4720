/*
 * Four disposition variable choices, ALL, NONE, INPUT and OUTPUT, each returning a fixed label key
 * from asLocalizedLabel.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum DispositionVars implements LocalizedVal {
 
	ALL("cbo_disp_all"), NONE("cbo_disp_none"), 
	INPUT("cbo_disp_input"), OUTPUT("cbo_disp_output");
	
	final String label;
	private DispositionVars(String label) {
		this.label = label;
	}
	
	public String asLocalizedLabel() {
		return label;
	}


}
