/*
 * Actions a disposition can take, from NONE through HTTP calls, list additions, email and
 * rescheduling, each holding a fixed label key that asLocalizedLabel returns unchanged.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum DispositionVerb implements LocalizedVal {
 
	NONE("cbo_dverb_none"),
	HTTP_GET("cbo_dverb_httpget"), 
	HTTP_POST("cbo_dverb_httppost"),
	ADD_LIST("cbo_dverb_addlist"), 
	ADD_BLACKLIST("cbo_dverb_addblklist"),
	SEND_EMAIL("cbo_dverb_sendemail"),
	RESCHEDULE("cbo_dverb_reschedule");
	
	final String label;
	private DispositionVerb(String label) {
		this.label = label;
	}
	
	public String asLocalizedLabel() {
		return label;
	}


}
