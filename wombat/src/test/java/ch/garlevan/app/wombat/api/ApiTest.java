/*
 * Seeds one shared set of rows in setUp, then sends single API messages through TestApp.api and
 * asserts on the reply body, the recorded headers and, where a message writes data, on the
 * database read back with SQL. No dialer runs in this class, so messages that need one are checked
 * only for their refusal. Tests add rows to the same database without cleanup, and several rely on
 * names setUp created, such as the list lst and the campaign Sales. System properties a test sets
 * are cleared in a finally block so later tests see the defaults.
 */
package ch.garlevan.app.wombat.api;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.WebFakes;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignRetry;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;
import ch.garlevan.app.wombat.ui.shared.msg.api.AddKeyMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.DialerStateMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ListsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.ListsTextExportMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.QueryLiveCallAsJsonMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.QueryRecallsMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.RunExportMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.SysupMsg;
import ch.garlevan.app.wombat.ui.svr.api.AuthControllerOverHTTP;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;

import it.garlevan.tpf.SQL;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP API messages that need no dialer, through AuthControllerOverHTTP.process as their pages call it.
 */
public class ApiTest {

    /**
     * Filled by setUp from the ids given at save time, for the tests that address the run and the
     * list by number.
     */
    static int runId;
    static int listId;

    /** A campaign and its list with two numbers, one run of it with a live call, a logged call and a retry. */
    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        AstServer ast = AstServer.build("ast", "127.0.0.1", 5038, "u", "p", 1, 100);
        CallList list = CallList.build("lst");
        CallRecord r1 = CallRecord.build(list, "5551");
        // This attribute reappears in the text export as "5551,name:Ann".
        r1.addAttribute(true, "name", "Ann");
        CallRecord r2 = CallRecord.build(list, "5552");
        Campaign c = Campaign.build(0, "Sales", 1, RunMode.RUNNABLE);
        Trunk trunk = Trunk.build(ast, "tk", "SIP/${num}", 5);
        EndPoint ep = EndPoint.buildQ("q", ast, 3, "100", "ctx");
        c.link(trunk);
        c.link(ep);
        c.addCl(CampaignsCallList.build(list, CallListType.CALL_LIST));
        try (Connection cnx = TestDb.connect()) {
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            s.save(list);
            s.save(r1);
            s.save(r2);
            s.save(c);
            HopperCampaign hc = HopperCampaign.build(c);
            hc.setRunMode(RunModeHopperCampaign.RUNNING);
            HopperCall live = HopperCall.build(r1, hc);
            // The hcId 9001 is what queryLiveCall later finds under the wid "WBT.9001".
            live.setHcId(9001);
            live.setState(HopperState.DIALLING);
            live.setAstUnique("1700000000.1");
            live.setTrunk(trunk);
            live.setEp(ep);
            // A retry one hour ahead (3600000 ms): past the default 300 s limit it counts as
            // reschedulingLater, and within a 7200 s limit as reschedulingSoon.
            hc.addCallToRetry(CampaignRetry.build(r2, new Date(System.currentTimeMillis() + 3600000L), ""));
            s.save(hc);
            s.flush();
            HopperCall ended = HopperCall.build(r2, hc);
            // Taken back out of the run's calls so the second call exists only as the logged row
            // saved below, which is why it is found with isLive false and is the single row in the
            // run export.
            hc.getCalls().remove(ended);
            ended.setHcId(9002);
            ended.setState(HopperState.RS_BUSY);
            ended.setAstUnique("1700000000.2");
            ended.setTrunk(trunk);
            ended.setEp(ep);
            s.save(LogFact.build(ended, hc, s, new LogDim.ExpirableHibernateCache(10)));
            tx.commit();
            s.close();
            // Read after commit, when the saved objects carry their ids.
            runId = hc.getHopId();
            listId = list.getListId();
        }
    }

    private static String body(WebFakes.Response r) {
        return r.body.toString();
    }

    @Test
    public void sysupAnswersFromTheDatabase() throws Exception {
        WebFakes.Response r = TestApp.api(new SysupMsg());
        // The body doubles as the failure message, so a mismatch shows the whole reply.
        assertTrue(body(r), body(r).contains("\"state\" : \"WBTUP\""));
        assertEquals("application/json", r.headers.get("Content-Type"));
    }

    @Test
    public void addToListCreatesTheListAndDedupeSkipsKnownNumbers() throws Exception {
        // Numbers are split on '|' and a ',' starts key:value attributes, so
        // "111|222,city:Rome|333" adds three numbers with city=Rome on 222.
        assertEquals("OK: List: newlist - added 3 numbers ",
                body(TestApp.api(new ListsApiMsg(), "op", "addToList", "list", "newlist", "numbers", "111|222,city:Rome|333")));
        // With dedupe, 111 is already in the list and is skipped, so only 444 is added, for four
        // rows in total.
        assertEquals("OK: List: newlist - added 1 numbers ",
                body(TestApp.api(new ListsApiMsg(), "op", "addToList", "list", "newlist", "numbers", "111|444", "dedupe", "1")));
        try (Connection cnx = TestDb.connect()) {
            assertEquals(4, SQL.selectInt(cnx, "SELECT count(*) FROM call_records r JOIN call_lists l ON r.listId = l.listId"
                    + " WHERE l.name = 'newlist'"));
            assertEquals("Rome", SQL.selectScalare(cnx, "SELECT attr_value FROM call_record_attributes WHERE attr_name = 'city'"));
        }
    }

    @Test
    public void stowAwayRenamesAndHidesTheList() throws Exception {
        // Creates the list old so that it can be stowed away next.
        TestApp.api(new ListsApiMsg(), "op", "addToList", "list", "old", "numbers", "777");
        assertEquals("OK: Call List: 'old' stowed away as old-2024",
                body(TestApp.api(new ListsApiMsg(), "op", "stowAway", "list", "old", "as", "old-2024")));
        try (Connection cnx = TestDb.connect()) {
            assertEquals("1", SQL.selectScalare(cnx, "SELECT isHidden+0 FROM call_lists WHERE name = 'old-2024'"));
        }
        // The list was renamed by the previous call, so its old name no longer resolves.
        assertEquals("ERROR: Call List 'old' does not exist",
                body(TestApp.api(new ListsApiMsg(), "op", "stowAway", "list", "old", "as", "x")));
        // The new name lst is the list from setUp, so the rename is refused.
        assertEquals("ERROR: Call List 'lst' already exists",
                body(TestApp.api(new ListsApiMsg(), "op", "stowAway", "list", "old-2024", "as", "lst")));
        assertEquals("ERROR: Unknown operation: drop", body(TestApp.api(new ListsApiMsg(), "op", "drop")));
        // Without a list parameter the name is empty and fails the 1 to 45 character check.
        assertEquals("ERROR: java.lang.IllegalArgumentException: List names must be between 1 and 45 characters - got: ''",
                body(TestApp.api(new ListsApiMsg(), "op", "addToList", "numbers", "1")));
    }

    @Test
    public void listsTextExportNeedsALoggedOnSession() throws Exception {
        // Before any logon the export is refused with the LOGIN_REQD prefix.
        String denied = body(TestApp.api(new ListsTextExportMsg(), "listId", "" + listId));
        assertTrue(denied, denied.startsWith("LOGIN_REQD: "));

        // The export below succeeds only after this logon, so the logged-on state has to reach the
        // requests TestApp.api builds.
        TpfMsg logon = TestApp.gwt(UserLoggedOnMsg.doLogon("me", "admin", "admin")).get(0);
        assertEquals(SvcStatus.OK, logon.responseStatus);
        WebFakes.Response text = TestApp.api(new ListsTextExportMsg(), "listId", "" + listId);
        // One line per number, with its attributes after a comma, the same format addToList reads.
        assertEquals("5551,name:Ann\n5552\n", body(text));
        assertEquals("text/plain", text.headers.get("Content-Type"));
        assertEquals("inline; filename=\"lst.txt\"", text.headers.get("Content-disposition"));
        WebFakes.Response csv = TestApp.api(new ListsTextExportMsg(), "listId", "" + listId, "mode", "csv");
        assertEquals("text/csv", csv.headers.get("Content-Type"));
        assertEquals("inline; filename=\"lst.csv\"", csv.headers.get("Content-disposition"));
        assertTrue(body(csv), body(csv).contains("5551"));
        // With no parameters the message reports an unknown operation rather than an export.
        assertEquals("Unknown operation: zero msg ", body(TestApp.api(new ListsTextExportMsg())));
    }

    @Test
    public void queryLiveCallFindsLiveCallsThenLoggedOnes() throws Exception {
        // Looks up the live call by wid, built from its hcId.
        String live = body(TestApp.api(new QueryLiveCallAsJsonMsg(), "wid", "WBT.9001"));
        assertTrue(live, live.contains("\"callFound\" : true") && live.contains("\"isLive\" : true"));
        assertTrue(live, live.contains("\"number\" : \"5551\""));
        // Looks up the logged call by its unique id, which has no live call behind it.
        String logged = body(TestApp.api(new QueryLiveCallAsJsonMsg(), "unqid", "1700000000.2"));
        assertTrue(logged, logged.contains("\"callFound\" : true") && logged.contains("\"isLive\" : false"));
        assertTrue(logged, logged.contains("\"number\" : \"5552\""));
        // A wid without the form used above finds nothing and answers callFound false rather than
        // an error.
        String none = body(TestApp.api(new QueryLiveCallAsJsonMsg(), "wid", "12345"));
        assertTrue(none, none.contains("\"callFound\" : false"));
    }

    @Test
    public void queryRecallsCountsCallsAndRetriesPerRun() throws Exception {
        // The campaign is named Sales, so both "SALES" here and "sales" below show that the lookup
        // ignores case.
        String json = body(TestApp.api(new QueryRecallsMsg(), "campaign", "SALES"));
        assertTrue(json, json.contains("\"runId\" : " + runId));
        assertTrue(json, json.contains("\"DIALLING\" : 1"));
        assertTrue(json, json.contains("\"reschedulingLater\" : 1"));
        assertTrue(json, json.contains("\"reschedule_late_limit_sec\" : 300"));
        String later = body(TestApp.api(new QueryRecallsMsg(), "campaign", "sales", "late_reschedule", "7200"));
        assertTrue(later, later.contains("\"reschedulingSoon\" : 1"));
        // An unknown campaign gives an empty runs array, not an error.
        String none = body(TestApp.api(new QueryRecallsMsg(), "campaign", "nope"));
        assertTrue(none, none.contains("\"runs\" : [ ]"));
    }

    @Test
    public void runExportGivesTheLoggedCallsAsCsv() throws Exception {
        WebFakes.Response r = TestApp.api(new RunExportMsg(), "runId", "" + runId);
        String[] lines = body(r).split("\n");
        // A header line plus the one logged call; the live call 9001 has no log row and so is not
        // exported.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("\"ID\",\"RUN\",\"CAMPAIGN\""));
        assertTrue(lines[1], lines[1].startsWith("\"9002\","));
        assertTrue(lines[1], lines[1].contains("\"RS_BUSY\""));
        assertEquals("text/csv", r.headers.get("Content-Type"));
        assertTrue(r.headers.get("Content-disposition"), r.headers.get("Content-disposition").matches("inline; filename=\"Export_\\d+\\.csv\""));
        // A run id with no logged calls still gives the header line alone.
        assertEquals(1, body(TestApp.api(new RunExportMsg(), "runId", "0")).split("\n").length);
    }

    @Test
    public void addKeyStoresTheKeyThatCannotBeVerifiedOffline() throws Exception {
        String json = body(TestApp.api(new AddKeyMsg(), "op", "add", "key", "NOT-A-KEY"));
        assertTrue(json, json.contains("\"licenseId\" : \"NOT-A-KEY\""));
        // The key cannot be checked offline, yet it is stored; the database row records the failed
        // check.
        assertTrue(json, json.contains("\"currState\" : \"W/P\""));
        try (Connection cnx = TestDb.connect()) {
            assertEquals("INVALID/405", SQL.selectScalare(cnx, "SELECT es FROM arch_lic WHERE id = 'NOT-A-KEY'"));
        }
        // Adding the same key twice is refused with a message naming the duplicate value.
        String again = body(TestApp.api(new AddKeyMsg(), "op", "add", "key", "NOT-A-KEY"));
        assertTrue(again, again.contains("\"state\" : \"") && again.contains("Value 'NOT-A-KEY' already present in database."));
        assertEquals("Unknown operation: remove", body(TestApp.api(new AddKeyMsg(), "op", "remove")));
    }

    @Test
    public void dialerJobsAnswerThatTheDialerIsDown() throws Exception {
        // No dialer was started here, so its state reads DOWN and campaign commands report that
        // the processor is not running.
        assertTrue(body(TestApp.api(new DialerStateMsg(), "op", "state")).contains("\"state\" : \"DOWN\""));
        assertEquals("ERROR: The Wombat processor does not seem to be running",
                body(TestApp.api(new CampaignsApiMsg(), "op", "start", "campaign", "Sales")));
    }

    @Test
    public void tokenCheckWhenTokensAreSet() throws Exception {
        // Tokens are a comma-separated list; with them set, a request with no token and one with
        // an unknown token are both refused.
        System.setProperty("wd.auth.tokens", "t1,t2");
        try {
            assertEquals("ERROR: Supplied token does not match any valid auth token.", body(TestApp.api(new SysupMsg())));
            assertEquals("ERROR: Supplied token does not match any valid auth token.",
                    body(TestApp.api(new SysupMsg(), "auth_token_id", "t3")));
            assertTrue(body(TestApp.api(new SysupMsg(), "auth_token_id", "t2")).contains("WBTUP"));
        } finally {
            System.clearProperty("wd.auth.tokens");
        }
    }

    @Test
    public void corsHeadersAndOptions() throws Exception {
        WebFakes.Response r = TestApp.api(new SysupMsg());
        // The default CORS headers are added even to a normal reply.
        assertEquals("*", r.headers.get("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, PUT, DELETE, OPTIONS", r.headers.get("Access-Control-Allow-Methods"));
        assertEquals("Content-Type, Authorization", r.headers.get("Access-Control-Allow-Headers"));
        assertEquals("3600", r.headers.get("Access-Control-Max-Age"));
        // With wd.auth.cors set, the allowed origin becomes its value.
        System.setProperty("wd.auth.cors", "https://ui.example");
        try {
            WebFakes.Response opt = new WebFakes.Response();
            // Calls process directly so the request can use the OPTIONS method.
            new AuthControllerOverHTTP().process(
                    TestApp.web.request("OPTIONS", Collections.emptyMap(), Collections.emptyMap()), new SysupMsg(), opt.response);
            // Response starts at 200, so this also holds if process never calls setStatus; the
            // empty body shows that the message itself was not answered.
            assertEquals(200, opt.status);
            assertEquals("", body(opt));
            assertEquals("https://ui.example", opt.headers.get("Access-Control-Allow-Origin"));
        } finally {
            System.clearProperty("wd.auth.cors");
        }
    }

    @Test
    public void plainRepliesAreWrappedInJsonWhenAsked() throws Exception {
        // The Accept header asks for JSON; the header map in WebFakes ignores the case of its
        // name.
        Map<String, String> json = Collections.singletonMap("Accept", "application/json");
        // A plain reply is wrapped with a status taken from its ERROR or OK prefix and the
        // original text as response.
        assertEquals("{\n  \"status\" : \"ERROR\",\n  \"response\" : \"ERROR: Unknown operation: x\"\n}",
                body(TestApp.api(new ListsApiMsg(), json, "op", "x")));
        assertEquals("{\n  \"status\" : \"OK\",\n  \"response\" : \"OK: List: jl - added 1 numbers \"\n}",
                body(TestApp.api(new ListsApiMsg(), json, "op", "addToList", "list", "jl", "numbers", "1")));
        // A reply that is already JSON is given as it is.
        assertTrue(body(TestApp.api(new SysupMsg(), json)).startsWith("{"));
    }
}
