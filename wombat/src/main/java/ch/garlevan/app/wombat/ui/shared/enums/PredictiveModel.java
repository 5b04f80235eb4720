/*
 * Predictive model choice, OFF or ADAPTIVE, each returning its fixed label key from
 * asLocalizedLabel.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum PredictiveModel implements LocalizedVal {

	OFF("cbo_predmod_off"), ADAPTIVE("cbo_predmod_adaptive");

	final String label;

	private PredictiveModel(String label) {
		this.label = label;
	}

	public String asLocalizedLabel() {
		return label;
	}

}
