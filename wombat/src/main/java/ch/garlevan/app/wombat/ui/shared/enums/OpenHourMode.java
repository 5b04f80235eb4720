/*
 * Default open or closed mode for opening hours, with a label key, marked IsSerializable so GWT
 * RPC can transfer it.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum OpenHourMode implements LocalizedVal, IsSerializable {
 
	DEF_OPEN("ohp_m_defopen"), 
	DEF_CLOSED("ohp_m_defclose");
	
	final String label;
	private OpenHourMode(String label) {
		this.label = label;
	}
	
	@Override
	public String asLocalizedLabel() {
		return label;
	}


}
