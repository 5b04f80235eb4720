/*
 * Two campaign logging choices, NO or QM_COMPATIBLE, each returning a fixed label key from
 * asLocalizedLabel.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum CampaignLogging implements LocalizedVal {
 
	NO("cbo_clog_off"), QM_COMPATIBLE("cbo_clog_qmcompat");
	
	final String label;
	private CampaignLogging(String label) {
		this.label = label;
	}
	
	public String asLocalizedLabel() {
		return label;
	}


}
