/*
 * Hands out int sequence numbers from one shared, time-seeded counter that wraps within a fixed
 * range.
 */
package ch.garlevan.app.wombat.dialer.containers;

/**
 * A sequential number generator.
 */
public class SequentialCtr {

    static private SeqImpl seqImpl = null;

    static {
        seqImpl = new SeqImpl();
        seqImpl.setup( System.currentTimeMillis(), 1000, Integer.MAX_VALUE - 1000);
    }

    static public int next() {
        return seqImpl.getVal();
    }


    static public class SeqImpl {

        int current = 1;
        int min = 1000;
        int max = Integer.MAX_VALUE - 1;

        public synchronized void setup(long aval, int aMin, int aMax) {
            if (aMin >= aMax-1)
                throw new IllegalArgumentException("Sequenze: min:" + aMin + " max:" + aMax);

            min = aMin;
            max = aMax;
            // Seeds the offset from aval modulo the span, minus one, so the first getVal yields
            // min plus that remainder.
            current = (int)(aval % (max - min) ) -1;
        }

        public synchronized int getVal() {
            current++;
            // Values run from min to max inclusive and then wrap: with min 1000 and max 1005 the
            // sequence goes 1004, 1005, 1000.
            if (current > (max - min))
                current = 0;
            return current + min;
        }
    }

};
