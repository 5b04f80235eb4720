/*
 * Base for jobs polled from a loop: runIfNecessary calls run once more than runEveryMs has passed
 * since lastRun. startImmediately and startDelayed set the period and decide when the first run
 * happens. stateTracker, console and pMyself are public and are used by sendMessage and by
 * subclasses, so they must be set before the first run.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.dialer.WombatStateTracker;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import it.garlevan.tpf.U;

import java.util.Date;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunAfterSomeTime {

    public final static Logger logger = LoggerFactory.getLogger(RunAfterSomeTime.class);
    private long runEveryMs  = 0;
    private long lastRun     = 0;

    public WombatStateTracker stateTracker = null;
    public MessagingConsole console = null;
    public PID pMyself = null;


    public void startImmediately(int nEveryMs) {
        setRunEveryMs(nEveryMs);
        /* This ensures that it will run at the next check */
        lastRun = 0;
    }

    /**
     * Example: startDelayed(60000) sets lastRun to now, so the first run comes once more than
     * 60000 ms have passed.
     */
    public void startDelayed(int nEveryMs) {
        setRunEveryMs(nEveryMs);
        /* This waits a full period before the first run */
        lastRun = System.currentTimeMillis();
    }


    public void runIfNecessary(Session s) {
        // The comparison is strict and lastRun is set only after run returns, so the period counts
        // from the end of a run; if run throws, lastRun is unchanged and the next check tries
        // again.
        if (System.currentTimeMillis()-lastRun>getRunEveryMs()) {
            logger.trace("Running RunIfNecessary....");
            run(s);
            lastRun = System.currentTimeMillis();
        }
    }

    public abstract void run(Session s);


    // Utility function
    public void sendMessage(AstServer rcpt, Msg m) {

        // Send to running manager for that AstServer
        PID p = stateTracker.getPidForAstServer(rcpt);
        // With no PID for the server the message is dropped and only an error is logged.
        if (p!=null) {
            m.setRecipients(pMyself, p);
            console.send(m);
        } else {
            logger.error("CANNOT SEND to " + rcpt + " Msg:" + m);
        }
    }


    //
    // Getters/Setters
    //

    public long getRunEveryMs() {
        return runEveryMs;
    }

    public void setRunEveryMs(long runEveryMs) {
        // This only moves lastRun while it is still zero; startImmediately and startDelayed
        // overwrite lastRun right after calling here, so the change lasts only when this setter is
        // called on its own.
        if (lastRun==0) {
            lastRun = System.currentTimeMillis() - (U.randomInt(0,(int)runEveryMs));
        }
        this.runEveryMs = runEveryMs;
    }

    public String debugInfo() {
        // Before any run, lastRun is 0 and prints as the epoch date.
        Date d = new Date(lastRun);
        StringBuilder sb = new StringBuilder();
        sb.append("Run every: ").append(runEveryMs).append("\n");
        sb.append("Last run: ").append(d.toString()).append("\n");
        return sb.toString();
    }




}
