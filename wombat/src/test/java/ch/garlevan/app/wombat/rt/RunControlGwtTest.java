/*
 * Drives run control and the live views through GWT-RPC messages against one dialer started for
 * the whole class. setUp logs on, builds three campaigns and an extra call list, holds a
 * 10-channel licence in memory and starts the dialer. tearDown stops the dialer and checks that
 * its AMI process is gone. Each test starts its own campaign, so the static fields are shared but
 * each run belongs to one test. Most checks poll through Rt.await, because the dialer acts after a
 * message has already been answered.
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
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignRetriesDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.shared.msg.ListStartStopMsg;
import ch.garlevan.app.wombat.ui.shared.msg.SetBoostMsg;
import ch.garlevan.app.wombat.ui.shared.msg.WombatControllerMsg;
import ch.garlevan.app.wombat.ui.shared.msg.dialerdiagnostic.DialerDiagnosticMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg.Action;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperCampaignMsg.CampaignStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg.HopperInfo;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Run control and the live views over GWT-RPC, with the dialer started by WombatControllerMsg
 * START on the AMI stand-in and a licence of 10 channels held in memory.
 */
public class RunControlGwtTest {

    /**
     * Answers the dialer's AMI connection; it is started in setUp and stopped last in tearDown,
     * after TestApp.
     */
    static AmiStandIn ami;
    /**
     * Points at the port returned by ami.start(0); tearDown uses that port to look up the AMI
     * process by its description.
     */
    static AstServer ast;
    /**
     * Used only by the run-control test; with no trunk it places no call, so its run can be
     * paused, boosted and reloaded while RUNNING.
     */
    static Campaign ctl;
    static Campaign lists;
    /**
     * Belongs to no campaign and holds the single record 5557; it is offered as a possible list
     * and then started on the "rc lists" run.
     */
    static CallList extra;
    /**
     * The only campaign built with a trunk and an endpoint, so its number 5551 is actually
     * dialled.
     */
    static Campaign live;

    @BeforeClass
    public static void setUp() throws Exception {
        Rt.logon();
        ami = new AmiStandIn("wombat", "wombat");
        ami.setTimes(300, 4000);
        ast = AstServer.build("stand-in", "127.0.0.1", ami.start(0), "wombat", "wombat", 10, 100);
        // Campaigns without trunk or endpoint place no call, so their runs stay up.
        ctl = campaign("rc ctl", false, "5559");
        lists = campaign("rc lists", false, "5558");
        extra = CallList.build("rc extra");
        live = campaign("rc live", true, "5551");
        // campaign() saves only the list it builds, so this list and its record are saved here.
        TestDb.save(extra, CallRecord.build(extra, "5557"));
        // Must be held before startDialer, whose reply is checked for 10 licensed channels.
        Rt.licence(10);
        WombatControllerMsg st = Rt.startDialer();
        assertTrue(st.active);
        assertEquals(10, st.wombatInfo.getMaxLicensedChannels());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The finally block stops TestApp and the AmiStandIn even when one of these assertions
        // fails.
        try {
            Rt.stopDialer();
            WombatControllerMsg st = Rt.ok(new WombatControllerMsg());
            assertFalse(st.active);
            assertNull(st.wombatInfo);
            // The AMI process is described by server address and port, so a null lookup shows the
            // connection was closed by STOP.
            assertNull(MessagingConsole.getConsole().findByDescription("WD/AMI-127.0.0.1:" + ast.getPort()));
        } finally {
            TestApp.stop();
            ami.stop();
        }
    }

    /**
     * Builds a RUNNABLE campaign with one CALL_LIST call list holding the given numbers. The trunk
     * and endpoint are linked only when dials is true. The campaign is saved last, after its list
     * and records.
     */
    private static Campaign campaign(String name, boolean dials, String... numbers) throws Exception {
        CallList l = CallList.build(name);
        Campaign c = Campaign.build(0, name, 1, RunMode.RUNNABLE);
        if (dials) {
            // The trunk takes the campaign's name, which is why the live view reports "rc live" as
            // the call's trunk.
            c.link(Trunk.build(ast, name, "SIP/trunk/${num}", 5)).link(EndPoint.buildEx("SIP/201", ast, 5, "201", "from-wombat"));
        }
        c.addCl(CampaignsCallList.build(l, CallListType.CALL_LIST));
        TestDb.save(l);
        for (String n : numbers) {
            TestDb.save(CallRecord.build(l, n));
        }
        TestDb.save(c);
        return c;
    }

    /**
     * Sends one HopperCampaignMsg addressed by campaign id, run id or both, requires a single OK
     * reply, and checks that the dialer is still READY.
     */
    private static HopperCampaignMsg run(Action a, int campaignId, int hopcampId) throws Exception {
        HopperCampaignMsg m = new HopperCampaignMsg();
        m.action = a;
        m.campaignId = campaignId;
        m.hopcampId = hopcampId;
        HopperCampaignMsg r = Rt.ok(m);
        assertEquals("READY", r.wombatInfo.getState());
        return r;
    }

    /** The run of the campaign in the list of runs, once it is in the given state. */
    private static CampaignStatusInfo awaitRun(Campaign c, RunModeHopperCampaign state) throws Exception {
        // Action.NONE with zero ids serves as a plain read, and the reply's campaigns hold every
        // run.
        return Rt.await(() -> {
            for (CampaignStatusInfo i : run(Action.NONE, 0, 0).campaigns) {
                if (i.campaignId == c.getCampaignId()) {
                    return i;
                }
            }
            // No run yet for this campaign; the predicate treats null as not ready and keeps
            // polling for up to 15 seconds.
            return null;
        }, i -> i != null && i.state == state, 15000);
    }

    @Test
    public void runIsStartedPausedBoostedReloadedAndRemoved() throws Exception {
        // The START is keyed by campaign id; the run id read back is what the later actions use.
        run(Action.START_CAMPAIGN, ctl.getCampaignId(), 0);
        CampaignStatusInfo ri = awaitRun(ctl, RunModeHopperCampaign.RUNNING);
        assertEquals("rc ctl", ri.name);
        // The one record, 5559, is never dialled without a trunk, so the estimate stays at 1.
        assertEquals(1, ri.n_est_remaining_calls);
        int hc = ri.hoppercampId;

        // Keyed by the campaign: its one run is looked up.
        run(Action.PAUSE_HOPCAMPAIGN, ctl.getCampaignId(), 0);
        awaitRun(ctl, RunModeHopperCampaign.PAUSED);
        // Unpause addresses the run by its id with campaign 0, the other way of keying the same
        // action.
        run(Action.UNPAUSE_HOPCAMPAIGN, 0, hc);
        awaitRun(ctl, RunModeHopperCampaign.RUNNING);

        // The processor sets no status on its reply; the boost shows in the run.
        TestApp.gwt(SetBoostMsg.build(hc, 150));
        // The outer await polls the inner awaitRun until the factor shows; a boost of 150 is
        // expected to appear as 1.5.
        Rt.await(() -> awaitRun(ctl, RunModeHopperCampaign.RUNNING), i -> i.boostFactor == 1.5, 10000);

        run(Action.RELOAD_HOPCAMPAIGN, 0, hc);
        // A reload keeps the same run id rather than creating a new run.
        assertEquals(hc, awaitRun(ctl, RunModeHopperCampaign.RUNNING).hoppercampId);
        run(Action.REMOVE_HOPCAMPAIGN, 0, hc);
        // A removed run is still listed, now in state REMOVE, under the same id.
        assertEquals(hc, awaitRun(ctl, RunModeHopperCampaign.REMOVE).hoppercampId);
    }

    @Test
    public void listsOfARunAreStartedAndStopped() throws Exception {
        run(Action.START_CAMPAIGN, lists.getCampaignId(), 0);
        int hc = awaitRun(lists, RunModeHopperCampaign.RUNNING).hoppercampId;
        // Right after the start the run may not list its lists yet, so this polls until exactly
        // one is active.
        ListStartStopMsg r = Rt.await(() -> Rt.ok(ListStartStopMsg.bldList("t", hc)), x -> x.activeLists.size() == 1, 10000);
        assertEquals("rc lists", r.campName);
        assertEquals("rc lists true", lists(r));
        // names() wraps every name in bars, so a check for "|rc extra|" matches whole names only;
        // the run's own list is not offered again.
        assertTrue(names(r.possibleLists).contains("|rc extra|"));
        assertFalse(names(r.possibleLists).contains("|rc lists|"));

        // The reply lists what the run held when the processor first read it, before the dialer
        // acted; the lists that follow show the change.
        assertEquals("rc lists true", lists(Rt.ok(ListStartStopMsg.bldStart("t", hc, extra.getListId()))));
        // The start reply still showed one list, so this polls until the dialer reports two.
        r = Rt.await(() -> Rt.ok(ListStartStopMsg.bldList("t", hc)), x -> x.activeLists.size() == 2, 10000);
        assertEquals("rc lists true, rc extra true", lists(r));
        // Once started on the run, "rc extra" is no longer among the possible lists.
        assertFalse(names(r.possibleLists).contains("|rc extra|"));

        // Stops the campaign's own list, found through its first CampaignsCallList.
        Rt.ok(ListStartStopMsg.bldStop("t", hc, lists.getCl_list().get(0).getCl().getListId()));
        // A stopped list stays among the active lists with isRunning false, so this waits on the
        // rendered text.
        r = Rt.await(() -> Rt.ok(ListStartStopMsg.bldList("t", hc)), x -> lists(x).startsWith("rc lists false"), 10000);
        assertEquals("rc lists false, rc extra true", lists(r));
        // Stopping one of two lists leaves the run RUNNING.
        assertEquals(RunModeHopperCampaign.RUNNING, awaitRun(lists, RunModeHopperCampaign.RUNNING).state);
    }

    private static String lists(ListStartStopMsg m) {
        StringBuilder sb = new StringBuilder();
        for (ListStartStopMsg.ActiveList a : m.activeLists) {
            // The separator is added before every entry but the first by testing the builder's
            // length; two entries give "rc lists true, rc extra true", and no entries give "".
            sb.append(sb.length() > 0 ? ", " : "").append(a.listName).append(" ").append(a.isRunning);
        }
        return sb.toString();
    }

    private static String names(List<ListStartStopMsg.PossibleList> l) {
        // Starts and ends with a bar; an empty list gives "|".
        StringBuilder sb = new StringBuilder("|");
        for (ListStartStopMsg.PossibleList p : l) {
            sb.append(p.listName).append("|");
        }
        return sb.toString();
    }

    @Test
    public void liveViewsShowTheCallInProgress() throws Exception {
        run(Action.START_CAMPAIGN, live.getCampaignId(), 0);
        // Only the "rc live" campaign dials, so the hopper is expected to hold one entry, waited
        // on until it is CONNECTED.
        HopperViewPlainMsg v = Rt.await(() -> Rt.ok(new HopperViewPlainMsg()),
                x -> x.hopperState.size() == 1 && x.hopperState.get(0).state == HopperState.CONNECTED, 10000);
        HopperInfo call = v.hopperState.get(0);
        assertEquals("5551", call.number);
        assertEquals("rc live", call.trunk);
        assertEquals("stand-in", call.astServer);
        assertTrue(call.campaignRun.startsWith("rc live "));
        // The channel comes from the trunk's "SIP/trunk/..." dial string; the message shows it on
        // failure.
        assertTrue(call.astChannel, call.astChannel.startsWith("SIP/trunk-"));
        assertTrue(v.campaigns.toString(), v.campaigns.stream().anyMatch(c -> c.name.equals("rc live") && c.isRunning));

        DialerDiagnosticMsg d = Rt.ok(new DialerDiagnosticMsg());
        // The diagnostic message is expected to report the same hopper entries and campaigns as
        // the plain view.
        assertEquals(v.hopperState, d.hopperState);
        assertEquals(call.astUnique, d.hopperState.get(0).astUnique);
        assertEquals(v.campaigns, d.campaigns);

        WombatControllerMsg st = new WombatControllerMsg();
        // Asks for extended debug, so the reply must carry debugTxt and the state of each Asterisk
        // server.
        st.extendedDebug = true;
        st = Rt.ok(st);
        assertEquals("stand-in CONNECTED", st.asterisks.get(0).astName + " " + st.asterisks.get(0).state);
        assertNotNull(st.debugTxt);

        // After the one call ends the run reaches COMPLETED and the hopper empties.
        awaitRun(live, RunModeHopperCampaign.COMPLETED);
        assertTrue(Rt.ok(new HopperViewPlainMsg()).hopperState.isEmpty());

        // The retries of the runs can be filtered by the run's name.
        CampaignRetriesDto_PtoeMsg retries = new CampaignRetriesDto_PtoeMsg();
        retries.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        retries.query = "rc live";
        // The completed "rc live" run is expected to have no retries matching its name.
        assertTrue(Rt.ok(retries).list.isEmpty());
    }
}
