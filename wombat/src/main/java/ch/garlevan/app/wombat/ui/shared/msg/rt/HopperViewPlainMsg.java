package ch.garlevan.app.wombat.ui.shared.msg.rt;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * Hopper View simple mode
 * 
 */
public class HopperViewPlainMsg extends TpfMsg implements IsSerializable {

	/**
	 * The returned class name is the server-side processor that handles this message, so renaming
	 * that class means updating this string.
	 */
	public String getProcessor() {
		return "ch.garlevan.app.wombat.ui.svr.rt.HopperViewPlainProcessor";
	}

	/**
	 * The list of AVAILABLE campaigns.
	 * Not just the running ones, but all the ones available (including the 
	 * stopped ones).
	 */
	public List<AvailableCampaignInfo> campaigns = null;



	/**
	 * Information about the Asterisk servers
	 */
	public List<AsteriskInfo> asterisks = null;

	
	/**
	 * Information from hopper itself
	 */
	public List<HopperInfo> hopperState = null;

	
	/**
	 * Builds a new instance
	 * @param cfg
	 * @return 
	 */
	public static HopperViewPlainMsg build(SecurePanelConfig cfg) {
		HopperViewPlainMsg h = new HopperViewPlainMsg();
		// Replies go to the caller's own panel, and lockUntilComplete is cleared.
		h.lockUntilComplete = false;
		h.toPanel = cfg.getLocalAddress();
		return h;
	}



	/**
	 * ____________________________________________
	 * S E R I A L I Z A B L E   S T R U C T U R E S
	 */

	/**
	 * Information about a campaign available for hopper
	 */
	public static class AvailableCampaignInfo implements IsSerializable {
		public int campaignId = 0;
		public String name = "";
		/**
		 * Defaults to true, so a builder that never sets it reports the campaign as running.
		 */
		public boolean isRunning = true;
		public String secKey = "";

		/**
		 * Equality uses campaignId and name; isRunning and secKey are ignored. A null name on both
		 * sides counts as equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final AvailableCampaignInfo other = (AvailableCampaignInfo) obj;
			if (this.campaignId != other.campaignId) {
				return false;
			}
			if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int hash = 3;
			hash = 79 * hash + this.campaignId;
			// A null name hashes as 0, matching equals, which treats two null names as equal.
			hash = 79 * hash + (this.name != null ? this.name.hashCode() : 0);
			return hash;
		}

		@Override
		public String toString() {
			// Example: id 12 named "Sales" prints "12 - Sales".
			return "" + campaignId + " - " + name;
		}



	}

	public static class AsteriskInfo implements IsSerializable {
		public String name = "";
		public int maxChannels = 0;
		public int chanInUse = 0;
	}

	
	
	/**
	 * Information for one element on HOPPER itself
	 */
	public static class HopperInfo implements IsSerializable {

		public int hopperCallId = 0;
		public String number = "";
		public int numberId = 0;
		public HopperState state = HopperState.UNKNOWN;
		public String trunk = "";
		public String astServer = "";
		public int trunk_size = 0;
		public String endpoint = "";
		public String campaignRun = "";
		public long tst_originate = 0L;		
		public long tst_connect = 0L;
		public long tst_terminate = 0L;
		public String astUnique = "";
		public String astChannel = "";
		public int nRetry = 0;
		public String statusExt = "";
		public String subEp = "";
		public String bridgedChan = "";

		/**
		 * A hopper entry is identified by hopperCallId alone, so refreshed snapshots of one call
		 * compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final HopperInfo other = (HopperInfo) obj;
			if (this.hopperCallId != other.hopperCallId) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 41 * hash + this.hopperCallId;
			return hash;
		}

		@Override
		public String toString() {
			// Fields are joined with no separators, so the result is meant only for logs.
			return "" + hopperCallId + number + numberId + trunk + endpoint + campaignRun;
		}



	}
}
