package ch.garlevan.oss.slicedbread;

/**
 * Polls stopWhenTrue() until it holds or a maximum time has passed.
 */
public abstract class WaitOnEvent {

    private long waitTime = 0;

    public abstract boolean stopWhenTrue();

    /**
     * Blocks, checking every pollMs ms, for at most maxMs ms (an interrupt also ends the wait).
     * Returns whether the event came; getWaitTime() then tells the ms spent, which is at least
     * maxMs on a timeout.
     */
    public boolean wait(int pollMs, int maxMs) {
        long start = System.nanoTime();
        while (true) {
            waitTime = (System.nanoTime() - start) / 1000000L;
            if (stopWhenTrue()) {
                return true;
            }
            if (waitTime >= maxMs || Thread.currentThread().isInterrupted()) {
                return false;
            }
            SbTools.sleep(Math.min(pollMs, maxMs - waitTime));
        }
    }

    public long getWaitTime() {
        return waitTime;
    }
}
