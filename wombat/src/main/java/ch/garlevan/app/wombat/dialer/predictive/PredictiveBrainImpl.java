/*
 * Base class for the dialing models: subclasses supply predict and the model name, while this
 * class wraps predict so that each prediction's time, call count and manual rate are kept. It also
 * gives defaults for update, the short name and the computed rate.
 */
package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.dialer.containers.HopperCall;

import java.util.List;

public abstract class PredictiveBrainImpl implements PredictiveBrain {


    // Internal Debug Info and anti-dup
    long    lastCalled = 0;
    int     lastOpenCalls = 0;
    int     lastRequested = 0;
    double  lastManualODRate = 1.0;


    /**
     *  This implementation will continuously update the (probably)
     *  adaptive model. This function is a wrapper around predict
     *
     */
    public int predictAndTrack(
            long now,
            List<HopperCall> lcalls,
            AbstractQueueState qstat,
            double requestedOverdialingRate,
            int allowableWaitingCallsBreak) {

         // The subclass's predict runs first; only then are the timestamp, open-call count and
         // manual rate of this run recorded, so they always describe the prediction just returned.
         lastRequested = predict(now, lcalls, qstat, requestedOverdialingRate, allowableWaitingCallsBreak);

        lastCalled = now;
        lastOpenCalls = lcalls.size();
        lastManualODRate = requestedOverdialingRate;
        return lastRequested;
    }

    public void update(List<HopperCall> lcalls) {

    }


    public String getShortName() {
        return getModelName();
    }

    @Override
    public double getManualOverdialingRate() {
        // Returns the rate passed to the last predictAndTrack call, or 1.0 before the first one.
        return lastManualODRate;
    }

    /**
     * Fixed at 1 here; AdaptiveDialer overrides this to report its adjusted overdial factor.
     */
    @Override
    public double getComputedOverdialingRate() {
        return 1;
    }


}
