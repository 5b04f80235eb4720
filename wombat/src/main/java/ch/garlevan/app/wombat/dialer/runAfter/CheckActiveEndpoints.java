/*
 * Periodic job that asks Asterisk to resend queue status. For each tracked endpoint of type QUEUE,
 * it sends a MsgQueryQueueStatus naming the endpoint's queue to the manager of that endpoint's
 * Asterisk server.
 */
package ch.garlevan.app.wombat.dialer.runAfter;

import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.HopperEP;
import ch.garlevan.app.wombat.messages.MsgQueryQueueStatus;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;

import java.util.List;

import org.hibernate.Session;

public class CheckActiveEndpoints extends RunAfterSomeTime implements DebugDump {


    @Override
    public void run(Session s) {
        logger.trace("RunAfterSometIme: CheckActiveEPs");
        List<HopperEP> allEps = stateTracker.getEPs();
        for (HopperEP eps : allEps) {
            checkEP(eps);
        }
    }


    private void checkEP(HopperEP hep) {

        AstServer theAst = hep.getEp().getAstSrv();

        if (hep.getEp().getType()== EpType.QUEUE) {
            // A query goes out only when the endpoint is up and reports that its queue needs
            // resyncing; other endpoint types are skipped.
            if (hep.isEntityUp() && hep.queueNeedsResyncing()) {
                MsgQueryQueueStatus m = MsgQueryQueueStatus.build(null, null, hep.getEp().getQueueName());
                sendMessage(theAst, m);
            }
        }
    }


    @Override
    public List<DebugItem> dump() {
       return DebugDumper.dumpSingleItem(this.getClass().getName(), debugInfo());
    }
}
