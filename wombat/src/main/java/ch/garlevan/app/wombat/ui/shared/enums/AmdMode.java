/*
 * Combines two detection switches into four modes, each carrying a label key plus the isAmd and
 * isFax flags.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum AmdMode implements LocalizedVal {

	/**
	 * AMD_FAX sets both flags and OFF neither, so each flag combination appears exactly once.
	 */
	OFF("cbo_amd_off", false, false), AMD("cbo_amd_amd", true, false), FAX(
			"cbo_amd_fax", false, true), AMD_FAX("cbo_amd_amdfax", true, true);

	final String label;
	public final boolean isAmd;
	public final boolean isFax;

	private AmdMode(String label, boolean amd, boolean fax) {
		this.label = label;
		this.isAmd = amd;
		this.isFax = fax;
	}

	public String asLocalizedLabel() {
		return label;
	}

}
