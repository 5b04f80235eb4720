/*
 * Runs queued jobs that arrive on its console mailbox: HTTP requests, e-mails and autorunnable
 * messages. run drains the mailbox on each pass, hands every message to processMessage and then
 * sleeps 100 ms; a stop request ends it at once. processMessage chooses the handler by message
 * type and times each kind with its own timer from the shared metrics registry.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.messages.MsgHttpRequest;
import ch.garlevan.app.wombat.messages.MsgSendEmail;
import ch.garlevan.app.wombat.messages.autorun.AutorunnableMessage;
import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.TaskProcess;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import it.garlevan.tpf.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WombatHelperProcess extends TaskProcess {

    final static Logger logger = LoggerFactory.getLogger(WombatHelperProcess.class);

    PID myOwnPid = null;
    MessagingConsole myConsole = null;

    public String jdbcUri = "";
    public String jdbcDriver = "";

    final MetricRegistry registry = ServletContextTracker.getMetricsRegistry();
    /**
     * Timers are named under wd-hlp; each counts calls as well as durations.
     */
    final Timer m_tmr_http = registry.timer(MetricRegistry.name("wd-hlp", new String[]{"http"}));
    final Timer m_tmr_email = registry.timer(MetricRegistry.name("wd-hlp", new String[]{"email"}));
    final Timer m_tmr_autor = registry.timer(MetricRegistry.name("wd-hlp", new String[]{"autorun"}));
    
    public void run() {
        myOwnPid = getOwnPid();

        logger.info(" Im here as " + getProcessDescription()
            + " (son of " + getParentDescription() + ")");

        myConsole = getConsole();
        long myLoops = 1;
        try {
            while (true ) {
                logger.trace("Helper looping - ");

                Object obj = null;
                Msg msg;
                do {
                    msg = myConsole.receive(myOwnPid, 0);
                    if (msg instanceof MsgPleaseStop) {
                        logger.warn("Shutdown because of " + msg);
                        // Returns without reading further, so messages queued behind the stop
                        // request are never processed.
                        return;
                    } else if (msg != null) {
                        processMessage(msg);
                    }
                } while (msg != null);
                SbTools.sleep(100);                
            }
        } catch (Throwable thr) {
            logger.error(U.stringifyException(thr));
            // Any throwable escaping processMessage ends the loop; it is logged and rethrown from
            // run as an unchecked exception.
            throw new IllegalThreadStateException(U.stringifyException(thr));
        }        
    }

    // -------------------------------------------
    
    public void processMessage(Msg m) {
        if (m instanceof MsgHttpRequest) {
            Timer.Context ctx = m_tmr_http.time();         
            try {
                ((MsgHttpRequest) m).runHttpTransaction();
            } catch (Throwable t) {
                logger.error("Error processing {}", m, t);
            }
            // Called after the catch, so requests that fail are still timed.
            ctx.stop();
        } else if (m instanceof MsgSendEmail) {
            Timer.Context ctx = m_tmr_email.time();
            try {
                ((MsgSendEmail)m).send();
            } catch(Throwable t) {
                logger.error("Error processing {}", m, t);
            }
            ctx.stop();
        } else if (m instanceof AutorunnableMessage) {
            Timer.Context ctx = m_tmr_autor.time();
            AutorunnableMessage am = (AutorunnableMessage) m;
            // The message receives this process's JDBC settings before it runs; it is not wrapped
            // in a catch here, so anything it throws reaches run's handler.
            am.setupJdbcEnvironment(jdbcDriver, jdbcUri);
            am.processSafely();
            ctx.stop();
        } else if(m != null) {
            logger.error("Received unknown message: {}", m);
        }
    }
}
