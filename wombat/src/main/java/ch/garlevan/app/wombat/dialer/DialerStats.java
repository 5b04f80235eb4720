/*
 * Counts dialer loops and adds up the milliseconds between consecutive updateCycle calls, starting
 * in the COLD_BOOT state.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.ui.shared.enums.DialerState;

/**
 * Handle some stats
 */
public class DialerStats {
    DialerState state = DialerState.COLD_BOOT;

    long dialer_start = 0l;
    int msgSent = 0;
    int msgReceived = 0;

    long n_loops = 0l;
    long tot_loop_time = 0l;
    private long last_cycle_at = 0l;

    public void updateCycle() {
        long l = System.currentTimeMillis();
        // The first call only stamps the time; calls at 1000 and 1250 give n_loops 1 and
        // tot_loop_time 250.
        if (last_cycle_at > 0l) {
            long diff = l - last_cycle_at;
            n_loops++;
            tot_loop_time += diff;
        }
        last_cycle_at = l;
    }
}
