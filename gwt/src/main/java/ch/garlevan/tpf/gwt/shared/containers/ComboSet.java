/*
 * Holds a named, ordered list of value/display entries plus a default value, serializable for GWT
 * RPC. Entries keep insertion order until sortByDisplay reorders the list in place, and
 * flattenDisplay returns the display strings in the current order, so sort first to get sorted
 * labels.
 */
package ch.garlevan.tpf.gwt.shared.containers;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A collection of combo entries
 */
public class ComboSet implements IsSerializable {

    public String comboName = "";
    public String defaultValue = "";

    public List<ComboEntry> items = new ArrayList<ComboEntry>();
    
    public void addEntry( ComboEntry i ) {
        items.add(i);
    }

    /** 
     * unwrap to display items only. Used in user interfaces.
     */
    public List<String> flattenDisplay() {
        List<String> lS = new ArrayList<String>();
        for (ComboEntry ce : items )
            lS.add( ce.display );
        return lS;
    }

    /**
     * Order the elements by their display field
     */
    public void sortByDisplay(final boolean ascending) {
        Collections.sort(items, new Comparator<ComboEntry>() {
            @Override
            public int compare(ComboEntry o1, ComboEntry o2) {
                // Multiplying by -1 reverses the natural String order; equal displays keep their
                // prior order because the sort is stable.
                return (ascending?1:-1)*o1.display.compareTo(o2.display);
            }
        });
    }
}
