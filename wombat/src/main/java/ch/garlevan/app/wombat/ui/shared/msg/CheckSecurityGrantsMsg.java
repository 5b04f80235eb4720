/*
 * Builds a request listing the security keys to check, addressed to a panel and handled by the
 * processor named by getProcessor.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class CheckSecurityGrantsMsg extends TpfMsg implements IsSerializable {

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.api.CheckSecurityGrantsProcessor";
    }

    /**
     * Stays null until build replaces it with the filtered list.
     */
    public List<String> lKeysToCheck = null;

    public static CheckSecurityGrantsMsg build(String toPanel, String... keysToCheck) {
        CheckSecurityGrantsMsg out = new CheckSecurityGrantsMsg();

        out.toPanel = toPanel;
        out.lockUntilComplete = true;
        // Null and blank keys are dropped and the rest trimmed, e.g. (" a ", "", null, "a") gives
        // ["a", "a"], since duplicates are kept.
        List<String> keys = new ArrayList<String>();
        for (String k : keysToCheck) {
            if (k != null && k.trim().length() > 0) {
                keys.add(k.trim());
            }
        }

        // Wrapped read-only, so any later add on the message's list throws instead of changing it.
        out.lKeysToCheck = Collections.unmodifiableList(keys);
        return out;
    }

}
