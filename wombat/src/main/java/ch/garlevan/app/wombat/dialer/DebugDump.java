package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface and utilities to make Wombat easily "easy" to debug
 */
public interface DebugDump {

    public List<DebugItem> dump();


    /**
     * Utilities: pass a list of stuff that may implement Debug dump and
     * let the tools work on their own
     */
    class DebugDumper {
        /**
         * Flattens a mixed list: DebugDump items contribute their own items, nulls become a "?"
         * entry, anything else becomes class name plus toString.
         */
        public static List<DebugItem> dumpAll(List<?> list) {
            List<DebugItem> l = new ArrayList<>();
            for (Object o: list) {
                if (o == null) {
                    l.add(DebugItem.build("?", "Null object"));
                    continue;
                }
                if (o instanceof DebugDump) {
                    l.addAll( ((DebugDump)o).dump() );
                } else {
                    l.add(DebugItem.build(o.getClass().getSimpleName(), o.toString()));
                }
            }
            return l;
        }

        /**
         * Wraps one description/value pair in a list; data must not be null.
         */
        public static List<DebugItem> dumpSingleItem(String description, CharSequence data) {
            List<DebugItem> l = new ArrayList<>();
            l.add(DebugItem.build(description, data.toString()));
            return l;
        }
    }

}
