/*
 * Collects the response blocks gathered for one AMI action id, together with the action's state,
 * its start and finish times, and the lowest sequence id seen among the blocks; event lookups scan
 * the list in order for the first block whose event name matches.
 */
package ch.garlevan.app.wombat.AMI.Containers;

import ch.garlevan.app.wombat.ui.shared.enums.AmiCallEvt;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder to incapsulate a list of blocks of responses.
 *
 */
public class ResponseBlocks {

    public BlockResponseState blockState = BlockResponseState.IN_PROGRESS;
    public String actionId = "";
    public String closingBlock = "";
    public long startedAt = 0;
    public long finishedAt = 0;
    public long staleAfter = 0;
    public long minSequenceId = 0;
    public List<AsteriskResponseBlock> l = new ArrayList<>();

    public void add(AsteriskResponseBlock ab) {
        // The first block seeds the minimum; without this, the initial 0 would stay the minimum
        // whenever sequence ids are positive. Later blocks can only lower it.
        if (l.isEmpty()) minSequenceId = ab.getSequenceId();

        l.add(ab);

        if (minSequenceId > ab.getSequenceId())
            minSequenceId = ab.getSequenceId();

    }

    public List<AsteriskResponseBlock> asList() {
        return this.l;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ResponseBlocks: ").append(actionId).append(" - S:").append(blockState).append(" ").append(getTimeToComplete()).append("ms \n");
        for (int i = 0; i < l.size(); i++)
            sb.append(l.get(i).toString());
        return sb.toString();
    }

    public long getTimeToComplete() {
        long delta = finishedAt - startedAt;
        // Unfinished timings are clamped: finishedAt still 0 with startedAt 1500 gives -1500,
        // which is reported as 0.
        if (delta > 0) return delta;
        else return 0;
    }


    private AsteriskResponseBlock getEvent(String evtName) {
        for (int i = 0; i < l.size(); i++) {
            AsteriskResponseBlock b = l.get(i);
            // Matches the event name ignoring case; the first matching block wins, and null means
            // none matched.
            if (evtName.equalsIgnoreCase(b.getEvent()))
                return b;
        }
        return null;
    }

    public AsteriskResponseBlock getEvent(AmiCallEvt evt) {
        // Looks up by the enum constant's name, compared ignoring case.
        return getEvent(evt.name());
    }
}
