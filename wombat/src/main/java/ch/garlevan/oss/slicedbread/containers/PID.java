package ch.garlevan.oss.slicedbread.containers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Immutable process id: a unique number plus the description it was registered under. Two PIDs
 * are equal when their numbers are equal.
 */
public final class PID {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id;
    private final String descr;

    public PID(String descr) {
        this.id = NEXT_ID.incrementAndGet();
        this.descr = descr;
    }

    private PID(long id, String descr) {
        this.id = id;
        this.descr = descr;
    }

    /**
     * A fresh PID described as prefix-number, e.g. "API-17".
     */
    public static PID getNextPid(String prefix) {
        long id = NEXT_ID.incrementAndGet();
        return new PID(id, prefix + "-" + id);
    }

    public String getDescr() {
        return descr;
    }

    @Override
    public String toString() {
        return descr;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PID) && ((PID) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
