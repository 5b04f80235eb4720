/*
 * Keeps an integer total per string key in a hash map. update adds an amount to a key, 1 by
 * default, and treats a missing key as 0. asStrings renders each entry as prefix, key, ": " and
 * value, sorted as whole strings.
 */
package ch.garlevan.app.wombat.ui.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gestisce delle statistiche in modo generico. Consente di aumentare un valore
 * dato un stringa di identificazione.
 */
public class StringCounter {

    Map<String, Integer> vals = new HashMap<>();

    public int update(String key, int byHowMuch) {
        int prev = 0;
        if (vals.containsKey(key)) {
            prev = vals.get(key);
        }
        vals.put(key, prev + byHowMuch);
        // This returns the total from before the addition, so the first update of a key returns 0.
        return prev;
    }    
    
    public int update(String key) {
        return update(key, 1);
    }
    
    public List<String> asStrings(String prefix) {
        List<String> ret = new ArrayList<>();
        for (String ky: vals.keySet() ) {
            String line = prefix + ky + ": " + vals.get(ky);
            ret.add(line);
        }
        Collections.sort(ret);
        return ret;
    }

}
