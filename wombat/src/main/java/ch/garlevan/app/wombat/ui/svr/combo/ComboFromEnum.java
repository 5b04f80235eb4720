/*
 * A combo recipe that lists the constants of an enum class, with no database access.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.tpf.gwt.shared.containers.ComboEntry;

import java.util.ArrayList;
import java.util.List;

/**
 *   Writes a combo table fetching the data from an enum
 */
public class ComboFromEnum extends ComboRecipe {

    /**
     * c must be an enum class; otherwise getEnumConstants returns null and fetchCombo fails in its
     * loop.
     */
    public static ComboFromEnum build(Class c) {
        ComboFromEnum cfe = new ComboFromEnum();
        cfe.setClass(c);
        return cfe;
    }

    Class enumBase = null;

    public ComboFromEnum() {
    }

    public void setClass(Class c) {
        enumBase = c;
    }

    @Override
    public List<ComboEntry> fetchCombo() {
        List<ComboEntry> l = new ArrayList<ComboEntry>();

        // Constants come in declaration order; the key is name() and the label is toString(),
        // which match unless the enum overrides toString.
        Enum vals[] = (Enum[]) enumBase.getEnumConstants();
        for (Enum e : vals) {
            l.add(ComboEntry.build(e.name(), e.toString()));
        }
        return l;
    }

}
