/*
 * Tells an ordinary call list from a black list, each with its own fixed label key.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum CallListType implements LocalizedVal {
 
	CALL_LIST("cbo_calllist_normal"), BLACK_LIST("cbo_calllist_black");
	
	final String label;	
	private CallListType(String label) {
		this.label = label;
	}
	
	public String asLocalizedLabel() {
		return label;
	}


}
