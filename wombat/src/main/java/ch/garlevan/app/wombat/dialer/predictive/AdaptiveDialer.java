package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.dialer.containers.HopperCall;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a *very* early implementation of an adaptive predictive dialer.
 * The logic used to adjust over-dialing is quite simple at this point and may be
 * subject to experimentation to verify it works or how to improve it.
 *
 * The predictive model is kept updated through update():
 * - A full statistics update takes place at most once every 30 seconds
 * - The update is provided by update_()
 */
public class AdaptiveDialer extends OldDirectDialer {


    // Current over-dial state: quite a central variable in adjusting the logic.
    double current_overdial = 1;
    /**
     * Not read anywhere in this class.
     */
    double expected_wait = 1000;

    /**
     * One entry per predict() call; update_() trims it to the last 500 s, so its size depends on
     * how often predict() runs.
     */
    List<QStats> recentQStats = new ArrayList<>();
    long lastNow = 0;

    long lastRun = 0;
    int lastActiveAgents = 0;



    @Override
    public int predict(
            long now,
            List<HopperCall> lcalls,
            AbstractQueueState qstat,
            double requestedOverdialingRate,
            int allowableWaitingCallsBreak) {


        // The snapshot object is stored by reference, not copied.
        recentQStats.add( QStats.build(now,qstat));
        lastNow = now;
        // update() reads this value; when it is zero the adaptive step is skipped, which also
        // avoids dividing by zero in update_().
        lastActiveAgents = qstat.totalActiveAgents();

        // The overdial rate from the UI is scaled by the adaptive factor, e.g. 1.5 * 2.0 passes
        // 3.0 to the base model.
        return super.predict(now, lcalls, qstat, requestedOverdialingRate * current_overdial , allowableWaitingCallsBreak);
    }

    @Override
    public void update(List<HopperCall> lcalls) {

        // As incredibly basic stats, run only once every 30s
        long t2 = lastNow-lastRun;

        // lastNow comes from the last predict() call, so this gate only moves forward while
        // predict() keeps being called.
        if (t2 >  (30 * 1000)) {
            lastRun = lastNow;
            if (lastActiveAgents>0)
                update_(lcalls);
        }

    }

    /**
     * Each pass nudges current_overdial by at most about sqrt(average)/agents and clamps the
     * result to the range [1, 4].
     */
    public void update_(List<HopperCall> lcalls) {
        // An early implementation of an adaptive
        // predictive dialer module

        // These are magical numbers used to tune the dialer
        // keeps max 500000ms of stats
        // and considers a window of 300000ms -> 5 min of stats to average
        long decrementStatsAfter = 500000;
        long windowSizeToAverageMs = 300000;
        // The window needs more than 100 snapshots, not 100 or more, before any change is made.
        int mininumStatsToArrive = 100;

        // Trimming comes first, so entries older than 500 s are dropped even when too few remain
        // to adapt.
        cleanOldStats(lastNow - decrementStatsAfter);


        List<QStats> recentQStats5Mins  = fetchStats(lastNow - windowSizeToAverageMs);
        if (recentQStats5Mins.size() >  mininumStatsToArrive) {
            // Ok, let `s consider the last readings to see how idle are the agents
            //  and it's probably a good indicator of the current productivity of the
            //  dailer.

            int sj = 0;
            int wj = 0;
            for (QStats q : recentQStats5Mins) {
                sj += q.qState.agReady;
                // Waiting calls that ringing agents can still take do not count; a negative excess
                // is treated as zero.
                wj += Math.max(0,(q.qState.waitingCalls - q.qState.agRinging));
            }

            // OK, we have all the raw stats
            double averageOfIdled = sj / ((double) recentQStats5Mins.size());
            double averageOfWaitng = wj / ((double) recentQStats5Mins.size());

            // Now let's start fiddling around with the KISS method
            // to increase or decrease overdial to adapt to the
            // actual state of the queue

            double readinessLeverage = (1d / (double) lastActiveAgents);
            if (averageOfIdled > 1) {
                // we have agents sitting idled, we should probably
                // increase overdialing rate

                // Let's increase the overdialing ratio by a magical value
                // that depends on the average of the idled agents
                current_overdial += (readinessLeverage * Math.sqrt(averageOfIdled)) ;
            }


            // Lowering is 1.5 times stronger than raising for the same average, so the rate leans
            // towards less overdial.
            if (averageOfWaitng > 1) {
                // we have calls waiting, we should probably
                // decrease overdialing
                current_overdial += -(readinessLeverage * Math.sqrt(averageOfWaitng) * 1.5) ;
            }

            // overdial should go at least to 1
            if (current_overdial < 1) {
                current_overdial = 1;
            }

            // overdial should NEVER go above 4
            if (current_overdial > 4) {
                current_overdial = 4;
            }

        }
    }



    @Override
    public String getModelName() {
        return "AdaptiveDialer";
    }

    @Override
    public String getShortName() {
        return "Adapt";
    }

    @Override
    public double getComputedOverdialingRate() {
        return current_overdial;
    }


    /*
     *  A module to keep track of the stats...
     */

    public void cleanOldStats(long since) {
        // Replaces the list with a new one; snapshots older than the given time are dropped.
        recentQStats = fetchStats(since);
    }

    /**
     * The cutoff is inclusive. Returns a new list, so callers may change it without touching
     * recentQStats.
     */
    public List<QStats>fetchStats(long since) {
        List<QStats> recent = new ArrayList<>(100);
        for (QStats qs: recentQStats) {
            if (qs.now >= since)
                recent.add(qs);
        }
        return recent;
    }

    static class QStats {
        public long now;
        public AbstractQueueState qState;

        public static QStats build(long now, AbstractQueueState qstate) {
            QStats q = new QStats();
            q.now = now;
            q.qState = qstate;
            return q;
        }
    }


}
