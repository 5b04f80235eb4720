/*
 * Dials one run of four numbers once for the class and checks the report messages against its
 * outcome. dialARun saves one list and one campaign with a trunk and endpoint, holds the licence,
 * starts the dialer and the campaign, then waits until the run is COMPLETED and four call logs are
 * written. The tests only read that settled data, except the export, which creates the list "rep
 * again". tearDown stops the dialer, then TestApp and the AmiStandIn.
 */
package ch.garlevan.app.wombat.rt;

import ch.garlevan.app.wombat.TestDb;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.ui.shared.dto.CounterTableDTO;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepActiveCampaignsMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepExportToListMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRecallMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rep.RepStatsByRunMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg.CampaignStatusInfo;

import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The reports over GWT-RPC on a run the dialer made: numbers ending in 1 or 4 answered, 2 busy,
 * 3 unanswered by the AMI stand-in, with a licence of 10 channels held in memory.
 */
public class RunReportsGwtTest {

    static AmiStandIn ami;
    /**
     * The single campaign dialled; its id is the first field of every row in the stats by run.
     */
    static Campaign camp;
    /**
     * The COMPLETED run read back in dialARun; its hoppercampId selects the run in every report.
     */
    static CampaignStatusInfo run;
    /**
     * Lower bound of the period for the active-campaigns report, taken one second before START is
     * sent, so the run falls after it.
     */
    static Date before;

    @BeforeClass
    public static void dialARun() throws Exception {
        Rt.logon();
        ami = new AmiStandIn("wombat", "wombat");
        ami.setTimes(200, 1500);
        AstServer ast = AstServer.build("stand-in", "127.0.0.1", ami.start(0), "wombat", "wombat", 10, 100);
        CallList l = CallList.build("rep list");
        CallRecord busy = CallRecord.build(l, "5552");
        // The busy record carries an attribute so the export test can check that attributes travel
        // to the new list.
        busy.addAttribute(true, "name", "Bo");
        camp = Campaign.build(0, "rep camp", 1, RunMode.RUNNABLE);
        camp.link(Trunk.build(ast, "tk", "SIP/trunk/${num}", 5)).link(EndPoint.buildEx("SIP/201", ast, 5, "201", "from-wombat"));
        camp.addCl(CampaignsCallList.build(l, CallListType.CALL_LIST));
        // One save for the list, its four records and the campaign, with the campaign last.
        TestDb.save(l, CallRecord.build(l, "5551"), busy, CallRecord.build(l, "5553"), CallRecord.build(l, "5554"), camp);
        Rt.licence(10);
        Rt.startDialer();

        before = new Date(System.currentTimeMillis() - 1000);
        HopperCampaignMsg m = new HopperCampaignMsg();
        m.action = HopperCampaignMsg.Action.START_CAMPAIGN;
        m.campaignId = camp.getCampaignId();
        Rt.ok(m);
        // Requires exactly one run in the list, and that run COMPLETED, within 20 seconds.
        run = Rt.await(() -> Rt.ok(new HopperCampaignMsg()).campaigns, l2 -> l2.size() == 1
                && l2.get(0).state == RunModeHopperCampaign.COMPLETED, 20000).get(0);
        // The log of the last call is written by the logger process about once a second.
        Rt.await(() -> Rt.scalar("SELECT COUNT(*) FROM log_f"), n -> n.equals("4"), 10000);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The finally block stops TestApp and the AmiStandIn even if stopping the dialer fails.
        try {
            Rt.stopDialer();
        } finally {
            TestApp.stop();
            ami.stop();
        }
    }

    @Test
    public void activeCampaignsAreTheRunsOfThePeriod() throws Exception {
        // From before to one minute ahead covers the run; "4 4 0" means 4 calls attempted, 4
        // completed and 0 left.
        RepActiveCampaignsMsg r = Rt.ok(RepActiveCampaignsMsg.build("t", before, new Date(System.currentTimeMillis() + 60000)));
        assertEquals(1, r.campaignsAndRuns.size());
        CampaignStatusInfo i = r.campaignsAndRuns.get(0);
        assertEquals("rep camp " + run.hoppercampId + " COMPLETED 4 4 0",
                i.name + " " + i.hoppercampId + " " + i.state + " " + i.n_calls_attempted + " " + i.n_calls_completed
                        + " " + i.n_est_remaining_calls);
        // A period that ends at before, prior to the run, has no runs.
        assertEquals(0, Rt.ok(RepActiveCampaignsMsg.build("t", new Date(0), before)).campaignsAndRuns.size());
    }

    @Test
    public void statsByRunGroupTheOutcomes() throws Exception {
        RepStatsByRunMsg r = Rt.ok(RepStatsByRunMsg.build("t", Arrays.asList(run.hoppercampId)));
        StringBuilder sb = new StringBuilder();
        // Rows are sorted by gbState's own ordering so the text does not depend on reply order;
        // totTalk is shown only as greater than zero or not.
        r.statsOut.stream().sorted((a, b) -> a.gbState.compareTo(b.gbState)).forEach(st -> sb.append(st.gbCampaignId)
                .append(" ").append(st.gbState).append(" '").append(st.gbStateExt).append("' ").append(st.gbTrunk)
                .append(" ").append(st.nCalls).append(" ").append(st.totTalk > 0).append("|"));
        // The two answered numbers, 5551 and 5554, group as TERMINATED with talk time; busy and
        // unanswered have one call each and none.
        assertEquals(camp.getCampaignId() + " TERMINATED '' stand-in tk 2 true|" + camp.getCampaignId()
                + " RS_NOANSWER '' stand-in tk 1 false|" + camp.getCampaignId() + " RS_BUSY '' stand-in tk 1 false|", sb.toString());
        // A run id one past the real one has no stats.
        assertEquals(0, Rt.ok(RepStatsByRunMsg.build("t", Arrays.asList(run.hoppercampId + 1))).statsOut.size());
    }

    @Test
    public void statsByRecallCountByOutcomeAndRetry() throws Exception {
        RepStatsByRecallMsg r = Rt.ok(RepStatsByRecallMsg.build("t", Arrays.asList(run.hoppercampId)));
        StringBuilder sb = new StringBuilder();
        for (CounterTableDTO c : r.statsOut) {
            // Each cell is outcome by retry count; the column text "  0" is kept as padded in the
            // reply.
            sb.append(c.row).append("/").append(c.column).append("=").append(c.value).append("|");
        }
        assertEquals("RS_BUSY/  0=1|RS_NOANSWER/  0=1|TERMINATED/  0=2|", sb.toString());
    }

    @Test
    public void exportMakesAListOfTheChosenOutcomes() throws Exception {
        // Exports the busy and unanswered calls of the run into a new list named "rep again"; the
        // run id is passed as a string.
        RepExportToListMsg r = Rt.ok(RepExportToListMsg.build("t", Arrays.asList("" + run.hoppercampId),
                Arrays.asList("RS_BUSY", "RS_NOANSWER"), "rep again"));
        assertEquals(2, r.nRowsCreated);
        // The new list holds 5552 and 5553, ordered by number and joined by spaces.
        assertEquals("5552 5553", Rt.scalar("SELECT GROUP_CONCAT(R.number ORDER BY R.number SEPARATOR ' ')"
                + " FROM call_records R JOIN call_lists L ON L.listId = R.listId WHERE L.name = 'rep again'"));
        // The attribute name=Bo of the busy record is copied to its new record.
        assertEquals("name=Bo", Rt.scalar("SELECT CONCAT(A.attr_name, '=', A.attr_value) FROM call_records R"
                + " JOIN call_lists L ON L.listId = R.listId JOIN call_record_attributes A ON A.call_record_id = R.callId"
                + " WHERE L.name = 'rep again' AND R.number = '5552'"));
    }
}
