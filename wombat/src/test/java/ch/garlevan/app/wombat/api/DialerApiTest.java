package ch.garlevan.app.wombat.api;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.api.CallsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsVarsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.DialerStateMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.DumpDialerAsJsonMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.EndpointApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.JmxStatusMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ListsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ReservationApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.RunListsApiMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;

import it.garlevan.tpf.SQL;

import java.sql.Connection;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP API messages that talk to the dialer, started by DialerState op=start, with the AMI stand-in as
 * its Asterisk server. There is no licence, so no call is placed.
 */
public class DialerApiTest {

    /**
     * Shared by all tests and stopped in stopDialer; port, trunkId and epId let later helpers
     * reach what startDialer saved.
     */
    static AmiStandIn ami;
    static int port;
    static int trunkId;
    static int epId;
    /**
     * The reply to the start command, kept so a test can assert on it after the fact.
     */
    static String started;

    @BeforeClass
    public static void startDialer() throws Exception {
        TestApp.start();
        ami = new AmiStandIn("wombat", "wombat");
        // Queue 300 with the member SIP/201, which the reservation test later tries to reserve.
        ami.addQueue("300", "SIP/201");
        port = ami.start(0);
        AstServer ast = AstServer.build("stand-in", "127.0.0.1", port, "wombat", "wombat", 10, 100);
        Trunk trunk = Trunk.build(ast, "tk", "SIP/trunk/${num}", 10);
        EndPoint ep = EndPoint.buildQ_stepwise("300", ast, 3, "300", "from-wombat");
        TestDb.save(ast, trunk, ep);
        trunkId = trunk.getTrunkId();
        epId = ep.getEpId();
        // The dialer is started only after the server, trunk and endpoint rows exist, so it loads
        // them on start.
        started = api(new DialerStateMsg(), "op", "start");
    }

    @AfterClass
    public static void stopDialer() throws Exception {
        try {
            // The stop reply is checked in full: the state is TERMINATION_REQD and each counter
            // reads 0.
            assertEquals("{\n  \"state\" : \"TERMINATION_REQD\",\n  \"uptimeMs\" : 0,\n  \"msgSent\" : 0,\n"
                    + "  \"msgReceived\" : 0,\n  \"maxLicensedChannels\" : 0\n}", api(new DialerStateMsg(), "op", "stop"));
            MessagingConsole mc = MessagingConsole.getConsole();
            // Waits up to 300 × 100 ms, i.e. 30 s, for the watch entry to leave the console before
            // checking that the dialer and AMI entries are gone.
            for (int i = 0; i < 300 && mc.findByDescription("WD/WOMBAT_WATCH") != null; i++) {
                Thread.sleep(100);
            }
            assertNull(mc.findByDescription("WD/WOMBAT"));
            assertNull(mc.findByDescription("WD/AMI-127.0.0.1:" + port));
            assertTrue(api(new DialerStateMsg(), "op", "state").contains("\"state\" : \"DOWN\""));
            // After stop, the JMX status no longer lists any AMI connection.
            assertFalse(api(new JmxStatusMsg()).contains("WD/AMI-"));
        } finally {
            if (ami != null) {
                ami.stop();
            }
        }
    }

    static String api(JspMessage msg, String... params) throws Exception {
        return TestApp.api(msg, params).body.toString();
    }

    /** A campaign on the stand-in's trunk and the given endpoint, with a list of the given numbers. */
    static void campaign(String name, int ep, String list, String... numbers) throws Exception {
        try (Connection cnx = TestDb.connect()) {
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            CallList cl = CallList.build(list);
            s.save(cl);
            for (String n : numbers) {
                s.save(CallRecord.build(cl, n));
            }
            Campaign c = Campaign.build(0, name, 1, RunMode.RUNNABLE);
            // With this set, the run stops dialing and pauses once its lists are done instead of
            // ending.
            c.setPauseWhenFinished(true);
            // Loads the trunk and endpoint by id in this session, so the campaign links to the
            // stored rows rather than new ones.
            c.link((Trunk) s.get(Trunk.class, trunkId));
            c.link((EndPoint) s.get(EndPoint.class, ep));
            c.addCl(CampaignsCallList.build(cl, CallListType.CALL_LIST));
            s.save(c);
            tx.commit();
            s.close();
        }
    }

    /** Starts a campaign through the API and waits for its run to be RUNNING. */
    static void startRun(String name) throws Exception {
        // Only the API call starts the run; awaitRunMode then waits until the dialer has written
        // RUNNING to the database.
        assertEquals("OK: campaign " + name + " started", api(new CampaignsApiMsg(), "op", "start", "campaign", name));
        awaitRunMode(name, "RUNNING");
    }

    static void awaitRunMode(String campaign, String mode) throws Exception {
        // Orders by hopId descending, so only the newest run of the campaign is read.
        await("SELECT h.runMode FROM hopper h JOIN campaigns c ON h.campaign = c.campaignId WHERE c.name = '"
                + campaign + "' ORDER BY h.hopId DESC LIMIT 1", mode);
    }

    /** Polls a query until it gives the value, for up to 10 s. */
    static void await(String sql, String value) throws Exception {
        // Keeps the last value read, so the final assert reports what the query returned instead
        // of just failing.
        String last = null;
        try (Connection cnx = TestDb.connect()) {
            // 100 reads 100 ms apart give the 10 s limit; a match returns early.
            for (int i = 0; i < 100; i++) {
                last = SQL.selectScalare(cnx, sql);
                if (value.equals(last)) {
                    return;
                }
                Thread.sleep(100);
            }
        }
        // Reached only on timeout, where it fails with the query as the message.
        assertEquals(sql, value, last);
    }

    @Test
    public void dialerStateStartsAndReports() throws Exception {
        // The start reply taken in startDialer already showed the dialer READY.
        assertTrue(started, started.contains("\"state\" : \"READY\""));
        String state = api(new DialerStateMsg(), "op", "state");
        // A non-zero uptime shows that the state comes from the running dialer.
        assertTrue(state, state.contains("\"state\" : \"READY\"") && !state.contains("\"uptimeMs\" : 0,"));
        // DialerState knows no pause; pausing is a campaign command.
        assertEquals("Unknown operation: pause", api(new DialerStateMsg(), "op", "pause"));
    }

    @Test
    public void campaignRunControl() throws Exception {
        campaign("Ctl", epId, "ctl-list", "5551", "5554");
        startRun("Ctl");
        assertEquals("OK: campaign Ctl paused", api(new CampaignsApiMsg(), "op", "pause", "campaign", "Ctl"));
        awaitRunMode("Ctl", "PAUSED");
        assertEquals("OK: campaign Ctl unpaused", api(new CampaignsApiMsg(), "op", "unpause", "campaign", "Ctl"));
        awaitRunMode("Ctl", "RUNNING");
        assertEquals("OK: Boosting set in Ctl: 150%", api(new CampaignsApiMsg(), "op", "boost", "campaign", "Ctl", "factor", "150"));
        // A factor of 150 (percent) is stored as 1.5 once the dialer applies it.
        await("SELECT boost_factor FROM hopper h JOIN campaigns c ON h.campaign = c.campaignId WHERE c.name = 'Ctl'", "1.5");
        // 501 is refused, so this factor has an upper bound that 150 stays under.
        assertEquals("ERROR: Wrong boost factor: 501%", api(new CampaignsApiMsg(), "op", "boost", "campaign", "Ctl", "factor", "501"));
        assertEquals("OK: campaign Ctl reloaded", api(new CampaignsApiMsg(), "op", "reload", "campaign", "Ctl"));
        assertEquals("OK: campaign Ctl removed", api(new CampaignsApiMsg(), "op", "remove", "campaign", "Ctl"));
        // Removal shows as the REMOVE run mode on the newest run.
        awaitRunMode("Ctl", "REMOVE");
        // Once removed, the campaign has no run left to pause, so the reply counts zero runs.
        assertEquals("ERROR: Found #0 HopperCampaign entries for campaign C:Ctl PRI:1 S:RUNNABLE [1 tk, 1 ep]",
                api(new CampaignsApiMsg(), "op", "pause", "campaign", "Ctl"));
        assertEquals("ERROR: Found #0 entries for campaign Nope", api(new CampaignsApiMsg(), "op", "start", "campaign", "Nope"));
        assertEquals("ERROR: Unknown operation: stop", api(new CampaignsApiMsg(), "op", "stop"));
    }

    @Test
    public void campaignCloneAndLists() throws Exception {
        campaign("Src", epId, "src-list", "5551");
        campaign("Other", epId, "black", "5552");
        // The copy takes the source's list and trunk; a clone whose target name exists is refused.
        assertEquals("OK: campaign Src cloned to Copy", api(new CampaignsApiMsg(), "op", "clone", "campaign", "Src", "newcampaign", "Copy"));
        assertEquals("ERROR: Campaign Other is already present. Cannot clone Src",
                api(new CampaignsApiMsg(), "op", "clone", "campaign", "Src", "newcampaign", "Other"));
        assertEquals("OK: List black added to Copy as BLACK_LIST", api(new CampaignsApiMsg(), "op", "addBlackList", "campaign", "Copy", "list", "black"));
        // A list already on the campaign is refused whatever type it was added with.
        assertEquals("ERROR: List black is already present on campaign  Copy",
                api(new CampaignsApiMsg(), "op", "addList", "campaign", "Copy", "list", "black"));
        assertEquals("ERROR: List nope is not present. ", api(new CampaignsApiMsg(), "op", "addList", "campaign", "Copy", "list", "nope"));
        api(new ListsApiMsg(), "op", "addToList", "list", "extra", "numbers", "1");
        assertEquals("OK: List extra added to Copy as CALL_LIST", api(new CampaignsApiMsg(), "op", "addList", "campaign", "Copy", "list", "extra"));
        try (Connection cnx = TestDb.connect()) {
            // The lists keep the order they were added in: the cloned src-list first, then black
            // and extra.
            assertEquals("src-list:CALL_LIST,black:BLACK_LIST,extra:CALL_LIST", SQL.selectScalare(cnx,
                    "SELECT GROUP_CONCAT(l.name, ':', cl.clType ORDER BY cl.idx) FROM campaigns_cl cl"
                            + " JOIN campaigns c ON cl.campaignId = c.campaignId JOIN call_lists l ON cl.cl = l.listId WHERE c.name = 'Copy'"));
            // The copy has the one trunk of its source.
            assertEquals(1, SQL.selectInt(cnx, "SELECT count(*) FROM campaigns_tks t JOIN campaigns c ON t.campaignId = c.campaignId WHERE c.name = 'Copy'"));
        }
    }

    @Test
    public void runListsStartPauseAndList() throws Exception {
        campaign("Runs", epId, "runs-a", "5551");
        // runs-b exists as a list but is not on the campaign, so it is absent from the run's lists
        // until started below.
        api(new ListsApiMsg(), "op", "addToList", "list", "runs-b", "numbers", "5561");
        startRun("Runs");
        String lists = api(new RunListsApiMsg(), "op", "list", "campaign", "Runs");
        assertTrue(lists, lists.contains("\"listName\" : \"runs-a\",") && lists.contains("\"isRunning\" : true,") && !lists.contains("runs-b"));
        assertEquals("OK: List 'runs-b' added on Runs", api(new RunListsApiMsg(), "op", "start", "campaign", "Runs", "list", "runs-b"));
        // Starting runs-b on the run adds a second list row for that run.
        await("SELECT count(*) FROM hop_lists hl JOIN hopper h ON hl.hopListId = h.hopId JOIN campaigns c ON h.campaign = c.campaignId"
                + " WHERE c.name = 'Runs'", "2");
        assertEquals("OK: List 'runs-a' paused on Runs", api(new RunListsApiMsg(), "op", "pause", "campaign", "Runs", "list", "runs-a"));
        // Pausing a list on the run turns its enabled flag to 0.
        await("SELECT enabled+0 FROM hop_lists hl JOIN call_lists l ON hl.list = l.listId WHERE l.name = 'runs-a'", "0");
        assertEquals("ERROR: Call List 'nope' does not exist", api(new RunListsApiMsg(), "op", "start", "campaign", "Runs", "list", "nope"));
        assertEquals("ERROR: Unknown operation: stop", api(new RunListsApiMsg(), "op", "stop"));
    }

    @Test
    public void callsAreAddedAndEventsReachTheDialer() throws Exception {
        campaign("Calls", epId, "calls-list", "5551");
        startRun("Calls");
        // The number is trimmed, attrs are comma-separated key:value pairs, and schedule 60 puts a
        // retry about 60 s ahead.
        String added = api(new CallsApiMsg(), "op", "addCall", "campaign", "Calls", "number", " 5559 ", "attrs", "name:Bob,vip", "schedule", "60");
        assertTrue(added, added.startsWith("OK: Number '5559' queued on campaign '"));
        assertTrue(api(new CallsApiMsg(), "op", "addCall", "campaign", "Calls", "number", "5560", "fireforget", "1").startsWith("OK: Number '5560'"));
        // API-added numbers land in a list named after the campaign with "/AUTO".
        await("SELECT GROUP_CONCAT(r.number ORDER BY r.number) FROM call_records r JOIN call_lists l ON r.listId = l.listId"
                + " WHERE l.name = 'Calls/AUTO'", "5559,5560");
        // Checks only that the retry lies more than 30 s ahead, a margin below the requested 60 s.
        await("SELECT count(*) FROM campaigns_retries t JOIN call_records r ON t.cr = r.callId"
                + " WHERE r.number = '5559' AND t.scheduleAfter > NOW() + INTERVAL 30 SECOND", "1");
        try (Connection cnx = TestDb.connect()) {
            assertEquals("Bob", SQL.selectScalare(cnx, "SELECT attr_value FROM call_record_attributes a JOIN call_records r"
                    + " ON a.call_record_id = r.callId WHERE r.number = '5559' AND attr_name = 'name'"));
        }
        // An unknown campaign is refused with a count of zero found.
        assertTrue(api(new CallsApiMsg(), "op", "addCall", "campaign", "Nope", "number", "1", "fireforget", "1").startsWith("ERROR: Found #0"));

        // events on a call the dialer no longer holds are written to its log row by the helper
        try (Connection cnx = TestDb.connect()) {
            // LAST_INSERT_ID() in the next statement takes this row's id on the same connection,
            // linking the log row to its dimensions.
            SQL.execSql(cnx, "INSERT INTO log_d (runId) VALUES (0)");
            SQL.execSql(cnx, "INSERT INTO log_f (dimensions, callId, callNumber, numberDialed, attributes, attempted, waitPre, waitAfter,"
                    + " talk, statusCode, astChannel, astUnique, nRetry, statusExt, nextRetry, wombatId, subEp)"
                    + " VALUES (LAST_INSERT_ID(), 0, '1', '1', 'src:web', NOW(), 0, 0, 0, 'TERMINATED', '', '', 0, '', 0, '777', '')");
        }
        // wombatId 777 has no live call, so the event can only land on this log row.
        assertEquals("OK: Event CALLSTATUS queued for WID: 777", api(new CallsApiMsg(), "op", "extStatus", "wombatid", "777", "status", "SOLD"));
        await("SELECT statusExt FROM log_f WHERE wombatId = '777'", "SOLD");
        assertEquals("OK: Event ATTRIBUTE queued for WID: 777", api(new CallsApiMsg(), "op", "attr", "wombatid", "777", "attr", "k", "val", "v1"));
        assertEquals("OK: Event ATTR_APPEND queued for WID: 777", api(new CallsApiMsg(), "op", "attrAppend", "wombatid", "777", "attr", "k", "val", "v2"));
        // attr sets k to v1 and attrAppend adds v2 to it, giving "^k:v1v2" after the existing
        // "src:web".
        await("SELECT attributes FROM log_f WHERE wombatId = '777'", "src:web ^k:v1v2");
        assertEquals("OK: Event ATTR_CLEAR queued for WID: 777", api(new CallsApiMsg(), "op", "attrClear", "wombatid", "777"));
        // attrClear removes what the events added and leaves the original attributes.
        await("SELECT attributes FROM log_f WHERE wombatId = '777'", "src:web");
        assertEquals("ERROR: Unknown operation: call", api(new CallsApiMsg(), "op", "call"));
    }

    @Test
    public void cancelBlackListMarksTheNumbers() throws Exception {
        // The list bl holds 111 and 222.
        api(new ListsApiMsg(), "op", "addToList", "list", "bl", "numbers", "111|222");
        // Of 222 and 333, only 222 is in bl, so one number in one list is found and updated.
        assertEquals("OK: Numbers updated: 1 (N Lists 1 - Numbers found: 1)",
                api(new CallsApiMsg(), "op", "cancelBlackList", "list", "bl", "numbers", "222|333", "reason", "asked"));
        try (Connection cnx = TestDb.connect()) {
            String v = SQL.selectScalare(cnx, "SELECT attr_value FROM call_record_attributes WHERE attr_name = 'BLACKLISTED_CANCEL'");
            // The stored reason is followed by " @" and a time.
            assertTrue(v, v.startsWith("asked @"));
        }
        assertEquals("ERROR: Call List 'nope' does not exist", api(new CallsApiMsg(), "op", "cancelBlackList", "list", "nope", "numbers", "1"));
    }

    @Test
    public void campaignsVarsGivesTheRunStats() throws Exception {
        campaign("Vars", epId, "vars-list", "5551", "5552");
        startRun("Vars");
        // The queue filter nope matches nothing, yet the campaign filter still yields the
        // campaign's rows.
        String json = api(new CampaignsVarsApiMsg(), "campaigns", "Vars", "queues", "nope");
        assertTrue(json, json.contains("\"attribute\" : \"WBT:CAMPAIGN_STATUS\",\n  \"campaign\" : \"Vars\",\n  \"queue\" : \"\",\n"
                + "  \"agent\" : \"\",\n  \"value\" : \"RUNNING\""));
        // Splitting on the key and subtracting one counts its occurrences: six stats for the
        // campaign.
        assertEquals(6, json.split("\"attribute\"").length - 1);
        // Filtering by the queue alone finds Vars through its endpoint on queue 300.
        String byQueue = api(new CampaignsVarsApiMsg(), "queues", "300");
        assertTrue(byQueue, byQueue.contains("\"campaign\" : \"Vars\",\n  \"queue\" : \"300\""));
    }

    @Test
    public void dumpDialerAsJsonForEachPart() throws Exception {
        campaign("Dump", epId, "dump-list", "5551");
        startRun("Dump");
        assertTrue(api(new DumpDialerAsJsonMsg(), "op", "campaign_runs").contains("\"name\" : \"Dump\""));
        assertTrue(api(new DumpDialerAsJsonMsg(), "op", "AST_SERVERS").contains("\"port\" : " + port));
        assertTrue(api(new DumpDialerAsJsonMsg(), "op", "ENDPOINTS").contains("\"queueName\" : \"300\""));
        assertTrue(api(new DumpDialerAsJsonMsg(), "op", "TRUNKS").contains("\"dialstring\" : \"SIP/trunk/${num}\""));
        // No call is placed without a licence, so the live calls are an empty list.
        assertEquals("[ ]", api(new DumpDialerAsJsonMsg(), "op", "LIVE_CALLS"));
        // Known parts are dumped by name; ALL is not one and gets a quoted message.
        assertEquals("\"Unknown request for: ALL\"", api(new DumpDialerAsJsonMsg(), "op", "ALL"));
        String bad = api(new DumpDialerAsJsonMsg(), "op", "calls");
        // A name that matches no part fails the enum lookup, and the exception text is returned.
        assertTrue(bad, bad.startsWith("ERROR: java.lang.IllegalArgumentException: No enum constant"));
    }

    @Test
    public void endpointUpdateReachesTheDialer() throws Exception {
        EndPoint ep;
        try (Connection cnx = TestDb.connect()) {
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            // An API-type endpoint on the same server, with empty queue number and context.
            ep = EndPoint.buildQ("ext-q", ((EndPoint) s.get(EndPoint.class, epId)).getAstSrv(), 3, "", "");
            ep.setType(EpType.API);
            s.save(ep);
            tx.commit();
            s.close();
        }
        campaign("Eps", ep.getEpId(), "eps-list", "5551");
        startRun("Eps");
        // Waits up to 50 × 100 ms for the dialer to load the endpoint before sending it an update.
        for (int i = 0; i < 50 && !api(new DumpDialerAsJsonMsg(), "op", "ENDPOINTS").contains("[API:ext-q]"); i++) {
            Thread.sleep(100);
        }
        assertEquals("OK: Queue 'ext-q' updated.", api(new EndpointApiMsg(), "op", "update", "queue", "ext-q", "idle", "a1,a2", "n_talking", "1"));
        String eps = api(new DumpDialerAsJsonMsg(), "op", "ENDPOINTS");
        // The idle list becomes one Idle agent each, and n_talking 1 adds a single talking/1
        // entry.
        assertTrue(eps, eps.contains("\"mAgents\" : {\n      \"a1\" : \"Idle\",\n      \"a2\" : \"Idle\",\n      \"talking/1\" : \"Talking\""));
        assertEquals("ERROR: Unknown operation: add", api(new EndpointApiMsg(), "op", "add"));
    }

    @Test
    public void reservationWithoutALicenceIsRefused() throws Exception {
        campaign("Res", epId, "res-list", "5551");
        startRun("Res");
        String reply = "";
        // Retries for up to 10 s, as SIP/201 is refused with AGENT_CANNOT_RESERVE only once the
        // dialer knows it as a queue member.
        for (int i = 0; i < 100 && !reply.equals("ERROR: AGENT_CANNOT_RESERVE"); i++) {
            reply = api(new ReservationApiMsg(), "op", "reserve", "agent", "SIP/201");
            Thread.sleep(100);
        }
        assertEquals("ERROR: AGENT_CANNOT_RESERVE", reply);
        assertEquals("ERROR: AGENT_CANNOT_RESERVE", api(new ReservationApiMsg(), "op", "reservejson", "agent", "SIP/201"));
        // SIP/999 is not in any queue, so it gets a different refusal.
        assertEquals("ERROR: AGENT_NOT_AVAILABLE", api(new ReservationApiMsg(), "op", "reserve", "agent", "SIP/999"));
        // 424242 matches no reservation, so dial and skip both report ID_NOT_FOUND.
        assertEquals("ERROR: ID_NOT_FOUND", api(new ReservationApiMsg(), "op", "dial", "id", "424242"));
        assertEquals("ERROR: ID_NOT_FOUND", api(new ReservationApiMsg(), "op", "skip", "id", "424242", "withStatus", "NO"));
        assertEquals("ERROR: Unknown operation: book", api(new ReservationApiMsg(), "op", "book"));
    }

    @Test
    public void jmxStatusHasJvmDialerAndAmiMetrics() throws Exception {
        campaign("Jmx", epId, "jmx-list", "5551");
        startRun("Jmx");
        String ami = "WD/AMI-127.0.0.1:" + port + ".fromAsterisk";
        String json = "";
        // Re-queries for up to 10 s until the AMI connection's metrics appear.
        for (int i = 0; i < 100 && !json.contains(ami); i++) {
            json = api(new JmxStatusMsg());
            Thread.sleep(100);
        }
        // (?s) lets .* cross line breaks, so each pattern can find its key anywhere in the reply.
        assertTrue(json, json.matches("(?s).*\"jvm_heap_used\" : \"\\d+\".*"));
        assertTrue(json, json.matches("(?s).*\"wombat.all.msg-in:count\" : \"[1-9]\\d*\".*"));
        // The metric name carries escaped quotes inside the JSON key, hence the doubled escaping
        // in the pattern.
        assertTrue(json, json.matches("(?s).*\"\\\\\"WD/AMI-127.0.0.1:" + port + ".fromAsterisk\\\\\":count\" : \"[1-9]\\d*\".*"));
        assertTrue(json, json.matches("(?s).*\"\\\\\"WD/AMI-127.0.0.1:" + port + ".commandQueueSize\\\\\":value\" : \"\\d+\".*"));
        assertTrue(json, json.contains("\"\\\"WD/AMI-127.0.0.1:" + port + ".isConnected\\\":value\" : \"1\""));
    }
}
