package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.ui.shared.WithEventTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple event logging system that keeps events in memory for a specific time frame.
 */
public class RamBasedLog {


    public static class Singleton {
        private static RamBasedLog instance = new RamBasedLog();

        public static RamBasedLog get() {
            return instance;
        }
    }


    /**
     * Maximum time to keep the messages in memory. Even if not read.
     */
    private long MAX_LENGTH = 30 * 1000; // 30 seconds

    /**
     * do not "sync" this or even make it "volatile" (as in concurrency).
     * the whole every object is already accessed on a "syncronised" methods basis.
     */
    private List<WithEventTime> logs = new ArrayList<>();

    private static Comparator cmpEvtTimeAscending = new Comparator<WithEventTime>() {
        public int compare(WithEventTime o1, WithEventTime o2) {
            return Long.compare(o1.getTimestamp(), o2.getTimestamp());
        }
    };

    /**
     * Synchronise calls to this method
     *
     * @param keepLast reference time; messages older than MAX_LENGTH before it are dropped
     * @return always -1
     */
    protected synchronized int compact(long keepLast) {
        // Keeps only events at or after keepLast minus 30 seconds; with keepLast 100000, events
        // before 70000 are dropped.
        List<WithEventTime> keep = read(keepLast - MAX_LENGTH);

        // read's result is copied into a new list before replacing logs.
        List<WithEventTime> toKeep = new ArrayList<>(keep.size());
        toKeep.addAll(keep);
        logs = toKeep;

        return -1;
    }

    public int compact() {
        return compact(System.currentTimeMillis());
    }

    /**
     * ts is not used; events are ordered by their own timestamps. Every element is checked before
     * any is added, so one bad element leaves the log unchanged.
     */
    protected synchronized void enqueue(long ts, Collection toEnqueue) {
        if (toEnqueue.isEmpty()) return;

        for (Object o : toEnqueue) {
            if (!(o instanceof WithEventTime)) {
                throw new IllegalArgumentException("All objects must implement WithEventTime: " + o.toString());
            }
        }
        logs.addAll(toEnqueue);
    }

    public void enqueue(Collection toEnqueue) {
        enqueue(System.currentTimeMillis(), toEnqueue);
    }

    public void enqueueOne(WithEventTime e) {
        Collection<WithEventTime> l = new ArrayList<>(1);
        l.add(e);
        enqueue(l);
    }

    public synchronized List<WithEventTime> read(long startTime) {
        // The list is sorted on each read because enqueue appends in any order and binarySearch
        // needs ascending timestamps.
        Collections.sort(logs, cmpEvtTimeAscending);
        int idx = Collections.binarySearch(logs, new WithEventTime() {
            public long getTimestamp() {
                return startTime;
            }
        }, cmpEvtTimeAscending);

        List<WithEventTime> sub = null;
        if (idx >= 0) {
            sub = logs.subList(idx, logs.size());
        } else {
            // With no exact match, -idx - 1 is the insertion point, the first event later than
            // startTime; e.g. idx -3 gives position 2.
            sub = logs.subList(-idx - 1, logs.size());
        }
        // The returned list is a copy, so later changes to logs do not affect it.
        return Collections.unmodifiableList(new ArrayList<>(sub));
    }

    public List<WithEventTime> readAll() {
        return read(0);
    }

}
