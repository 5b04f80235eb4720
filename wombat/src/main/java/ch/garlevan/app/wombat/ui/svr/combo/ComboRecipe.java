/*
 * Base for combo sources: subclasses produce the entry list, and fetchComboAsSet copies it into a
 * ComboSet.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.tpf.gwt.shared.containers.ComboEntry;
import ch.garlevan.tpf.gwt.shared.containers.ComboSet;

import java.util.List;

import org.hibernate.Session;

/**
 *
 * Base class. Defines the minimum to fetch a combo
 */
public abstract class ComboRecipe {

    /**
     * Set by the caller before fetching; only query-backed recipes read it.
     */
    public Session hibSession = null;

    public abstract List<ComboEntry> fetchCombo();

    public ComboSet fetchComboAsSet() {
        ComboSet cs = new ComboSet();
        // Entries are added in the order the subclass returns them.
        List<ComboEntry> l = fetchCombo();
        for (ComboEntry ce : l) {
            cs.addEntry(ce);
        }
        return cs;
    }
}
