/*
 * Adds up call counters from one or more campaign status records and turns the totals into display
 * strings for active time, hourly rates and estimated completion. build and buildList create a
 * tracker and pass each record to add, which raises the totals and then recomputes the strings, so
 * the strings always match the latest totals. asHTMLDescription builds a tracker for a single
 * record and lays its figures out as an HTML fragment. asTextDescription takes that fragment and
 * strips its markup to plain text.
 */
package ch.garlevan.app.wombat.ui.shared;

import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;

import java.util.List;

public class CampaignStatsTracker {
    
    int totCallsCompleted = 0;
    int totCallsAttempted = 0;
    int totSecondsSinceStarted = 0;

    int estRemaining = 0;
    int estRetries = 0;

    public String stActiveFor = "";
    public String stCompletedPerHour = "-";
    public String stAttemptedPerHour = "-";
    public String stEstimatedCompletion = "-";
    
    
    public static CampaignStatsTracker build(HopperCampaignMsg.CampaignStatusInfo cs) {
        CampaignStatsTracker cst = new CampaignStatsTracker();
        cst.add(cs);
        return cst;
    }
    
    public static CampaignStatsTracker buildList(List<HopperCampaignMsg.CampaignStatusInfo> cs) {

        CampaignStatsTracker cst = new CampaignStatsTracker();
        for (HopperCampaignMsg.CampaignStatusInfo csi: cs) {
            cst.add(csi);
        }
        return cst;

    }


    /**
     * Seconds are summed like the counters, so with several records the rates are total calls over
     * combined elapsed seconds. For example, 20 attempts over 1800 s gives 20*3600/1800 = 40 per
     * hour. With 100 remaining and 40 completions per hour, the estimate is 100*3600/40 = 9000 s,
     * shown as "2:30:00".
     */
    public void add(int calls_attempted, int calls_completed, int calls_remaining,
            int openRetries, int secondsFromStart) {
        
        totCallsCompleted += calls_completed;
        totCallsAttempted += calls_attempted;
        estRemaining += calls_remaining;
        estRetries += openRetries;
        totSecondsSinceStarted += secondsFromStart;
        
        // Calculate the duration with calls...
        stActiveFor = TU.asDHMS( 1000l *  totSecondsSinceStarted );
        
        // Waits for more than 10 calls before computing rates
        if (totSecondsSinceStarted > 0) {
            // A rate string only changes once its count exceeds 10. Until then it keeps its "-"
            // default or the value from an earlier add.
            if (totCallsAttempted > 10) {
                int callsPerHr = ( totCallsAttempted * 3600 ) / totSecondsSinceStarted;
                stAttemptedPerHour = "" + callsPerHr;
            }
            if (totCallsCompleted > 10) {
                int callsPerHr = ( totCallsCompleted * 3600 ) / totSecondsSinceStarted;
                stCompletedPerHour = "" + callsPerHr;
                // Integer division can leave callsPerHr at 0 when completions are few against a
                // long runtime. This check keeps that 0 out of the divisor.
                if (callsPerHr > 0) {
                    int secsRemainingEstimate = (estRemaining * 3600) / callsPerHr;
                    stEstimatedCompletion = TU.asDHMS( secsRemainingEstimate * 1000l );
                }
            }
        }
        
    }
    
    public void add(HopperCampaignMsg.CampaignStatusInfo cs) {
        add(cs.n_calls_attempted, cs.n_calls_completed, cs.n_est_remaining_calls, 
                cs.n_open_retries, cs.secondsSinceStarted);
    }

    /**
     * The result is truncated to a whole percent, so 7 completed of 9 attempted gives 77. Zero
     * attempts give 0.
     */
    public int getSuccesRate() {
        if (totCallsAttempted == 0) { return 0; }
        return (totCallsCompleted * 100) / totCallsAttempted;
    }
    
    public int getCompletionEstimate() {
        return 0;
    }

    /**
     * The open retries are added to the estimated remaining calls, giving the lowest number of
     * calls still expected.
     */
    public int getMinRemaining() {
        return estRemaining + estRetries;
    }

    public int getCallsAttempted() {
        return totCallsAttempted;
    }

    /**
     * Labels are written as ${key} tokens and are left unresolved here. The reschedule share is
     * 100 minus the success rate. The boost factor is multiplied by 100 and truncated, so 1.25
     * shows as 125%.
     */
    public static String asHTMLDescription(HopperCampaignMsg.CampaignStatusInfo cs) {
        // Create the layout for the info struct
        CampaignStatsTracker cst = build(cs);
        StringBuilder stbd = new StringBuilder();
        stbd.append("<b>${cst_cname}:</b> ").append(cs.name)
            .append(" - <b>${cst_started}:</b> ").append(cs.startedAt)
            .append("<br/><b>${cst_curstate}:</b> ").append(cs.state.toString())
            .append("<hr/><b>${cst_runnable}:</b> ").append(cs.getDowAsString())
            .append("<br/><b>${cst_from}:</b> ").append(timeFormatted(cs.timeStartHr))
            .append(" - <b>${cst_to}:</b> ").append(timeFormatted(cs.timeEndHr))
            .append("<br/><b>${cst_runningfor}:</b> ").append(cst.stActiveFor)
            .append(" - <b>${cst_priority}:</b> ").append(cs.priority)
            .append("<hr/><b>${cst_callsplaced}:</b> ").append(cs.n_calls_attempted)
            .append("<br/><b>${cst_itemsccache}:</b> ").append(cs.n_open_retries)
            .append("<br/><b>${cst_cterminated}:</b> ").append(cs.n_calls_completed)
            .append("<br/><b>${cst_lifecycle}:</b> ").append(cst.getSuccesRate())
            .append("% - <b>${cst_reschedule}:</b> ").append(100-cst.getSuccesRate()).append("% ")
            .append("<hr/><b>${cst_estremaining}:</b> ").append(cst.getMinRemaining())
            .append("<br/><b>${cst_estcompletion}:</b> ").append(cst.stEstimatedCompletion)
            .append("<br/><b>${cst_attemptperh}:</b> ").append(cst.stAttemptedPerHour)
            .append("<br/><b>${cst_completionsperh}:</b> ").append(cst.stCompletedPerHour)
            .append("<hr/><b>${cts_boostmodel}:</b> ").append(cs.predictiveModel)
            .append(" - <b>${cts_currentboost}:</b> ").append( (int)(cs.boostFactor * 100) )
            .append("%");
        return stbd.toString();
    }
    
    /**
     * A six-character value such as "083000" becomes "08:30:00". Null becomes "", and text of any
     * other length is returned unchanged.
     */
    private static String timeFormatted (String t) {
        String val = TU.s(t);
        if (val.length() == 6) {
            val = val.substring(0,2) + ":" + val.substring(2,4) + ":" + val.substring(4,6);
        }
        return val;
    }

    /**
     * Removing "<b>${" and "}:</b>" turns "<b>${cst_cname}:</b> X" into "cst_cname: X". Both hr
     * and br tags become a blank line.
     */
    public static String asTextDescription(HopperCampaignMsg.CampaignStatusInfo cs) {
        String t = asHTMLDescription(cs);
        return t
                .replace("<b>${", "")
                .replace("}:</b>", ":")
                .replace("<hr/>", "\r\n\r\n")
                .replace("<br/>", "\r\n\r\n");        
    }
    
}
