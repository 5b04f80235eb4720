/*
 * Supervises three child processes on the messaging console (helper, logger and dialer),
 * registering each under a fixed name with itself as parent and passing each the same JDBC
 * settings. The run loop drains its mailbox, reacts to stop, ended, started, crashed and
 * deliberate-crash messages, then sleeps one second before polling again. A crash report is
 * written to syslog and sent once per distinct error to a remote notification endpoint with
 * license and system data. When restartOnCrashes is set, a crash also re-registers any child name
 * the console no longer knows. Shutdown stops the children one at a time, waiting for each to
 * leave the console.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.messages.MsgCrashProcess;
import ch.garlevan.app.wombat.ui.shared.enums.WbtSyslogEnum;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.TaskProcess;
import ch.garlevan.oss.slicedbread.WaitOnEvent;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessEnded;
import ch.garlevan.oss.slicedbread.messages.common.MsgProcessStarted;
import ch.garlevan.oss.slicedbread.messages.error.MsgErrProcessDied;

import it.garlevan.tpf.U;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.LicState;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WombatDialerWatchdog extends TaskProcess {

    static Logger logger = LoggerFactory.getLogger(WombatDialerWatchdog.class);

    /**
     * PIDs returned by registration in startChildren; stopChildren hands them to stopChildAndWait,
     * which sends nothing for one still null.
     */
    PID watchdogPid = null;
    PID wombatPid = null;
    PID helperPid = null;
    PID loggerPid = null;

    MessagingConsole myConsole = null;
    /**
     * Set by a stop request or a child-ended message and checked only after the mailbox is
     * drained, so messages already queued are still handled before the loop breaks.
     */
    private boolean boCloseProcess = false;


    // -------------------------------
    // Configuration
    public String jdbcDriver = "";
    /**
     * Copied into each child when it is created, so a later change reaches only children started
     * afterwards; jdbcURI is also passed to LogSyslog.
     */
    public String jdbcURI = "";
    /**
     * When false, a crash is still logged and reported but no child is restarted.
     */
    public boolean restartOnCrashes = true;


    // -------------------------------
    // Error management
    String lastMsg = "";
    /**
     * lastMsg holds the text of the last error reported; nErrorsSkipped counts identical repeats
     * since then.
     */
    int nErrorsSkipped = 0;

    // -------------------------------
    // Main run
    @Override
    public void run() {
        // The own PID is needed before startChildren, which registers every child with it as
        // parent.
        watchdogPid = getOwnPid();

        logger.info(" Im here as " + getProcessDescription()
            + " (son of " + getParentDescription() + ")");

        myConsole = getConsole();
        startChildren();

        try {
            while (true) {
                logger.trace("Wombat Watchdog Looping ");

                Object obj = null;
                Msg msg;
                do {
                    // The inner loop ends only when receive returns null, so every queued message
                    // is handled before the one-second sleep.
                    msg = myConsole.receive(watchdogPid, 0);
                    if (msg instanceof MsgPleaseStop) {
                        // Blocks until each child has left the console or its 120 s limit passes,
                        // so a full stop can take up to six minutes.
                        stopChildren();
                    } else if (msg instanceof MsgProcessEnded) {
                        logger.warn("Watchdog: Child ended. Watchdog ending as well.");
                        // Any single child ending closes the watchdog; the other children are not
                        // asked to stop on this path.
                        boCloseProcess = true;
                        // Children have terminated (gracefully)
                    } else if (msg instanceof MsgProcessStarted) {
                        MsgProcessStarted cast = (MsgProcessStarted) msg;
                        logger.info("Watchdog: child started with PID " + cast.getFromPid());
                    } else if (msg instanceof MsgErrProcessDied) {
                        logger.error("Watchdog: A child crashed. Watchdog restarting children.");

                        // Receiving this messages mean that a child has crashed
                        // int can be restarted
                        MsgErrProcessDied errProcDied = (MsgErrProcessDied) msg;
                        // The full stack text becomes the repeat key in notifyErrorServer, while
                        // syslog gets only the cause's toString.
                        String errMsg = U.stringifyException(errProcDied.getCause());
                        logSyslog("Child crashed", errProcDied.getCause() + "");

                        notifyErrorServer(errMsg);
                        // startChildren registers only names the console no longer knows, so
                        // children still registered are left running.
                        if (restartOnCrashes)
                            startChildren();
                    } else if (msg instanceof MsgCrashProcess) {
                        // Caught by the outer handler below, which logs it and lets run return
                        // without stopping the children.
                        throw new IllegalArgumentException("Watchdog: Crashing now - oh my!");
                    }
                } while (msg != null);
                if (boCloseProcess) {
                    logger.warn("Watchdog: Clean shutdown. Bye-Bye!");
                    break;
                }
                // Messages wait up to this long before the next sweep.
                SbTools.sleep(1000);
            }
        } catch (Throwable th) {
            logger.error("Watchdog crash: " + U.stringifyException(th));
        }

    }

    /**
     * Stops children in the order helper, logger, dialer, each fully before the next, then marks
     * the watchdog for closing.
     */
    private void stopChildren() {
        // This will wait for all children to return!!
        stopChildAndWait("WombatHelper", helperPid);
        stopChildAndWait("WombatLogger", loggerPid);
        stopChildAndWait("WombatDialer", wombatPid);
        boCloseProcess = true;
    }

    /**
     * Sends a stop request, then polls until the console no longer finds the child's description,
     * for at most 120000 ms. A wait time at or above that limit is logged as a failed shutdown
     * with expected data loss; otherwise the time taken is logged. A null PID means the child was
     * never registered, so nothing is sent.
     */
    public void stopChildAndWait(String descr, PID pid) {
        if (pid != null) {
            logger.warn("Asking for closure of " + descr);
            myConsole.send(MsgPleaseStop.build(watchdogPid, pid));

            // Held in a final local so the anonymous WaitOnEvent can read it on every poll.
            final String pidDescription = pid.getDescr();
            WaitOnEvent waitOnEvent = new WaitOnEvent() {
                @Override
                public boolean stopWhenTrue() {
                    PID check = myConsole.findByDescription(pidDescription);
                    return (check == null);
                }
            };
            waitOnEvent.wait(10, 2 * 60000 /*120s max*/);
            if (waitOnEvent.getWaitTime() >= (2 * 60000)) {
                logSyslog("Shutdown FAILED: " + descr + " took " + waitOnEvent.getWaitTime() + "ms", pid + "");
                logSyslog("!!!Expect data loss: " + descr, pid + "");
            } else {
                logSyslog("Shutdown: " + descr + " took " + waitOnEvent.getWaitTime() + "ms", pid + "");
            }

        } else {
            logger.warn("Closing before having " + descr + " registered.");
        }
    }

    /**
     * For each of the names WD/WOMBAT_HELPER, WD/WOMBAT_LOGGER and WD/WOMBAT, a process is created
     * and registered only if whois finds none, and the returned PID is stored for later stops. One
     * summary line goes to syslog in every case; for a child already up it shows the PID stored at
     * its earlier start.
     */
    public void startChildren() {
        // Start children if needed.
        String mH;
        String mL;
        String mW;

        if (myConsole.whois("WD/WOMBAT_HELPER") == null) {
            WombatHelperProcess helper = new WombatHelperProcess();
            helper.jdbcDriver = jdbcDriver;
            helper.jdbcUri = jdbcURI;
            helperPid = myConsole.register(watchdogPid, "WD/WOMBAT_HELPER", helper);
            mH = "Child started: Helper " + helperPid;
        } else {
            mH = "Helper was already up " + helperPid;
        }

        if (myConsole.whois("WD/WOMBAT_LOGGER") == null) {
            WombatLoggerProcess lp = new WombatLoggerProcess();
            lp.jdbcDriver = jdbcDriver;
            lp.jdbcUri = jdbcURI;
            loggerPid = myConsole.register(watchdogPid, "WD/WOMBAT_LOGGER", lp);
            mL = "Child started: Logger " + loggerPid;
        } else {
            mL = "Logger was already up " + loggerPid;
        }

        if (myConsole.whois("WD/WOMBAT") == null) {
            WombatDialerProcess wombatProc = new WombatDialerProcess();
            wombatProc.jdbcDriver = jdbcDriver;
            wombatProc.jdbcURI = jdbcURI;
            wombatPid = myConsole.register(watchdogPid, "WD/WOMBAT", wombatProc);
            mW = "Child started: Wombat " + wombatPid;
        } else {
            mW = "Wombat was already up" + wombatPid;
        }
        logSyslog("Restarting ", mH + "|" + mW + "|" + mL);
    }

    // -------------------------------------------------

    private void notifyErrorServer(String errMsg) {
        // Do not send events too often!
        if (errMsg.equalsIgnoreCase(lastMsg)) {
            // Example: errors A, A, A, B send A once, log repeat counts 1 and 2, then send B and
            // reset the count to 0; matching ignores case.
            nErrorsSkipped++;
            logger.error("--- Error condition repeated " + nErrorsSkipped + " times");
            return;
        } else {
            nErrorsSkipped = 0;
            // lastMsg is updated before sending, so a send that fails still suppresses its
            // repeats.
            lastMsg = errMsg;
        }

        try {
            // Carries the application name, a fixed version string, the license summary, the plex
            // id and the error text, all passed to U.httpGet.
            HashMap map = new HashMap<>();
            map.put("D_A", "WombatDialer");
            map.put("D_V", "25.02.5 38 - 2026.10.22-10:34 - 6735b6ff47d@rel_25_02_m");
            map.put("D_L", licensedTo());
            map.put("D_P", getPlex());
            map.put("D_E", errMsg);

            String url = "https://licence.vendor.example/licence/notify-error/";
            // Any throwable here, including from licensedTo or getPlex, is swallowed so reporting
            // cannot end the watchdog loop.
            U.httpGet(url, map);
        } catch (Throwable thr) {
            // Ignore
        }

    }

    // -------------------------------------------------
    private void logSyslog(String err1, String err2) {
        LogSyslog.log(jdbcURI, WbtSyslogEnum.WBT_WATCHDOG, err1, err2);
    }

    // -------------------------------------------------

    private String licensedTo() {
        SysProps sp = SysProps.getInstance();
        // The channel count is taken from the wbt_channels attribute over the full license list,
        // not only the active entries.
        int channels = LicEntry.getAttributeValue(sp.getLicenses(), "wbt_channels");

        ArrayList<String> customers = new ArrayList<>();
        for (LicEntry loop : sp.getLicenses()) {
            if ((loop.getState() == LicState.ACTIVE) || (loop.getState() == LicState.ACTIVE_P)) {
                // Only the id text before its first dot is kept; for example, active ids x.1 and
                // a.7 with 30 channels give a:x/30 after sorting.
                customers.add(licPrefix(loop.getId()));
            }
        }
        Collections.sort(customers);
        return U.join(customers, ":") + "/" + channels;
    }

    private String licPrefix(String str) {
        int x = str.indexOf(".");
        if (x > -1) {
            return str.substring(0, x);
        } else {
            return str;
        }
    }

    private String getPlex() {
        SysProps sp = SysProps.getInstance();
        // Sent to the error server as D_P.
        return sp.getSystemInfo().plexId;
    }


}
