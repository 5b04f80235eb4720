/*
 * Serves UI requests to start, stop or query the dialer. process first performs the requested
 * action through performControllerAction, then waits up to two seconds for a reply on the
 * "WD/ThreadSetup" PID. If a MsgWombatStatus arrives, it copies that status into the request
 * message, which getResponseMessages returns. The dialer counts as up when a thread named
 * "WD/WOMBAT" is registered, and the watchdog when "WD/WOMBAT_WATCH" is. No login is required, but
 * assertSecurityContext demands the CTRL_WBT key for every action except STATUS.
 */
package ch.garlevan.app.wombat.ui.svr;

import ch.garlevan.app.wombat.dialer.WombatDialerWatchdog;
import ch.garlevan.app.wombat.messages.MsgAmiStatus;
import ch.garlevan.app.wombat.messages.MsgWombatStatus;
import ch.garlevan.app.wombat.ui.shared.WbtKey;
import ch.garlevan.app.wombat.ui.shared.msg.WombatControllerMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.SbTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.common.MsgPleaseStop;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.LicState;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class WombatControllerProcessor extends TpfGwtProcessor {

    // Data - local storage for UI data
    WombatControllerMsg request = null;
    List<TpfMsg> response = new ArrayList<>();

    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds needs = ProcessorNeeds.buildDefault();
        needs.requiresUserSession = true;
        needs.userMustBeloggedIn = false;  // no login is required here

        return needs;
    }

    @Override
    public void assertSecurityContext(ControllerType cType) throws Exception {
        // Relies on setMessage having run first. A STATUS query is open to any session; the other
        // actions need the controller key.
        if (request.action != WombatControllerMsg.Action.STATUS) {
            doAssertSecurityKey( cType, WbtKey.CTRL_WBT.key );
        }
    }


    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(request);
        return response;
    }

    @Override
    public void setMessage(TpfMsg svcMsg) {
        this.request = (WombatControllerMsg) svcMsg;
    }

    @Override
    public void process() throws TpfGwtException {

        // Get the console status
        MessagingConsole console = MessagingConsole.getConsole();
        // This PID sends the action messages and receives the status replies.
        PID me = console.registerExistingThreadByName("WD/ThreadSetup");

        // Perform the action requested
        performAction(console, me);

        // Retrieve info from the Dialer component
        Msg incoming = null;
        try {
            // Only a STATUS action with the dialer up sends a request. For other actions this
            // normally waits the full 2000 ms, and incoming stays null if nothing arrives.
            incoming = console.receive(me, 2000);
        } catch (InterruptedException ex) {
            Logger.getLogger(WombatControllerProcessor.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }

        // The 200 ms pause comes before the up check, so a thread registered or removed during
        // that time is reflected in active.
        SbTools.sleep(200);
        boolean wbtIsUp = console.findByDescription("WD/WOMBAT") != null;

        if (!wbtIsUp) {
            request.active = false;
        } else {
            request.active = true;
        }

        // The status fields are filled only when a status reply arrived. Otherwise they keep
        // whatever values the request came with.
        if (incoming instanceof MsgWombatStatus) {
            

            // Done - we should retrieve all info from the wombat status
            // and from all threads echoing back on the temp queue.
            LUser u = this.resourceConsole.getLUser();
            MsgWombatStatus status = (MsgWombatStatus) incoming;
            // Each listed PID is queried in turn, with up to 3000 ms of waiting for each. Three
            // PIDs can therefore add up to nine seconds. A reply that is not a MsgAmiStatus is
            // dropped.
            if (request.extendedDebug) {
                for (String s : status.lAstPids) {
                    PID pid = console.findByDescription(s);
                    if (pid != null) {
                        console.send(MsgAmiStatus.buildRequest(me, pid));
                        try {
                            incoming = console.receive(me, 3000);
                            if (incoming instanceof MsgAmiStatus) {
                                MsgAmiStatus status2 = (MsgAmiStatus) incoming;
                                status.lDebugItems.addAll(status2.lItems);
                            }

                        } catch (InterruptedException ex) {
                            Logger.getLogger(WombatControllerProcessor.class.getName()).log(Level.SEVERE, null, ex);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            
            request.wombatInfo = status.wombatInfo;
            request.asterisks = status.lStatuses;
            request.campaigns = status.lCampaigns;
            request.trunks = status.lTrunks;            
            // Only endpoints whose securityKey the current user holds are returned.
            request.endpoints = status.lEps.stream()
                    .filter( i -> u.hasKey( i.securityKey ))
                    .collect(Collectors.toList());
            request.debugTxt = status.lDebugItems;
            request.ramLogReasons = status.lWbtRunReasons;
        }
        
        // add the info on expiring / active licenses
        
        List<LicEntry> licenses = SysProps.getInstance().getLicenses();
        // Set to true if any license is in the ACTIVE_P state. It is never reset to false here.
        for (LicEntry le : licenses) {
            if (le.getState() == LicState.ACTIVE_P)
                request.havePendingLicenses = true;
        }

        // Set the return values
        request.responseMessage = "";
        // The status is OK even when no status reply came back.
        request.responseStatus = SvcStatus.OK;
    }

    private void performAction(MessagingConsole console, PID pid) {
        performControllerAction( console, pid, request.action );
    }

    public static void performControllerAction(
            MessagingConsole console, 
            PID pid, 
            WombatControllerMsg.Action action) {
        
        // Both lookups are made once, and every decision below uses this snapshot.
        PID wombatPid = console.findByDescription("WD/WOMBAT");
        PID watchdogPid = console.findByDescription("WD/WOMBAT_WATCH");
        boolean wbtIsUp = wombatPid != null;
        boolean watchIsUp = watchdogPid != null;
                
        // Perform action
        switch (action) {
            case START:
                if (watchIsUp && wbtIsUp) {
                    logMsg( "Requested START but Watchdog and Dialer already up");
                } else if (watchIsUp && !wbtIsUp) {
                    logMsg( "Requested START - Wombat is down but Watchdog is up - doing nothing");
                } else if (!watchIsUp && wbtIsUp) {
                    logMsg( "Requested START - Wombat is up but Watchdog is down - starting WD");
                    // The watchdog is started here without setting restartOnCrashes, unlike at
                    // context startup, where the norestart flag decides it.
                    startWatchdog( console, pid);
                } else  if (!watchIsUp && !wbtIsUp) {
                    logMsg( "Requested START - Wombat and Watchdog down");
                    startWatchdog( console, pid);
                }
                break;
            case STOP:
                if (watchIsUp && wbtIsUp) {
                    logMsg( "Requested STOP - Watchdog up Wombat up - stopping Watchdog");
                    stopWatchdog(console, pid, watchdogPid);
                } else if (watchIsUp && !wbtIsUp) {
                    logMsg( "Requested STOP - Watchdog up Wombat down - stopping Watchdog");
                    stopWatchdog(console, pid, watchdogPid);
                } else if (!watchIsUp && wbtIsUp) {
                    logMsg( "Requested STOP - Watchdog down Wombat up - manually stopping Wombat");
                    // With no watchdog registered, the same stop message is sent straight to the
                    // dialer thread.
                    stopWatchdog(console, pid, wombatPid);
                } else  if (!watchIsUp && !wbtIsUp) {
                    logMsg( "Requested STOP - Watchdog down Wombat down - I do nothing");
                }
                break;
            case STATUS:
                if (wbtIsUp) {
                    // The reply is addressed to pid, which process then reads with receive.
                    console.send(MsgWombatStatus.buildRequest(pid, wombatPid));
                }
                break;
            default:
                logMsg("Unknown case: " + action);
        }

        
    }

    private static void logMsg(String txt) {
        logger.warning(txt);
    }

    private static void startWatchdog(MessagingConsole console, PID pid) {
        // execute the wombat controller
        WombatDialerWatchdog watchdog = new WombatDialerWatchdog();
        SysProps.TpfInfo ti = SysProps.getInstance().getTpfInfo();
        watchdog.jdbcDriver = ti.jdbcDriver;
        watchdog.jdbcURI = ti.jdbcUri;
        // It registers under the same name that ServletContextTracker checks, so startup will not
        // add a second watchdog.
        console.register(pid, "WD/WOMBAT_WATCH", watchdog);
    }

    private static void stopWatchdog(MessagingConsole sbConsole, PID pid, PID wdPid) {
        // Sends MsgPleaseStop from pid to whichever PID is passed as wdPid, either the watchdog or
        // the dialer.
        sbConsole.send( MsgPleaseStop.build(pid, wdPid));
    }

}
