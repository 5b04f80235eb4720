/*
 * Pairs a queue log line with the Asterisk server id and run id it belongs to. build fills the two
 * ids and wraps the line fields in a MsgWriteQLog built with null sender and recipient, so the
 * inner message carries data here rather than addresses.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgWriteQlogForClosedCalls extends MsgCustom {

    public int asteriskId = 0;
    public int runId = 0;

    public MsgWriteQLog container = null;

    public static MsgWriteQlogForClosedCalls build(PID me, PID he,
            int asteriskId, int runId,
            String uniqueid, MsgWriteQLog.Verbs verb,
            String queue, String agent,
            String parm0, String parm1, String parm2,
            String filename) {


        MsgWriteQlogForClosedCalls m = new MsgWriteQlogForClosedCalls();
        m.setRecipients(me, he);
        m.asteriskId = asteriskId;
        m.runId = runId;

        m.container = MsgWriteQLog.build(null, null, uniqueid, verb, queue, agent, parm0, parm1, parm2, filename);
        return m;
    }
}
