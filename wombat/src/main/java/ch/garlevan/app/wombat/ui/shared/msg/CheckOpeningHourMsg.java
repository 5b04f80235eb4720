/*
 * Asks the processor named by getProcessor about a campaign's opening hours and holds the answer
 * as lists of time-stamped results. OpeningHourResults.build pre-fills one DUNNO entry per time
 * step from a start to an end, so the sample instants exist before any state is filled in. Each
 * entry holds its own Date object rather than the caller's.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.app.wombat.ui.shared.enums.CmpOpen;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class CheckOpeningHourMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.cfg.CheckOpeningHourProcessor";
    }

    public int campaignId = 0;
    /**
     * Starts as an empty raw ArrayList; build sets only campaignId and leaves this list empty.
     */
    public List<OpeningHourResults> results = new ArrayList();

    public static CheckOpeningHourMsg build(int campaignId) {
        CheckOpeningHourMsg chom = new CheckOpeningHourMsg();
        chom.campaignId = campaignId;
        return chom;
    }

    public static class OpeningHourResult implements IsSerializable {

        public Date when = null;
        public CmpOpen state = CmpOpen.DUNNO;
        public String reason = "";

        public static OpeningHourResult build(Date when, CmpOpen state, String reason) {
            OpeningHourResult ohr = new OpeningHourResult();
            // A null when throws NullPointerException on getTime.
            ohr.when = new Date(when.getTime()); // Hardcopy.
            ohr.state = state;
            ohr.reason = reason;
            return ohr;
        }
    }

    public static class OpeningHourResults implements IsSerializable {

        public String id = "";
        public List<OpeningHourResult> lResults = new ArrayList();

        public static OpeningHourResults build(String id, Date from, Date to, long resolutionMilis) {
            OpeningHourResults results = new OpeningHourResults();
            results.id = id;
            List<OpeningHourResult> l = new ArrayList();
            // Both ends are included, e.g. 10:00 to 11:00 at 15-minute steps gives five entries,
            // and from later than to gives none; resolutionMilis must be positive, since the loop
            // ends only once now passes to.
            for (long now = from.getTime(); now <= to.getTime(); now += resolutionMilis) {
                l.add(OpeningHourResult.build(new Date(now), CmpOpen.DUNNO, ""));
            }
            results.lResults = l;
            return results;
        }
    }
}
