package ch.garlevan.tpf.gwt.shared.containers;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to quickly build a bunch of counters indexed by a string.
 * 
 * This is a very handy shortcut in repetitive situations.
 */
public class StringCounter {

    /**
     * A key that has never been counted is absent, not zero. A null key works as an ordinary key,
     * since HashMap allows it.
     */
    Map<String,Integer> vals = new HashMap<String,Integer>();

    public void inc(String key) {
        add(key,1 );
    }

    public void add(String key, int value) {
        int existingValue = 0;
        // On the first add the count starts from 0, so add("a", 2) on an empty counter stores 2.
        if ( vals.containsKey(key) ) {
            existingValue = vals.get(key).intValue();
        }
        vals.put(key, existingValue+value);
    }

    /**
     * Return the counters as a HashMap, which can also be directly used in formatting
     */
    public Map<String, Integer> asMap() {
        // This is the live map, not a copy.
        return vals;
    }

}
