/*
 * Chooses on which campaign run modes an email is sent: each constant fills a set from its varargs
 * and sendEmail tests membership.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

import java.util.HashSet;
import java.util.Set;

public enum EmailEvents implements LocalizedVal {

	/**
	 * NO passes no modes, so its set stays empty and sendEmail is false for every mode.
	 */
	NO("cbo_email_no"),
	FINISH("cbo_email_finish", 
			RunModeHopperCampaign.COMPLETED, // when campaign finish
			RunModeHopperCampaign.ERROR, // or generates an error
			RunModeHopperCampaign.PAUSED, // or is temporary paused
			RunModeHopperCampaign.REMOVE // or removed
	),
	ALL("cbo_email_all", 
			RunModeHopperCampaign.COMPLETED, 
			RunModeHopperCampaign.ERROR, 
			RunModeHopperCampaign.IDLE, 
			RunModeHopperCampaign.PAUSED, 
			RunModeHopperCampaign.REMOVE, 
			RunModeHopperCampaign.RUNNING,
			RunModeHopperCampaign.WRONG_TIME
	)
	;
	
	/**
	 * Initialized before the constructor body runs, so the loop adds into an existing set;
	 * duplicate arguments collapse.
	 */
	final Set<RunModeHopperCampaign> sendMailOn = new HashSet<RunModeHopperCampaign>();
	final String label;	
	
	private EmailEvents(String label, RunModeHopperCampaign ...stops) {
		for (RunModeHopperCampaign e : stops) {
			sendMailOn.add(e);
		}
		this.label = label;
	}
	
	public boolean sendEmail(RunModeHopperCampaign s) {
		return sendMailOn.contains(s);
	}

	@Override
	public String asLocalizedLabel() {		
		return label;
	}
	
}
