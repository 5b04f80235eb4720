package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * Controls the way the reschedule works
 */
public enum RescheduleMode {
	
	/**
	 * FIXED and MULT are the two reschedule modes; nothing beyond the names is defined here.
	 */
	FIXED, MULT;


}
