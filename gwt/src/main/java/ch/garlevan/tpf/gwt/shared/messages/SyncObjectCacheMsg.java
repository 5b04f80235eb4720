package ch.garlevan.tpf.gwt.shared.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Informs the components with a synch message when an object for which
 * they hold a cache changes.
 *
 */
@SuppressWarnings("serial")
public class SyncObjectCacheMsg extends TpfMsg {


    /**
     * Always returns a one-element list holding toString(), which gives the status and message.
     */
    public List<String> asReadableForDebug() {
        List<String> a= new ArrayList<String>();
        a.add(this.toString());
        return a;
    }

}
