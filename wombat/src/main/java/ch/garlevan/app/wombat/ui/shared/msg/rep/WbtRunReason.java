/*
 * Event record for one campaign run, holding campaign and run ids and names, a duration, the
 * number of calls placed, a timestamp and a list of CampaignRunResult values. It implements
 * WithEventTime so it can sit in mixed event lists, from which WbtRunReasons.pack picks it out and
 * groups it by run id. Its fields are package-private and are set here only through build, while
 * WbtRunReasons reads them directly. equals and hashCode cover every field.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.app.wombat.ui.shared.WithEventTime;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunResult;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class WbtRunReason implements Serializable, WithEventTime {

    int campaignId;
    String campaignName;
    int runId;
    String runName;
    long durationMs;
    int nCallsPlaced;
    long timestamp;
    /**
     * The results list is kept by reference. WbtRunReasons.packSameReasons flattens it, so it must
     * be non-null for that call to succeed.
     */
    List<CampaignRunResult> results;

    /**
     * The parameter order differs from the field order: timestamp comes first, and nCallsPlaced
     * comes last, after results.
     */
    public static WbtRunReason build(long timestamp, int campaignId, String campaignName, int runId, String runName,
                                     long durationMs, List<CampaignRunResult> results, int nCallsPlaced) {
        WbtRunReason e = new WbtRunReason();
        e.timestamp = timestamp;
        e.campaignId = campaignId;
        e.campaignName = campaignName;
        e.runId = runId;
        e.runName = runName;
        e.durationMs = durationMs;
        e.results = results;
        e.nCallsPlaced = nCallsPlaced;
        return e;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public int getRunId() {
        return runId;
    }

    public List<CampaignRunResult> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "WbtRunReason{" +
                "campaignId=" + campaignId +
                ", campaignName=" + campaignName +
                ", runId=" + runId +
                ", runName=" + runName +
                ", durationMs=" + durationMs +
                ", nCallsPlaced=" + nCallsPlaced +
                ", timestamp=" + timestamp +
                ", results=" + results +
                '}';
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each long is folded to an int by XOR of its high and low 32 bits. For example, timestamp
        // 2^32 + 5 gives (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
        hash = 47 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        hash = 47 * hash + this.campaignId;
        hash = 47 * hash + Objects.hashCode(this.campaignName);
        hash = 47 * hash + this.runId;
        hash = 47 * hash + Objects.hashCode(this.runName);
        hash = 47 * hash + (int) (this.durationMs ^ (this.durationMs >>> 32));
        hash = 47 * hash + Objects.hashCode(this.results);
        hash = 47 * hash + this.nCallsPlaced;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass means an instance of a subclass never equals a WbtRunReason, which
        // keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WbtRunReason other = (WbtRunReason) obj;
        if (this.timestamp != other.timestamp) {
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
        // results is compared as a List, so the same values in a different order make two events
        // unequal.
        if (!Objects.equals(this.results, other.results)) {
            return false;
        }
        if (this.nCallsPlaced != other.nCallsPlaced) {
            return false;
        }
        return true;
    }

}
