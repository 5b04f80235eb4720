/*
 * Periodic job that asks Asterisk for the status of live calls. For each call the tracker lists
 * whose current state needs checking, it sends a MsgQueryCallStatus with the call's channel and id
 * to the manager of the Asterisk server behind the call's trunk.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.messages.MsgQueryCallStatus;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import java.util.List;

import org.hibernate.Session;

public class CheckActiveCalls extends RunAfterSomeTime implements DebugDump {



    @Override
    public void run(Session s) {
        logger.trace("RunAfterSometIme: CheckActiveCalls");
        List<HopperCall> allCalls = stateTracker.getAllLiveCalls();
        for (HopperCall hc : allCalls) {
            checkCall(hc);
        }
    }



    private void checkCall(HopperCall hc)  {

        // The call itself decides, from its state, whether a status query is needed; the others
        // are only logged.
        if (hc.needsCheckingInCurrentState()) {
            logger.trace("CheckCall {}", hc);
            checkOpenCall(hc);
        } else {
            logger.trace("No need to CheckCall {}", hc);
        }
    }


    private void checkOpenCall(HopperCall hc) {

        int hcId       = hc.getHcId();
        String theChan = hc.getAstChannel();
        Trunk trunk    = hc.getTrunk();
        // Without a trunk there is no server to ask, so the query is skipped and an error is
        // logged.
        if (trunk!=null) {
            AstServer theAst = trunk.getAstSrv();
            logger.trace("Checking call " + theChan + " wombat#" + hcId);
            MsgQueryCallStatus m = MsgQueryCallStatus.build(null, null, theChan, hcId);
            sendMessage(theAst, m);
        } else {
            logger.error("Null trunk on HopperCall {}", hc);
        }

        // The last-seen time is refreshed whether or not a query was sent, including when the
        // trunk is null.
        hc.updateLastSeen();
    }



    @Override
    public List<DebugItem> dump() {
        return DebugDumper.dumpSingleItem(this.getClass().getName(), debugInfo());
    }
}
