package ch.garlevan.tpf.gwt.shared.containers;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to quickly build a bunch of counters indexed by an enum.
 * 
 * This is a very handy shortcut in repetitive situations.
 */
public class EnumCounter<ENUM extends Enum> {

    /**
     * A key that has never been counted is simply absent, not stored as zero.
     */
    Map<ENUM,Integer> vals = new HashMap<ENUM,Integer>();

    public void inc(ENUM key) {
        add(key,1 );
    }

    public void add(ENUM key, int value) {
        int existingValue = 0;
        // On the first add the count starts from 0, so add(k, 5) on a new key stores 5. Negative
        // values lower the count.
        if ( vals.containsKey(key) ) {
            existingValue = vals.get(key).intValue();
        }
        vals.put(key, existingValue+value);
    }

    /**
     * Return the counters as a HashMap, which can also be directly used in formatting
     */
    public Map<ENUM, Integer> asMap() {
        // This hands back the live map, not a copy, so later inc calls show up in it.
        return vals;
    }

}
