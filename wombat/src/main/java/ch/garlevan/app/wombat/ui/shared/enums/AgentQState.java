/*
 * Lists agent queue states, each mapped to a fixed label key and a display color name.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.ColoredVal;
import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

/**
 * Linked to the status of the QueueMember on Asterisk
 */
public enum AgentQState implements LocalizedVal, ColoredVal{
    Idle,
    Ringing,
    Talking,
    Paused,
    ERR;

    
    @Override
    public String asLocalizedLabel() {
    	switch (this) {
    	case Idle: return "hst_a_idle";
    	case Ringing: return "hst_a_ringing";
    	case Talking: return "hst_a_talking";
    	case Paused: return "hst_a_paused";
    	case ERR: return "hst_a_err";
    	// Needed because Java does not treat an enum switch as exhaustive; a constant added
    	// without a case gets the error label.
    	default: return "hst_a_err";
    	}
    }
    @Override
	public String asDecodedColor() {
		switch (this) {
			case Idle: return "blue";
			case Ringing: return "yellow";
			case Talking : return "green";
			case Paused: return "gray";
		} 
		// ERR reaches here and gets red.
		return "red";
	}

}
