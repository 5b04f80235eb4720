/*
 * Aggregates WbtRunReason events into one summary per run id and renders those summaries. pack
 * filters a mixed WithEventTime list down to WbtRunReason items, groups them by run id and hands
 * each group to packSameReasons. packSameReasons copies the identity fields from the first item,
 * sums durations and calls, counts each CampaignRunResult and records the timestamp range.
 * getByRunId looks up a summary in the packed list, and toHtml turns the list into a table. Until
 * packSameReasons fills them, the public fields hold an empty map and zeros.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.app.wombat.ui.shared.WithEventTime;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class WbtRunReasons implements Serializable {

    /**
     * The default is the shared immutable empty map, so putting into resultMap on an instance not
     * built by packSameReasons throws UnsupportedOperationException.
     */
    public Map<CampaignRunResult, Long> resultMap = Collections.EMPTY_MAP;
    public long minTst = 0;
    public long maxTst = 0;
    public int nRuns = 0;

    public int campaignId;
    public String campaignName;
    public int runId;
    public String runName;
    public long durationMs;
    public int nCallsPlaced;

    /**
     * Packs a list of events into one aggregation per run.
     * @param lReasons the events to pack
     * @return one aggregated item per run id
     */
    public static List<WbtRunReasons> pack(List<WithEventTime> lReasons) {

        // First: keep only the WbtRunReason items, skipping any other event type.
        List<WbtRunReasons> lFiltered = lReasons.stream()
                .map(m -> m instanceof WbtRunReason ? (WbtRunReason) m : null)
                .filter(x -> x != null)
                .collect(Collectors.groupingBy(WbtRunReason::getRunId)) // next we group by the run id
                .values()
                .stream().map(ls -> {
                    // Each group is non-empty, because groupingBy creates a key only for an
                    // element it has seen, which meets packSameReasons' requirement. Grouping uses
                    // runId alone, so reasons from different campaigns that share a run id land in
                    // one summary.
                    return packSameReasons(ls);

                })
                .collect(Collectors.toList());

        // The list order follows the grouping map, not the input order. An empty input, or one
        // with no WbtRunReason items, gives an empty list, and null elements fail instanceof and
        // are dropped.
        return lFiltered;
    }

    /**
     * Accepts a list of WbtRunReason and return a single aggregation for that run.
     * @param lReasons the reasons of a single run; must not be empty
     * @return the aggregation for that run
     */
    public static WbtRunReasons packSameReasons(List<WbtRunReason> lReasons) {
        // Campaign and run ids and names come from the first reason only; the other reasons'
        // identity fields are not compared.
        WbtRunReason ex = lReasons.get(0);
        WbtRunReasons ret = new WbtRunReasons();
        ret.campaignId = ex.campaignId;
        ret.campaignName = ex.campaignName;
        ret.runId = ex.runId;
        ret.runName = ex.runName;
        // Durations are summed across the group: durations 1000 and 2500 give 3500.
        ret.durationMs = lReasons.stream().mapToLong(r -> r.durationMs).sum();
        // nCallsPlaced is summed the same way. Next, the results of all reasons are flattened and
        // counted per value, so [A, B] and [A] give {A=2, B=1}. A reason with null results throws
        // NullPointerException there.
        ret.nCallsPlaced = lReasons.stream().mapToInt(r -> r.nCallsPlaced).sum();
        // groups the reason code
        ret.resultMap = lReasons.stream()
                .map(WbtRunReason::getResults)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        // min and max ts
        LongSummaryStatistics sst = lReasons.stream()
                .mapToLong(r -> r.getTimestamp())
                .summaryStatistics();

        // The range comes from the group's timestamps: 300, 100 and 200 give minTst 100 and maxTst
        // 300.
        ret.minTst = sst.getMin();
        ret.maxTst = sst.getMax();
        // nRuns counts the WbtRunReason events in the group. When the group comes from pack, they
        // all share one run id.
        ret.nRuns = lReasons.size();

        return ret;
    }

    public static WbtRunReasons getByRunId(List<WbtRunReasons> lItems, int runId) {
        // Returns the first summary whose runId matches, or null when none does. A list produced
        // by pack holds at most one summary per run id.
        return lItems.stream().filter(rr -> rr.runId == runId).findFirst().orElse(null);
    }


    public static String toHtml(List<WbtRunReasons> lItems) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table>");
        for (WbtRunReasons wr : lItems) {
            sb.append("<tr>");
            // Each summary becomes one row: minTst as a raw number, the names, the duration with
            // an ms suffix, nRuns after '#' and resultMap in its toString form. An empty list
            // yields just the table tags.
            sb.append("<td>").append(wr.minTst).append("</td>");
            sb.append("<td>").append(wr.campaignName).append("</td>");
            sb.append("<td>").append(wr.runName).append("</td>");
            sb.append("<td>").append(wr.durationMs).append("ms </td>");
            sb.append("<td> #").append(wr.nRuns).append("</td>");
            sb.append("<td>").append(wr.resultMap).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "WbtRunReasons{" +
                "resultMap=" + resultMap +
                ", minTst=" + minTst +
                ", maxTst=" + maxTst +
                ", nRuns=" + nRuns +
                ", campaignId=" + campaignId +
                ", campaignName=" + campaignName +
                ", runId=" + runId +
                ", runName=" + runName +
                ", durationMs=" + durationMs +
                ", nCallsPlaced=" + nCallsPlaced +
                '}';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // hashCode and equals use the same fields, so equal summaries hash alike. resultMap is
        // compared with Map equality, which does not depend on the map implementation.
        hash = 37 * hash + Objects.hashCode(this.resultMap);
        hash = 37 * hash + (int) (this.minTst ^ (this.minTst >>> 32));
        hash = 37 * hash + (int) (this.maxTst ^ (this.maxTst >>> 32));
        hash = 37 * hash + this.nRuns;
        hash = 37 * hash + this.campaignId;
        hash = 37 * hash + Objects.hashCode(this.campaignName);
        hash = 37 * hash + this.runId;
        hash = 37 * hash + Objects.hashCode(this.runName);
        hash = 37 * hash + (int) (this.durationMs ^ (this.durationMs >>> 32));
        hash = 37 * hash + this.nCallsPlaced;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass makes instances of a subclass unequal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WbtRunReasons other = (WbtRunReasons) obj;
        if (!Objects.equals(this.resultMap, other.resultMap)) {
            return false;
        }
        if (this.minTst != other.minTst) {
            return false;
        }
        if (this.maxTst != other.maxTst) {
            return false;
        }
        if (this.nRuns != other.nRuns) {
            return false;
        }
        if (this.campaignId != other.campaignId) {
            return false;
        }
        if (!Objects.equals(this.campaignName, other.campaignName)) {
            return false;
        }
        if (this.runId != other.runId) {
            return false;
        }
        if (!Objects.equals(this.runName, other.runName)) {
            return false;
        }
        if (this.durationMs != other.durationMs) {
            return false;
        }
        if (this.nCallsPlaced != other.nCallsPlaced) {
            return false;
        }
        return true;
    }


}
