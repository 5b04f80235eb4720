package ch.garlevan.app.wombat.dialer.predictive;

import ch.garlevan.app.wombat.dialer.containers.HopperCall;

import java.util.List;

/**
 * One instance holds state between cycles, such as the adaptive statistics and the last values
 * tracked, so it is kept per user rather than shared.
 */
public interface PredictiveBrain {


    /**
     * This method will be called periodically from the Wombat engine:
     * - The list of HopperCalls corresponds to the most recent list
     * - qstat is a very basic snapshot of the queue status
     * - The model has to decide what's the best choice for this particular spinet
     *
     * @param now : the current timestamp
     * @param lcalls : the most recent list of live calls
     * @param qstat : most recent queue status (including agent states)
     * @param requestedOverdialingRate : overdial rate configured on the UI
     * @param allowableWaitingCallsBreak : maximum threshold for excess waiting calls.
     *                                   Dialer should stop if more calls are waiting than this
     *                                   This value should be considered a 'hard limit'
     *                                   Over this value there is very likely a paused campaign
     */
    int predict(long now,
                List<HopperCall> lcalls,
                AbstractQueueState qstat,
                double requestedOverdialingRate,
                int allowableWaitingCallsBreak);


    /**
     * Call predict AND track that prediction between runs.
     * This method should be used on all implementations
     * Warning: this is going to count prediction even if then not
     * really used by the calling entity.
     *
     */
    int predictAndTrack(long now,
               List<HopperCall> lcalls,
               AbstractQueueState qstat,
               double requestedOverdialingRate,
               int allowableWaitingCallsBreak);





    /**
     * At the start of a prediction cycle the list of calls is called.
     *
     * This is useful to:
     * - recompute any error if the previous prediction didn't fill all required calls
     * - anything else useful
     *
     */
    void update(List<HopperCall> lcalls);


    // For UI
    String getModelName();
    String getShortName();

    /**
     * Gives the rate last passed to predictAndTrack, not the rate actually used once the adaptive
     * factor is applied.
     */
    double getManualOverdialingRate();
    double getComputedOverdialingRate();
}
