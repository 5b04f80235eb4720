/*
 * Describes one queue log line: a verb from Verbs, the queue, the agent, the call's unique id and
 * three free parameters. build sets the addresses and then each field through its setter, and the
 * getters and toString read them back.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

public class MsgWriteQLog extends MsgCustom {

    /**
     * UNDEFINED is the value held by a message whose verb was never set.
     */
    public enum Verbs {
        UNDEFINED, INFO, ENTERQUEUE, CONNECT, CALLOUTBOUND, COMPLETEAGENT, ABANDON, CALLSTATUS
    }

    private Verbs verbo = Verbs.UNDEFINED;
    /**
     * Text fields start as empty strings, so toString on an unfilled message prints blanks rather
     * than null. The setters store whatever they are given, null included.
     */
    private String queue = "";
    private String agent = "";
    private String uniqueid = "";
    private String parm0 = "";
    private String parm1 = "";
    private String parm2 = "";

    /**
     * Prints the unique id first, then queue, agent and verb, then the three parameters joined by
     * bars; for example, parameters "a", "b" and "" print as P:a|b|.
     */
    public String toString() {
        return super.toString() + " MsgWriteQLog  U:" + getUniqueid() + " Q:" + this.getQueue()
                + " A:" + this.getAgent() + " V:" + getVerbo() + " P:" + getParm0() + "|" + getParm1() + "|" + getParm2();
    }

    /**
     * Each line-field argument is passed to the setter of the same name.
     */
    public static MsgWriteQLog build(PID me, PID he, String uniqueid,
            Verbs verbo, String queue, String agent,
            String parm0, String parm1, String parm2, String filename) {

        MsgWriteQLog m = new MsgWriteQLog();
        m.setRecipients(me, he);

        m.setUniqueid(uniqueid);
        m.setQueue(queue);
        m.setAgent(agent);
        m.setVerbo(verbo);
        m.setParm0(parm0);
        m.setParm1(parm1);
        m.setParm2(parm2);

        return m;
    }

    public Verbs getVerbo() {
        return verbo;
    }

    public void setVerbo(Verbs verbo) {
        this.verbo = verbo;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String getParm0() {
        return parm0;
    }

    public void setParm0(String parm0) {
        this.parm0 = parm0;
    }

    public String getParm1() {
        return parm1;
    }

    public void setParm1(String parm1) {
        this.parm1 = parm1;
    }

    public String getParm2() {
        return parm2;
    }

    public void setParm2(String parm2) {
        this.parm2 = parm2;
    }



}
