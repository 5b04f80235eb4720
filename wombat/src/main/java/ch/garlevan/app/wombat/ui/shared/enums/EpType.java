/*
 * Endpoint kinds with label keys; queueLike is false for PHONE only, so QUEUE, API and any later
 * constant count as queue-like.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum EpType implements LocalizedVal {

	QUEUE("cbo_ep_queue"), PHONE("cbo_ep_phone"), API("cbo_ep_api");

	final String label;

	private EpType(String label) {
		this.label = label;
	}

	public String asLocalizedLabel() {
		return label;
	}
	
	public boolean queueLike() {
		switch(this) {
		case PHONE: return false;
		default: return true;
		}
	}

}
