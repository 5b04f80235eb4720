/*
 * Periodic job that keeps Asterisk manager processes in line with the state tracker. Each run
 * first marks servers whose PID can no longer be found on the console as CRASHED, then restarts
 * every CRASHED server, then starts a manager for any campaign endpoint or trunk server that has
 * no PID. It then asks endpoints in NEEDS_SYNCING to sync, and finally flags DOWN endpoints and
 * trunks as up once their server's manager is CONNECTED. Crash detection runs before the restart
 * loop so that a vanished process is restarted in the same run.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.AsteriskInternalEntity;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperAstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.dialer.containers.HopperTrunk;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.ui.shared.enums.AsteriskEntityState;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

public class AsteriskUpdater extends RunAfterSomeTime implements DebugDump {


    @Override
    public void run(Session s) {

        logger.debug("RunAfterSomeTime: AsteriskUpdater");

        // Some Asterisks might have been started and crashed. Recover them
        checkThatAllPidsAreStillUp();

        // Ok, now check for crashed asterisks
        restartCrashedAsterisks();

        // Now, check all asterisks and start if needed
        for (HopperCampaign hc : stateTracker.getHCs()) {
            // Both the endpoint servers and the trunk servers of every tracked campaign are
            // checked, so a server used by several campaigns is visited more than once;
            // checkAsterisk only starts a manager when no PID is found.
            for (EndPoint idp : hc.getCampaign().getEp_list()) {
                checkAsterisk(idp.getAstSrv());
            }
            for (Trunk t : hc.getCampaign().getTrunk_list()) {
                checkAsterisk(t.getAstSrv());
            }
        }

        // For each end-point, if it needs syncing, ask for a sync
        for (HopperEP he : stateTracker.getEPs()) {
            if (he.getEntityState() == AsteriskEntityState.NEEDS_SYNCING) {
                // The endpoint builds its own sync message addressed from this process; a null
                // result means there is nothing to send.
                Msg m = he.createSyncingMessage(pMyself);
                if (m != null) {
                    console.send(m);
                }
            }
        }


        // These loops cover every tracked endpoint and trunk, not only those reachable through a
        // campaign, and only change entities still in the DOWN state.
        for (HopperEP he : stateTracker.getEPs()) {
            upAsteriskIfNeeded(he, he.getEp().getAstSrv());
        }

        for (HopperTrunk ht : stateTracker.getTKs()) {
            upAsteriskIfNeeded(ht, ht.getTk().getAstSrv());
        }

    }


    private void checkAsterisk(AstServer a) {
        if (a==null) {
            logger.warn("Null Asterisk server?");
            return;
        }

        // A server with no PID in the tracker counts as not running and gets a manager started
        // through the console, with this process as the requester.
        PID p = stateTracker.getPidForAstServer(a);
        if (p==null) {
            // Not found, we should start it
            stateTracker.startAstManager(console, pMyself,  a);
        }
    }


    /**
     * Check if some PIDs were killed without notice
     * and fix the stateTracker mess
     */
    public void checkThatAllPidsAreStillUp() {

        for (HopperAstServer has : stateTracker.getAsterisks()) {
            PID p = has.getPid();
            if (p!=null) {
                // A PID is held to be alive only while the console can still find a process by its
                // description; if not, the PID is cleared and the state set to CRASHED so
                // restartCrashedAsterisks picks it up.
                PID q = console.findByDescription(p.getDescr());
                if (q==null) {
                    logger.error("Forcing HopperAstServer {} as CRASHED and restarting", has.getAs());
                    has.setPid(null);
                    has.setState(AstManagerProcess.ManagerStatus.CRASHED);
                }
            }
        }

    }


    private void upAsteriskIfNeeded(AsteriskInternalEntity x, AstServer as) {

        if (as==null) {
            logger.warn("cannot UP asterisk server that is null. Why?");
            return;
        }


        if ( x.getEntityState() == AsteriskEntityState.DOWN) {
            // Work out if the Asterisk server is up now...
            for (HopperAstServer hasrv : stateTracker.getAsterisks()) {
                // Servers are matched by Asterisk id, and the entity is brought up only when a
                // matching server's manager is CONNECTED; any other state leaves it DOWN for a
                // later run.
                if (hasrv.getAs().getAsteriskId() == as.getAsteriskId()) {
                    if (hasrv.getState() == AstManagerProcess.ManagerStatus.CONNECTED) {
                        x.asteriskUp();
                    }
                }
            }
        }
    }


    public void restartCrashedAsterisks() {

        // Find who has crashed ...
        List<HopperAstServer> crashed = new ArrayList<>();
        // Crashed servers are first gathered into a separate list because the restart loop removes
        // them from the tracker's list, which cannot be changed while it is being iterated.
        for (HopperAstServer has : stateTracker.getAsterisks()) {
            logger.debug("Server {} State {}", has, has.getState());
            if (has.getState() == AstManagerProcess.ManagerStatus.CRASHED) {
                crashed.add(has);
            }
        }

        // And now let's restart them
        for (HopperAstServer has : crashed) {
            logger.error("Now restarting Asterisk Server {}", has);
            // The old tracker entry is dropped before a new manager is started for the same
            // server.
            stateTracker.getAsterisks().remove(has);
            stateTracker.startAstManager(console, pMyself, has.getAs());
        }

    }


    @Override
    public List<DebugItem> dump() {
        return DebugDumper.dumpSingleItem(this.getClass().getName(), debugInfo());
    }
}
