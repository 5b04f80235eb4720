package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

/**
 * The RunMode is the status of the campaign meant as configuration,
 * and is mainly a constant decided by the user. The RunModeHopperCampaign
 * is instead decided at runtime.
 */
public enum RunMode implements LocalizedVal {

	/**
	 * This is the user-set configuration of the campaign. The runtime state is held separately in
	 * RunModeHopperCampaign.
	 */
	RUNNABLE("cbo_rmode_runnable"),
	CLOSED("cbo_rmode_closed"),
	HIDDEN("cbo_rmode_hidden"),
	ERROR("cbo_rmode_error")
	;

	final String label;

	private RunMode(String label) {
		this.label = label;
	}

	@Override
	public String asLocalizedLabel() {
		return label;
	}

}
