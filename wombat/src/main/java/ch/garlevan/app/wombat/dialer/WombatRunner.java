/*
 * Resets the dialer's database tables to a small fixed test setup and starts a single dialer
 * process on a freshly reset messaging console. clearTables truncates the tables and saves call
 * lists, one server with a trunk and an endpoint, and two campaigns that share them. main
 * registers the calling thread as WD/ThreadSetup so it can be parent of the dialer registered as
 * WD/WOMBAT; no watchdog, helper or logger is started.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;

import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class WombatRunner {

    /**
     * Size of the first campaign's list, whose numbers run from 311000 upward.
     */
    static final int callsToSend = 10;

    public static void main(String[] args) {
        clearTables();

        MessagingConsole cns = MessagingConsole.getConsole();

        cns.reset();
        PID myOwnPid = cns.registerExistingThread("WD/ThreadSetup");

        WombatDialerProcess wdp = new WombatDialerProcess();
        cns.register(myOwnPid, "WD/WOMBAT", wdp);
    }


    /**
     * Truncates 14 tables and saves 20 records in one transaction, then builds the campaign setup
     * in a second transaction.
     */
    public static void clearTables() {
        Session s = WombatHibUtils.getSessionFactory().openSession();
        Transaction tx = s.beginTransaction();
        for (String taName : Arrays.asList(
            "astservers", "call_lists", "call_logs",
            "call_records", "campaigns", "endpoints", "hop_calls",
            "hopper", "trunks", "campaigns_retries", "rsch_rules","campaigns_cl","campaigns_eps","campaigns_tks")) {
            s.createSQLQuery("TRUNCATE TABLE " + taName).executeUpdate();
        }

        CallList superlist = CallList.build("Lista PharLock");
        for (int ix = 0; ix < 20; ix++) {
            // Numbers run from 301000 to 301019; this list is linked to no campaign.
            CallRecord cr = CallRecord.build(superlist, "30" + (ix + 1000));
            s.save(cr);
        }
        tx.commit();

        tx = s.beginTransaction();

        AstServer as = AstServer.build("casa", "10.10.3.123", 5038, "wombat", "dial", 1, 100);
        Trunk t1 = Trunk.build(as, "DialOut", "iax2/ix/${num}", 3);
        EndPoint ep = EndPoint.buildQ("300", as, 10, "401", "dialme");

        CallList cl = CallList.build("Lista Uno");
        for (int ix = 0; ix < callsToSend; ix++) {
            CallRecord cr = CallRecord.build(cl, "31" + (ix + 1000));
            s.save(cr);
        }

        CallList cl2 = CallList.build("Lista Due");
        // The second campaign's list: ten numbers from 321000 to 321009.
        for (int ix = 0; ix < 10; ix++) {
            CallRecord cr = CallRecord.build(cl2, "32" + (ix + 1000));
            s.save(cr);
        }


        /**
         * Acr campagna1 si aggiuyngono i dettagli:
         * CallList\Lista uno
         * Trunks\DialOut
         * EPs\300
         */
        Campaign cam = Campaign.build(0, "Camp1", 15, RunMode.RUNNABLE);
        cam.addCl(CampaignsCallList.build(cl, CallListType.CALL_LIST));
        cam.addTrunk(t1);
        cam.addEp(ep);

        /**
         * Another campaign
         * Same trunks
         * Same endpoint
         *
         */
        Campaign cam2 = Campaign.build(0, "Camp2", 10, RunMode.RUNNABLE);
        cam2.addCl(CampaignsCallList.build(cl2, CallListType.CALL_LIST));
        // cam2 is linked to the same trunk and endpoint objects as cam.
        cam2.link(t1).link(ep);
        
        
        // Two FIXED reschedule rules for RS_ERROR, built with the arguments 3, 4 and 6, 8.
        cam2.link(RescheduleRule.build(HopperState.RS_ERROR, "", 3, 4, RescheduleMode.FIXED))
            .link(RescheduleRule.build(HopperState.RS_ERROR, "", 6, 8, RescheduleMode.FIXED));

        // Campaigns are saved after their call records; the server, trunk, endpoint and lists are
        // not saved explicitly here.
        s.save(cam);
        s.save(cam2);
        tx.commit();
    }
}
