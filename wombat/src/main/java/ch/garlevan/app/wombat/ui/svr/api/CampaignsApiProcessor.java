/*
 * Carries out campaign-control API requests, picking one handler from the op parameter and
 * reporting back through the request object. Start, pause, unpause, reload, remove and boost each
 * register the current thread and send a MsgCampaignRunCtrl to the dialer's PID without waiting
 * for a reply. Clone and the two list operations work directly on Campaign and CallList records
 * looked up by name. Each handler catches any Throwable, writes a syslog entry and sets a KO
 * response with the exception message. On success it sets an OK text instead. The public static
 * cloneCampaign builds the copy that the clone operation saves.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.messages.MsgCampaignRunCtrl;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsApiMsg;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CampaignsApiProcessor extends BaseApiProcessor {

	/**
	 * Set by setMessage and also returned by getResponseMsg, so the OK or KO result that a handler
	 * sets goes back inside the same message.
	 */
	CampaignsApiMsg request = null;
	
	@Override
	public TpfMsg getResponseMsg() {
		return request;
	}

	@Override
	public ProcessorNeeds getNeeds() {
		return BaseApiProcessor.processorWithDbNoSession();
	}

	@Override
	public void setMessage(TpfMsg msg) {
		request = (CampaignsApiMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
		// Matching ignores case, so "Pause" and "PAUSE" both reach pauseCampaign; an op that
		// matches no branch gets a KO response naming it.
		String parm = request.getParm("op");
		if (parm.equalsIgnoreCase("start")) {
			startCampaign(request.getParm("campaign"));
		} else if (parm.equalsIgnoreCase("remove")) {
			removeCampaign(request.getParm("campaign"));
		} else if (parm.equalsIgnoreCase("pause")) {
			pauseCampaign(request.getParm("campaign"));
		} else if (parm.equalsIgnoreCase("unpause")) {
			unpauseCampaign(request.getParm("campaign"));
		} else if (parm.equalsIgnoreCase("clone")) {
			cloneCampaign(request.getParm("campaign"), request.getParm("newcampaign"));
		} else if (parm.equalsIgnoreCase("addList")) {
			// addList and addBlackList share one handler and differ only in the CallListType
			// stored on the new link.
			addListToCampaign(request.getParm("campaign"), request.getParm("list"), CallListType.CALL_LIST);
		} else if (parm.equalsIgnoreCase("addBlackList")) {
			addListToCampaign(request.getParm("campaign"), request.getParm("list"), CallListType.BLACK_LIST);
		} else if (parm.equalsIgnoreCase("reload")) {
			reloadCampaign(request.getParm("campaign"));
		} else if (parm.equalsIgnoreCase("boost")) {
			setBoostingForRun(request.getParm("campaign"), request.getParm("factor"));
		} else {
			setResponseKO("Unknown operation: " + parm);
		}
	}

	/**
	 * Start resolves the full Campaign record and sends its campaign ID, while pause, unpause,
	 * reload, remove and boost send the ID from getHcIdByCampaignName instead.
	 */
	private void startCampaign(String campaignName) {
		try {
			// Registering the calling thread as WD/ThreadSetup gives a sender PID for the control
			// message; getPidWombat supplies the receiver.
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			Campaign campaign = fetchCampaignByName(campaignName);

			mc.send(MsgCampaignRunCtrl.buildStart(pid, pidWombat, campaign.getCampaignId()));
			logSyslogApi("Campaign started", campaign.getName(), "");
			// OK only means the start message was sent, because no reply from the dialer is read.
			setResponseOK("campaign " + campaignName + " started");

		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not started", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}

	private void pauseCampaign(String campaignName) {
		try {
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			
			mc.send(MsgCampaignRunCtrl.buildPause(pid, pidWombat, getHcIdByCampaignName(campaignName)));
			logSyslogApi("Campaign paused", campaignName, "");
			setResponseOK("campaign " + campaignName + " paused");
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not paused", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
	
	private void unpauseCampaign(String campaignName) {
		try {
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			
			mc.send(MsgCampaignRunCtrl.buildUnpause(pid, pidWombat, getHcIdByCampaignName(campaignName)));
			logSyslogApi("Campaign unpaused", campaignName, "");
			setResponseOK("campaign " + campaignName + " unpaused");
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not unpaused", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}

	private void reloadCampaign(String campaignName) {
		try {
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			
			mc.send(MsgCampaignRunCtrl.buildReload(pid, pidWombat, getHcIdByCampaignName(campaignName)));
			logSyslogApi("Campaign reloaded", campaignName, "");
			setResponseOK("campaign " + campaignName + " reloaded");
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not reloaded", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
	
	private void cloneCampaign(String name, String newName) {
		try {
			// The source must resolve by name and the new name must be unused; a taken name raises
			// IllegalArgumentException, which the catch below turns into a KO response.
			Campaign campaign = fetchCampaignByName(name);
			if (doesCampaignNameExist(newName)) {
				throw new IllegalArgumentException("Campaign " + newName + " is already present. Cannot clone " + name);
			}
			// All six copy flags are true, so the clone receives every list and rule group the
			// source has.
			Campaign newCampaign = cloneCampaign(
					campaign, 
					newName, 
					true, 	// copyRescheduleRules
						true, 	// copyEpList
					true, 	// copyTrunkList
					true, 	// copyCallLists,
					true, 	// copyDispositionRules
				true);  // copyOpeningHours

			// Only the new campaign is passed to save; the source is read and left unchanged here.
			hibSess.save(newCampaign);
			logSyslogApi("Campaign cloned", campaign.getName(), newName);
			setResponseOK("campaign " + campaign.getName() + " cloned to " + newName);
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not cloned", name, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
	
	private void removeCampaign(String campaignName) {
		try {
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			
			mc.send(MsgCampaignRunCtrl.buildRemove(pid, pidWombat, getHcIdByCampaignName(campaignName)));
			logSyslogApi("Campaign removed", campaignName, "");
			setResponseOK("campaign " + campaignName + " removed");
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Campaign not removed", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
	
	private void addListToCampaign(String campaignName, String listName, CallListType type) {
		try {
			Campaign campaign = fetchCampaignByName(campaignName);
			// An unknown list name is caught by the null check below and becomes a KO response.
			CallList list = fetchCallListByName(listName);
			
			if (list == null) {
				throw new IllegalArgumentException("List " + listName + " is not present. ");
			}
			
			// A list is refused when any existing link on the campaign points at the same list ID,
			// whatever its type, so one list cannot be attached both as a call list and as a black
			// list.
			for (CampaignsCallList cl : campaign.getCl_list()) {
				if (cl.getCl().getListId() == list.getListId()) {
					throw new IllegalArgumentException(
							"List " + listName + " is already present on campaign  " + campaignName);
				}
			}
			// The link is built from the fetched CallList with the requested type and appended to
			// the campaign's call-list collection.
			campaign.addCl(CampaignsCallList.build(list, type));
			
			logSyslogApi("List added: " + type.name(), campaignName, listName);
			setResponseOK("List " + listName + " added to " + campaignName + " as " + type.name());
			
		} catch (Throwable e) {
			// Unlike the other handlers, this failure entry is logged under the list name rather
			// than the campaign name.
			logSyslogApi("[ERROR] List not added ", listName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
	
	private void setBoostingForRun(String campaignName, String factor) {
		try {
			PID pid = mc.registerExistingThread("WD/ThreadSetup");
			PID pidWombat = getPidWombat();
			
			// The factor is a whole percentage accepted from 0 to 500 inclusive and sent as a
			// ratio: 150 becomes 1.5 and 500 becomes 5.0, while 501 or -1 is refused before
			// anything is sent.
			int cint = U.cint(factor);
			if (cint < 0 || cint > 500) {
				throw new IllegalArgumentException("Wrong boost factor: " + cint + "%");
			}
			mc.send(MsgCampaignRunCtrl.buildSetBoost(pid, pidWombat, getHcIdByCampaignName(campaignName), (double) cint/100.0));
			logSyslogApi("Boosting set ", campaignName, factor + "%");
			setResponseOK("Boosting set in " + campaignName + ": " + factor + "%");
			
		} catch (Throwable e) {
			logSyslogApi("[ERROR] Cannot set boosting", campaignName, U.stringifyException(e));
			setResponseKO(e.getMessage());
		}
	}
		
	/**
	 * Builds an unsaved copy under a new name, and each flag decides whether one group of related
	 * records is carried over. A group that is left out ends up as an empty list, not null.
	 */
	public static Campaign cloneCampaign(Campaign c, String name,
			boolean copyRescheduleRules,
			boolean copyEpList,
			boolean copyTrunkList,
			boolean copyCallLists,
			boolean copyDispositionRules,
			boolean copyOpeningHours
			) {
	
		Campaign nc = new Campaign();
	
		// Lo stato non si deve copiare !!
		nc.setAddlLogging(c.getAddlLogging());
		nc.setLoggingAlias(c.getLoggingAlias());
		nc.setBatchSize(c.getBatchSize());
		nc.setDial_account(c.getDial_account());
		nc.setDial_clid(c.getDial_clid());
		nc.setDial_pres(c.getDial_pres());
		nc.setDial_timeout(c.getDial_timeout());
		nc.setHttpNotify(c.getHttpNotify());
		nc.setMaxCallLength(c.getMaxCallLength());
		// Only the name, the pace and the two timestamps differ from the source: pace is forced to
		// RUNNABLE and both the creation and the modification date are set to the current time.
		nc.setName(name);
		nc.setPace(RunMode.RUNNABLE);
		nc.setPauseWhenFinished(c.isPauseWhenFinished());
		nc.setPriority(c.getPriority());
		nc.setSys_dt_creazione(new Date());
		nc.setSys_dt_modifica(new Date());
		nc.setTimeDow(c.getTimeDow());
		nc.setTimeEndHr(c.getTimeEndHr());
		nc.setTimeStartHr(c.getTimeStartHr());
		nc.setAgentClid(c.getAgentClid());
		nc.setAutopause(c.getAutopause());
		nc.setSecurityKey(c.getSecurityKey());
		nc.setEmailEvents(c.getEmailEvents());
		nc.setEmailAddresses(c.getEmailAddresses());
		nc.setCampaignVars(c.getCampaignVars());
		nc.setInitialPredictiveModel(c.getInitialPredictiveModel());
		nc.setInitialBoostFactor(c.getInitialBoostFactor());
		nc.setAmdAudioFile(c.getAmdAudioFile());
		nc.setAmdFaxFile(c.getAmdFaxFile());
		nc.setAmdParams(c.getAmdParams());
		nc.setAmdTracking(c.getAmdTracking());
		nc.setLoggingQmVars(c.getLoggingQmVars());
		
		// These fresh lists are assigned to the clone whatever the flags say, so it never shares a
		// list object with the source.
		List									ep_list					= new ArrayList<>();
		List									trunk_list				= new ArrayList<>(); 
		List<RescheduleRule>					rs_rule_list			= new ArrayList<>();
		List<CampaignsCallList>					cl_list					= new ArrayList<>();
		List<DispositionRule>					disp_rule_list			= new ArrayList<>();
		List<CampaignsOpeningHour>				oh_rule_list			= new ArrayList<>();
		
		// Endpoint and trunk entries are added as the same element objects, while the rule,
		// call-list and opening-hour groups below get newly built entries.
		if (copyEpList) 
			ep_list.addAll((c.getEp_list()));
		if (copyTrunkList) 
			trunk_list.addAll(c.getTrunk_list());
		
		if (copyRescheduleRules) {
			for (RescheduleRule rule : c.getRs_rule_list()) {
				// Each reschedule rule is rebuilt from its status, extended status, attempt limit,
				// retry delay and mode.
				rs_rule_list.add(
						RescheduleRule.build(
								rule.getStatus(), 
								rule.getStatusExt(), 
								rule.getMaxAttempts(), 
								rule.getRetryAfterS(), 
								rule.getMode()));
			}			
		}
		
		if (copyDispositionRules) {
			for (DispositionRule rule : c.getDisp_rule_list()) {
				// Disposition rules are copied field by field into new objects, one for each
				// source rule.
				DispositionRule dr = new DispositionRule();
				dr.setAddlVars(rule.getAddlVars());
				dr.setDeferSec(rule.getDeferSec());
				dr.setDestination(rule.getDestination());
				dr.setOnExtState(rule.getOnExtState());
				dr.setOnState(rule.getOnState());
				dr.setVarMode(rule.getVarMode());
				dr.setText(rule.getText());
				dr.setVerb(rule.getVerb());
				dr.setWithRetriesPending(rule.getWithRetriesPending());
				disp_rule_list.add(dr);
			}
		}
		
		if (copyCallLists) {
			for (CampaignsCallList cl : c.getCl_list()) {
				// The new link wraps the same CallList record with the same type as the source
				// link.
				cl_list.add(CampaignsCallList.build(cl.getCl(), cl.getClType()));
			}
		}
	
		if (copyOpeningHours) {
			for (CampaignsOpeningHour oh : c.getOh_rule_list()) {
				// Each new opening-hour entry receives only the rule value of its source entry.
				CampaignsOpeningHour noh = new CampaignsOpeningHour();
				noh.setRule(oh.getRule());
				oh_rule_list.add(noh);
			}
		}

		nc.setEp_list(ep_list);
		nc.setTrunk_list(trunk_list);
		nc.setRs_rule_list(rs_rule_list);
		nc.setCl_list(cl_list);
		nc.setDisp_rule_list(disp_rule_list);
		nc.setOh_rule_list(oh_rule_list);
		
		return nc;
	}

		
	

}
