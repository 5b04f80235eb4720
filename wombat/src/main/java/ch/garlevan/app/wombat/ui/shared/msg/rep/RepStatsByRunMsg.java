/*
 * build stores a list of integer campaign ids, sets the target panel and sets lockUntilComplete
 * true, leaving statsOut null. Each StatsByCampaignAndStatus row holds one combination of campaign
 * id, state, trunk and extended state text, together with its call count and summed wait and talk
 * values.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * Fetches call statistics grouped by campaign and state for the given campaigns.
 */
public class RepStatsByRunMsg extends TpfMsg implements IsSerializable {

    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.rep.RepStatsByRunProcessor";
    }

    public static RepStatsByRunMsg build(String toPanel, List<Integer> campaignsToConsider) {
        RepStatsByRunMsg m = new RepStatsByRunMsg();
        m.toPanel = toPanel;
        m.lockUntilComplete = true;
        m.campaignsToConsider = campaignsToConsider;
        return m;
    }

    public List<Integer> campaignsToConsider = null;
    public List<StatsByCampaignAndStatus> statsOut = null;

    /**
     * Static nested row type marked IsSerializable, so it can travel inside the message. A new row
     * has the UNKNOWN state, empty strings and zero counts.
     */
    public static class StatsByCampaignAndStatus implements IsSerializable {
        public int gbCampaignId      = 0;
        public HopperState gbState   = HopperState.UNKNOWN;
        public String gbTrunk        = "";
        public String gbStateExt     = ""; // = Hangupcause or Answer string
        public int nCalls            = 0;
        /**
         * The tot fields are sums over the calls in the row, so per-call values come from dividing
         * by nCalls: totTalk 300 with nCalls 4 gives 75. A row with nCalls 0 has no per-call
         * value.
         */
        public int totWaitPre        = 0;
        public int totWaitAfter      = 0;
        public int totTalk           = 0;
    }


}
