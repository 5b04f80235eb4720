/*
 * Runs whole campaigns through the dialer that TestApp deploys, against an AmiStandIn AMI server,
 * an HttpServer and a small SMTP receiver that setUp opens on loopback ports the system picks.
 * setUp deploys before any licence exists and records whether the watchdog came up. It saves one
 * Asterisk server, trunk and endpoint, whose ids every campaign from saveCampaign links to, and
 * points the SMTP settings at the receiver. Each test saves a uniquely named campaign, starts it
 * through the HTTP API with start, and polls the database, the recorded HTTP requests and the
 * mails with waitFor. The static lists are filled by server threads and shared by every test of
 * the class.
 */
package ch.garlevan.app.wombat.dialer;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogEntry;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.messages.autorun.HttpGetPostMsg;
import ch.garlevan.app.wombat.ui.shared.WithEventTime;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.CampaignRunResult;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVerb;
import ch.garlevan.app.wombat.ui.shared.enums.EmailEvents;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.api.CampaignsApiMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.DialerStateMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rep.WbtRunReason;
import ch.garlevan.oss.slicedbread.MessagingConsole;

import com.sun.net.httpserver.HttpServer;

import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.LicState;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Campaigns run by the dialer's own processes (watchdog, helper, logger, dialer, AMI process)
 * against the AMI stand-in, with an HTTP and an SMTP server of the test's own on 127.0.0.1.
 * Numbers ending in 2 are busy, in 3 unanswered, others answered.
 */
public class CampaignRunTest {

    static final MessagingConsole mc = MessagingConsole.getConsole();
    static AmiStandIn ami;
    static HttpServer http;
    /**
     * URIs of requests handled by the "/" context; a copy-on-write list because the server's
     * handler thread adds to it while the test thread reads it.
     */
    static final List<String> httpHits = new CopyOnWriteArrayList<>();
    static final List<String> httpPosts = new CopyOnWriteArrayList<>();
    static ServerSocket smtp;
    /**
     * One entry per SMTP session, holding every line the client sent, written by the test-smtp
     * thread.
     */
    static final List<String> mails = new CopyOnWriteArrayList<>();
    /**
     * Set once in setUp, before any test installs a licence.
     */
    static boolean watchdogAtDeploy;
    /**
     * Ids of the trunk and endpoint saved in setUp; saveCampaign reloads them in its own session
     * to link each campaign to them.
     */
    static int trunkId, epId;

    @BeforeClass
    public static void setUp() throws Exception {
        ami = new AmiStandIn("wombat", "wombat");
        ami.setTimes(300, 500);
        // The returned port is the one the AstServer row below connects the dialer to.
        int amiPort = ami.start(0);

        // Bound to loopback on port 0, so the OS assigns a free port; tests read it back with
        // http.getAddress().getPort() when building URLs.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            httpHits.add(ex.getRequestURI().toString());
            // Length 2 is the byte count of "ok", announced before the body is written.
            ex.sendResponseHeaders(200, 2);
            try (OutputStream o = ex.getResponseBody()) {
                o.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        // HttpServer picks the context with the longest matching path prefix, so requests to /post
        // land here and never in httpHits; the body is decoded as UTF-8, which the POST test
        // relies on.
        http.createContext("/post", ex -> {
            httpPosts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 2);
            try (OutputStream o = ex.getResponseBody()) {
                o.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();

        // Loopback only, backlog 10, port chosen by the OS; that port goes into the SMTP settings
        // below.
        smtp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(CampaignRunTest::smtpLoop, "test-smtp");
        // A daemon thread, so the blocking accept in smtpLoop cannot keep the JVM alive; closing
        // the socket in tearDown is what ends the loop.
        t.setDaemon(true);
        t.start();

        // Deployed with no licence entry: the dialer must not start by itself.
        TestApp.start();
        // Read straight after deploy and before any test installs a licence, so
        // withoutLicenceNoCallIsPlaced can check it in whatever order the tests run.
        watchdogAtDeploy = mc.findByDescription("WD/WOMBAT_WATCH") != null;

        // Sends the dialer's mail to the receiver started above; this is set before any campaign
        // runs.
        SysProps.TpfInfo ti = SysProps.getInstance().getTpfInfo();
        ti.smtpHost = "127.0.0.1";
        ti.smtpPort = smtp.getLocalPort();
        ti.smtpFrom = "dialer@example.com";

        AstServer ast = AstServer.build("stand-in", "127.0.0.1", amiPort, "wombat", "wombat", 10, 100);
        Trunk tk = Trunk.build(ast, "tk", "SIP/trunk/${num}", 5);
        EndPoint ep = EndPoint.buildEx("phone", ast, 5, "100", "from-dialer");
        TestDb.save(ast, tk, ep);
        // The ids are read only after save, once they have been assigned.
        trunkId = tk.getTrunkId();
        epId = ep.getEpId();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The cleanup in finally still runs when the dialer fails to stop within waitFor's 60 s
        // and the AssertionError propagates.
        try {
            TestApp.api(new DialerStateMsg(), "op", "stop");
            // Both the watchdog and the dialer process must have left the console before the
            // licences and servers are taken away.
            waitFor("dialer stopped", () -> mc.findByDescription("WD/WOMBAT_WATCH") == null
                    && mc.findByDescription("WD/WOMBAT") == null);
        } finally {
            SysProps.getInstance().setLicenses(Collections.emptyList());
            ami.stop();
            http.stop(0);
            smtp.close();
        }
    }

    @Test
    public void campaignPlacesItsCallsAndEndsCompleted() throws Exception {
        // Installs a 10-channel licence that stays until another test or tearDown replaces it.
        licence(10);
        // A fresh name per run keeps this campaign, its lists and its busy- list apart from rows
        // that earlier runs left in the same database.
        String name = "run" + System.nanoTime();
        // ${NUM} and ${STATE} are filled in per call; for the answered 5551 the request URI
        // becomes /done?num=5551&state=TERMINATED, as asserted below.
        DispositionRule onAnswer = rule(HopperState.TERMINATED, DispositionVerb.HTTP_GET,
                "http://127.0.0.1:" + http.getAddress().getPort() + "/done?num=${NUM}&state=${STATE}", "");
        DispositionRule onNoAnswer = rule(HopperState.RS_NOANSWER, DispositionVerb.SEND_EMAIL,
                "ops@example.com", "Subject: missed ${NUM}\nNo answer from ${NUM} in ${CAMPAIGN}");
        // Busy numbers are copied into a list named busy-<name>, which the last query checks.
        DispositionRule onBusy = rule(HopperState.RS_BUSY, DispositionVerb.ADD_LIST, "busy-" + name, "");
        // 5554 is in both the call list and the blacklist; the reschedule rule retries RS_BUSY
        // calls, which gives the second 5552 row.
        saveCampaign(name, new String[]{"5551", "5552", "5553", "5554"}, "5554",
                RescheduleRule.build(HopperState.RS_BUSY, "", 1, 1, RescheduleMode.FIXED),
                onAnswer, onNoAnswer, onBusy);

        int hopId = start(name);
        // The hopper can reach COMPLETED before the logger has written every fact, so both
        // conditions are polled: four first attempts plus one retry make five rows.
        waitFor("run completed and logged", () -> "COMPLETED".equals(one("SELECT runMode FROM hopper WHERE hopId = ?", hopId))
                && logged(hopId).size() >= 5);

        // Number, state, retry no., reschedule after (s); the busy number is retried once by the rule.
        List<String> log = logged(hopId);
        // Rows come back in no fixed order; sorting them as strings puts "5552 RS_BUSY 0 1" before
        // "5552 RS_BUSY 1 0".
        Collections.sort(log);
        assertEquals("[5551 TERMINATED 0 0, 5552 RS_BUSY 0 1, 5552 RS_BUSY 1 0, 5553 RS_NOANSWER 0 0, 5554 RS_BLACKLIST 0 0]",
                log.toString());
        // The blacklisted number is logged with an empty channel, so no channel was opened for it.
        assertEquals("", one("SELECT f.astChannel FROM log_f f JOIN log_d d ON d.id = f.dimensions"
                + " WHERE d.runId = ? AND f.callNumber = '5554'", hopId));

        // Two mails are expected: the RS_NOANSWER disposition for 5553 and the FINISH mail that
        // saveCampaign asks for.
        waitFor("dispositions and campaign e-mail", () -> httpHits.size() >= 1 && mails.size() >= 2);
        // Exactly one hit, because only the answered call triggers the GET; the POST test writes
        // to httpPosts instead.
        assertEquals("[/done?num=5551&state=TERMINATED]", httpHits.toString());
        assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains("RCPT TO:<ops@example.com>")
                && m.contains("Subject: missed 5553") && m.contains("No answer from 5553 in " + name)));
        assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains("RCPT TO:<boss@example.com>")
                && m.contains(name) && m.contains("COMPLETED")));
        assertEquals("5552", one("SELECT r.number FROM call_records r JOIN call_lists l ON l.listId = r.listId"
                + " WHERE l.name = ?", "busy-" + name));
    }

    @Test
    public void withoutLicenceNoCallIsPlaced() throws Exception {
        // The flag was recorded in setUp, before any licence existed.
        assertFalse("watchdog started with no licence", watchdogAtDeploy);
        // Clears any licence the other campaign test installed, since the test order is not fixed.
        SysProps.getInstance().setLicenses(Collections.emptyList());
        String name = "gate" + System.nanoTime();
        saveCampaign(name, new String[]{"5559"}, null, null);

        int hopId = start(name);
        // Taken after start, so the wait below scans only log entries written from now on.
        long since = System.currentTimeMillis();
        // read(0) returns every entry so far; its size is compared with a copy once later passes
        // have added more.
        List<WithEventTime> kept = RamBasedLog.Singleton.get().read(0);
        // The brain has looked at the run with its trunk up: only the licence holds the call back.
        waitFor("brain blocked by the licence", () -> RamBasedLog.Singleton.get().read(since).stream()
                .map(e -> (WbtRunReason) e)
                .anyMatch(r -> r.getRunId() == hopId
                        && r.getResults().contains(CampaignRunResult.ALL_LICENSED_CHANNELS_USED)
                        && !r.getResults().contains(CampaignRunResult.NO_CHANNELS_ON_TRUNK)));
        // Gives the dialer one more second after the first blocked pass, so that a call placed by
        // a later pass would show in the checks below.
        Thread.sleep(1000);
        // A list read before the brain's later runs stays readable.
        assertEquals(kept.size(), new ArrayList<>(kept).size());
        // GROUP_CONCAT(DISTINCT ...) yields IN_HOPPER alone only when every hop call of the run is
        // still in that state; any other state would be joined in after a comma.
        assertEquals("IN_HOPPER", one("SELECT GROUP_CONCAT(DISTINCT state) FROM hop_calls WHERE hopId = ?", hopId));
        // No call was attempted, so the logger holds no fact for this run.
        assertEquals(0, logged(hopId).size());
        TestApp.api(new CampaignsApiMsg(), "op", "remove", "campaign", name);
    }

    @Test
    public void loggerWritesOnPastAnEntryTheTableRejects() throws Exception {
        // Used without being run as a process: the test fills logsToWrite and calls commit itself.
        WombatLoggerProcess writer = new WombatLoggerProcess();
        writer.jdbcUri = TestDb.jdbcUri();
        LogDim dim = new LogDim();
        // A clock-based run id, from 900000 to 989999 when nanoTime is non-negative, so reruns on
        // the same database don't see each other's rows through logged().
        dim.setRunId(900000 + (int) (System.nanoTime() % 90000));
        dim.setRunStarted(new Date());
        LogFact tooLong = new LogFact();
        tooLong.setAttempted(new Date());
        tooLong.setCallNumber("5556");
        tooLong.setStatusCode("TERMINATED");
        // statusExt is 300 characters long; the test expects the table to reject this fact, so
        // only the second fact is written.
        tooLong.setStatusExt(String.join("", Collections.nCopies(300, "x")));
        LogFact plain = new LogFact();
        plain.setAttempted(new Date());
        plain.setCallNumber("5557");
        plain.setStatusCode("TERMINATED");
        writer.logsToWrite.add(LogEntry.build(dim, tooLong));
        writer.logsToWrite.add(LogEntry.build(dim, plain));
        // One commit handles both queued entries; the rejected one must not stop the plain one
        // from being written.
        writer.commit();
        assertEquals("[5557 TERMINATED 0 0]", logged(dim.getRunId()).toString());
        // The queue ends empty, so the rejected entry is not kept for another commit.
        assertEquals(0, writer.logsToWrite.size());
    }

    @Test
    public void httpPostDispositionSendsItsBodyAsUtf8() throws Exception {
        HttpGetPostMsg.buildNoPid(true, "http://127.0.0.1:" + http.getAddress().getPort() + "/post", "city=Z\u00fcrich").process();
        assertEquals("[city=Z\u00fcrich]", httpPosts.toString());
    }

    // ---- helpers

    /** The test's own licence entry, in memory only. */
    static void licence(int channels) {
        Map<String, Integer> vars = new HashMap<>();
        vars.put("wbt_channels", channels);
        // Valid from the epoch until one hour (3600000 ms) from now; wbt_channels carries the
        // channel count.
        LicEntry le = LicEntry.builder("test", "wbt", "test", "", new Date(0), new Date(System.currentTimeMillis() + 3600000L),
                vars, null, "", "", null).updateState(LicState.ACTIVE);
        // Replaces the whole licence list with this single entry.
        SysProps.getInstance().setLicenses(Collections.singletonList(le));
    }

    /**
     * Builds a rule that is not saved here; saveCampaign only adds it to the campaign's rule list.
     */
    static DispositionRule rule(HopperState on, DispositionVerb verb, String dest, String text) {
        DispositionRule dr = new DispositionRule();
        dr.setOnState(on);
        dr.setVerb(verb);
        dr.setDestination(dest);
        dr.setText(text);
        return dr;
    }

    /**
     * Saves a campaign and its lists in one Hibernate transaction on a test-database connection.
     * The call list calls-<name> gets one record per number. When blacklisted is not null, a
     * second list black-<name> holds that number as a BLACK_LIST. rr and rules are optional. Every
     * campaign gets the shared trunk and endpoint, one mail address for FINISH, and a dial timeout
     * of 5000.
     */
    static void saveCampaign(String name, String[] numbers, String blacklisted, RescheduleRule rr,
                             DispositionRule... rules) throws Exception {
        try (Connection cnx = TestDb.connect()) {
            Session s = TestDb.dialerFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            CallList calls = CallList.build("calls-" + name);
            s.save(calls);
            for (String n : numbers) {
                s.save(CallRecord.build(calls, n));
            }
            Campaign c = Campaign.build(0, name, 1, RunMode.RUNNABLE);
            // Trunk and endpoint are loaded in this session by the ids kept from setUp, so they
            // are attached to it when linked.
            c.link((Trunk) s.get(Trunk.class, trunkId));
            c.link((EndPoint) s.get(EndPoint.class, epId));
            c.addCl(CampaignsCallList.build(calls, CallListType.CALL_LIST));
            if (blacklisted != null) {
                CallList black = CallList.build("black-" + name);
                s.save(black);
                s.save(CallRecord.build(black, blacklisted));
                c.addCl(CampaignsCallList.build(black, CallListType.BLACK_LIST));
            }
            if (rr != null) {
                c.link(rr);
            }
            for (DispositionRule dr : rules) {
                c.getDisp_rule_list().add(dr);
            }
            c.setEmailEvents(EmailEvents.FINISH);
            c.setEmailAddresses("boss@example.com");
            c.setDial_timeout(5000);
            s.save(c);
            tx.commit();
            s.close();
        }
    }

    /** Starts the dialer (if down) and the campaign through the HTTP API; returns the run's id. */
    static int start(String campaign) throws Exception {
        TestApp.api(new DialerStateMsg(), "op", "start");
        String body = TestApp.api(new CampaignsApiMsg(), "op", "start", "campaign", campaign).body.toString();
        // The API reply must contain "started"; if it doesn't, the whole body is shown in the
        // failure.
        assertTrue(body, body.contains("started"));
        // The hopper row may appear after the API call returns, so it is polled. The second query
        // then reads its id, which is a single row because campaign names are unique per test.
        waitFor("run of " + campaign, () -> one("SELECT h.hopId FROM hopper h JOIN campaigns c ON c.campaignId = h.campaign"
                + " WHERE c.name = ?", campaign) != null);
        return Integer.parseInt(one("SELECT h.hopId FROM hopper h JOIN campaigns c ON c.campaignId = h.campaign"
                + " WHERE c.name = ?", campaign));
    }

    /**
     * Lists one run's log facts as "number state nRetry nextRetry", joined through log_d by runId.
     * getInt returns 0 for SQL NULL, so unset retry fields print as "0 0". Rows come in database
     * order, and callers that compare several rows sort them.
     */
    static List<String> logged(int hopId) throws Exception {
        List<String> res = new ArrayList<>();
        try (Connection cnx = TestDb.connect();
             PreparedStatement ps = cnx.prepareStatement("SELECT f.callNumber, f.statusCode, f.nRetry, f.nextRetry"
                     + " FROM log_f f JOIN log_d d ON d.id = f.dimensions WHERE d.runId = ?")) {
            ps.setInt(1, hopId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    res.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
                }
            }
        }
        return res;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * row; the SQL must take exactly one parameter.
     */
    static String one(String sql, Object param) throws Exception {
        try (Connection cnx = TestDb.connect(); PreparedStatement ps = cnx.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Polls cond every 200 ms until it returns true and fails with an AssertionError after 60 s.
     * An exception from cond ends the wait at once, and a condition that is already true returns
     * without sleeping.
     */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /** A small SMTP receiver: accepts every command and keeps each session's dialogue as one mail. */
    static void smtpLoop() {
        // Each accepted connection is one session, handled to its end before the next accept.
        // Closing smtp in tearDown makes accept throw, and this while test then ends the loop.
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                StringBuilder mail = new StringBuilder();
                boolean data = false;
                // The greeting goes first, because an SMTP client waits for a 220 before it sends
                // anything.
                out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
                for (String line; (line = in.readLine()) != null; ) {
                    mail.append(line).append('\n');
                    String reply = "250 OK";
                    // Inside DATA no line is answered except the lone "." that ends the message:
                    // "Subject: x" gets nothing, while "." gets 250 OK and leaves data mode.
                    if (data) {
                        data = !line.equals(".");
                        reply = data ? null : reply;
                    } else if (line.startsWith("DATA")) {
                        data = true;
                        reply = "354 go on";
                    } else if (line.startsWith("QUIT")) {
                        reply = "221 bye";
                    }
                    if (reply != null) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                    // QUIT ends the session; a client that just closes the connection ends it too,
                    // through readLine returning null.
                    if (line.startsWith("QUIT")) {
                        break;
                    }
                }
                // Stored only when the session ends without an exception.
                mails.add(mail.toString());
            } catch (Exception e) {
                // closed
            }
        }
    }
}
