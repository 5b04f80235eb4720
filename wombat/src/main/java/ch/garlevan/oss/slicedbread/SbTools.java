package ch.garlevan.oss.slicedbread;

/**
 * Small helpers for processes.
 */
public class SbTools {

    /**
     * Thread.sleep without the checked exception: an interrupt ends the sleep early and is kept
     * in the thread's interrupt flag.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
