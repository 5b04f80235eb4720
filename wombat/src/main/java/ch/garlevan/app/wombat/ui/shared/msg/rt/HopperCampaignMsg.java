package ch.garlevan.app.wombat.ui.shared.msg.rt;

import ch.garlevan.app.wombat.ui.shared.enums.PredictiveModel;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * Hopper Campaigns :
 * 
 * This panel is used to monitor running (and not running) hopper campaigns
 * in hopper.
 * 
 */
public class HopperCampaignMsg extends TpfMsg implements IsSerializable {

	/**
	 * The returned class name is the server-side processor that handles this message, so renaming
	 * that class means updating this string.
	 */
	public String getProcessor() {
		return "ch.garlevan.app.wombat.ui.svr.rt.HopperCampaignProcessor";
	}


	/**
	 * What do we do on this panel.
	 * - START CAMPAIGN : should start a campaign.
	 * - REMOVE_HOPCAMPAIGN: remove a specified hopper campaign id.
	 */
	public enum Action {
		NONE, START_CAMPAIGN, REMOVE_HOPCAMPAIGN, UNPAUSE_HOPCAMPAIGN, PAUSE_HOPCAMPAIGN, RELOAD_HOPCAMPAIGN
	}

	/**
	 * NONE is the default, so a message built with plain build() carries no action and only asks
	 * for the current state.
	 */
	public Action action = Action.NONE;


	/**
	 * Hopper campaign id
	 */
	public int hopcampId = 0;
	
	
	/**
	 * Campaign id for starting campaigns
	 */
	public int campaignId = 0;


	/**
	 * List info about the campaigns
	 */
	public List<CampaignStatusInfo> campaigns = null;

	
	/**
	 * An instance of the remote wombat process.
	 */
	public WombatStatusInfo wombatInfo = null;
	
	
	@Override
	public String toString() {
		return "HopperCampaignMsg{" + "action=" + action + ", hopcampId=" + hopcampId + ", campaignId=" + campaignId + ", campaigns=" + campaigns + ", wombatInfo=" + wombatInfo + '}';
	}




	/**
	 * ___________________________________________________
	 *  B U I L D E R S
	 */








	public static HopperCampaignMsg build(SecurePanelConfig cfg) {
		HopperCampaignMsg hcm = new HopperCampaignMsg();
		// Builders clear lockUntilComplete and address the reply to the caller's own panel
		// address.
		hcm.lockUntilComplete = false;
		hcm.toPanel = cfg.getLocalAddress();
		return hcm;
	}


	/**
	 * Only campaignId is set here; hopcampId stays 0, so use this for actions keyed by campaign,
	 * such as START_CAMPAIGN.
	 */
	public static HopperCampaignMsg buildByCampaign(SecurePanelConfig cfg, Action act, int campId) {
		HopperCampaignMsg hcm = HopperCampaignMsg.build(cfg);
		hcm.action = act;
		hcm.campaignId = campId;
		return hcm;
	}

	
	
	/**
	 * Only hopcampId is set here; campaignId stays 0, for actions on one running hopper campaign.
	 */
	public static HopperCampaignMsg buildByHcId(SecurePanelConfig cfg, Action act, int hopCampId) {
		HopperCampaignMsg hcm = HopperCampaignMsg.build(cfg);
		hcm.action = act;
		hcm.hopcampId = hopCampId;
		return hcm;
	}

	
 
	/**
	 * Same result as buildByCampaign with START_CAMPAIGN.
	 */
	public static HopperCampaignMsg buildRunCampaign(SecurePanelConfig cfg,
													 int campaignId) {
		HopperCampaignMsg m = build(cfg);
		m.action = Action.START_CAMPAIGN;
		m.campaignId = campaignId;
		return m;
	}



	/**
	 * Same result as buildByHcId with the arguments reordered.
	 */
	public static HopperCampaignMsg buildUpdateHopCampaign(SecurePanelConfig cfg,
															int hcId,
															Action act
	) {
		HopperCampaignMsg m = build(cfg);
		m.action = act;
		m.hopcampId = hcId;
		return m;
	}


	/**
	 * ____________________________________________________
	 * S e r i a l i z a b l e   S T R U C T U R E S
	 */



	/**
	 * information about a campaign
	 *
	 */
	public static class CampaignStatusInfo implements IsSerializable {

		public String name = "";
		public String startedAt = "";
		public int campaignId = 0;
		public int hoppercampId = 0;
		public int priority = 0;
		/**
		 * ERROR is the state shown until a real state is filled in.
		 */
		public RunModeHopperCampaign state = RunModeHopperCampaign.ERROR;
		public int n_calls_completed = 0;
		public int n_open_retries = 0;
		public int n_calls_attempted = 0;
		public int n_est_remaining_calls = 0;
		public int secondsSinceStarted = 0;
		public String listName = "";
		public int listPos = 0;
		/**
		 * Weekday digits 1 to 7, with 1 for Sunday and 7 for Saturday, as read by getDowAsString.
		 */
		public String timeDow = "";
		public String timeStartHr = "";
		public String timeEndHr = "";
		public PredictiveModel predictiveModel = PredictiveModel.OFF;
		public double boostFactor = 1.0d;

		/**
		 * Print a simple "Su | Mo | -- | ..." string based on the week days selected
		 * @return The pretty-printed dow
		 */
		public String getDowAsString() {
			StringBuilder sb = new StringBuilder();
			sb.append(dayOn("1", "Su")).append(" | ");
			sb.append(dayOn("2", "Mo")).append(" | ");
			sb.append(dayOn("3", "Tu")).append(" | ");
			sb.append(dayOn("4", "We")).append(" | ");
			sb.append(dayOn("5", "Th")).append(" | ");
			sb.append(dayOn("6", "Fr")).append(" | ");
			sb.append(dayOn("7", "Sa"));
			return sb.toString();
		}


		/**
		 * A plain substring test: any digit anywhere in timeDow switches that day on, whatever
		 * separators surround it. A null timeDow throws.
		 */
		private String dayOn(String dowId, String dowName) {
			return timeDow.contains(dowId)
					? dowName
					: "--";
		}


		/**
		 * Identity is the pair campaignId and hoppercampId; names, counters and state are ignored,
		 * so two snapshots of one run compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final CampaignStatusInfo other = (CampaignStatusInfo) obj;
			if (this.campaignId != other.campaignId) {
				return false;
			}
			if (this.hoppercampId != other.hoppercampId) {
				return false;
			}
			return true;
		}


		@Override
		public int hashCode() {
			int hash = 5;
			// Uses the same two fields as equals, keeping hash and equality consistent.
			hash = 73 * hash + this.campaignId;
			hash = 73 * hash + this.hoppercampId;
			return hash;
		}





		@Override
		public String toString() {
			return "CampaignStatusInfo{" + "name='" + name + '\'' + ", startedAt='" + startedAt + '\'' + ", campaignId=" + campaignId + ", hoppercampId=" + hoppercampId + ", priority=" + priority + ", state=" + state + ", n_calls_completed=" + n_calls_completed + ", n_open_retries=" + n_open_retries + ", n_calls_attempted=" + n_calls_attempted + ", n_est_remaining_calls=" + n_est_remaining_calls + ", secondsSinceStarted=" + secondsSinceStarted + ", listName='" + listName + '\'' + ", listPos=" + listPos + ", timeDow='" + timeDow + '\'' + ", timeStartHr='" + timeStartHr + '\'' + ", timeEndHr='" + timeEndHr + '\'' + ", predictiveModel=" + predictiveModel + ", boostFactor=" + boostFactor + '}';
		}
	}
}
