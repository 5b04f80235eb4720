/*
 * Request over a list of integer run ids. build stores that list, sets the target panel and sets
 * lockUntilComplete true, and it leaves statsOut, a list of CounterTableDTO, null until it is
 * assigned.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import ch.garlevan.app.wombat.ui.shared.dto.CounterTableDTO;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class RepStatsByRecallMsg extends TpfMsg implements IsSerializable {

    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.rep.RepStatsByRecallProcessor";
    }

    public static RepStatsByRecallMsg build(String toPanel, List<Integer> runsToConsider) {
        RepStatsByRecallMsg m = new RepStatsByRecallMsg();
        m.toPanel = toPanel;
        m.lockUntilComplete = true;
        // The run id list is kept by reference, not copied.
        m.runsToConsider = runsToConsider;
        return m;
    }

    public List<Integer> runsToConsider = null;
    public List<CounterTableDTO> statsOut = null;
}
