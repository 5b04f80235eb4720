/*
 * Two kinds of AMI connection head, each returning its own fixed label key from asLocalizedLabel.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum AmiHeadType implements LocalizedVal {

	ASTERISKAMI("ami_head_asterisk"), FAKEAMI("ami_head_fake");	

	final String label;
	
	private AmiHeadType(String label) {
		this.label = label;
	}
	
	@Override
	public String asLocalizedLabel() {
		return label;
	}

}
