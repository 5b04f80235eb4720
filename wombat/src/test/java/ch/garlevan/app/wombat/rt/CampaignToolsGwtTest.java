/*
 * Checks campaign tools sent over GWT-RPC through Rt, with no dialer running. setUp logs on and
 * saves one campaign, "ct camp". It comes with a trunk, an endpoint, a busy reschedule rule, a
 * call list, a disposition rule and an "office" opening-hour set that closes for lunch. The
 * opening-hour, clone and combo tests read that campaign through the static fields. The upload
 * test saves its own list, and the popup test needs no data.
 */
package ch.garlevan.app.wombat.rt;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.dialer.containers.OpeningHourRule;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.CmpOpen;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVerb;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.OpenHourMode;
import ch.garlevan.app.wombat.ui.shared.enums.RescheduleMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg.BulkUploadMode;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CheckOpeningHourMsg.OpeningHourResult;
import ch.garlevan.app.wombat.ui.shared.msg.CloneCampaignMsg;
import ch.garlevan.app.wombat.ui.shared.msg.PopupControlMsg;
import ch.garlevan.app.wombat.ui.shared.msg.WombatCombosMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.AsteriskSrvComboMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CallListComboMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.CampaignComboMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.EndpointComboMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.OpeningHourComboMsg;
import ch.garlevan.app.wombat.ui.shared.msg.combo.TrunkComboMsg;
import ch.garlevan.app.wombat.ui.svr.cfg.WombatCombosProcessor;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.SyncComboMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LTable;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Campaign tools over GWT-RPC, no dialer: opening-hour check, clone, bulk upload of numbers,
 * the combos and the popup control.
 */
public class CampaignToolsGwtTest {

    /**
     * Saved in setUp; the opening-hour, clone and combo tests use its id.
     */
    static Campaign camp;
    static CallList list;

    @BeforeClass
    public static void setUp() throws Exception {
        Rt.logon();
        AstServer ast = AstServer.build("ct ast", "127.0.0.1", 5038, "u", "p", 1, 100);
        list = CallList.build("ct list");
        OpeningHourRule lunch = new OpeningHourRule();
        lunch.setRuleName("lunch");
        // Closed from 12:00 to 13:00 on the same day digits as the campaign; times are HHmmss
        // strings.
        lunch.setOnDow("23456");
        lunch.setFromHr("120000");
        lunch.setToHr("130000");
        lunch.setIsOpen(false);
        OpeningHour oh = new OpeningHour();
        oh.setName("office");
        // Open whenever no rule matches.
        oh.setDefaultMode(OpenHourMode.DEF_OPEN);
        oh.getListRules().add(lunch);
        DispositionRule dr = new DispositionRule();
        dr.setVerb(DispositionVerb.HTTP_GET);
        dr.setDestination("http://localhost/x");

        // The 2 given here comes back as the priority of each clone in the clone test.
        camp = Campaign.build(0, "ct camp", 2, RunMode.RUNNABLE);
        // Campaign hours run from 08:00 to 20:00 on days 23456. In Calendar numbering Monday is 2
        // and Saturday 7, which fits the CLOSE_DAY expected for the Saturday instant.
        camp.setTimeStartHr("080000");
        camp.setTimeEndHr("200000");
        camp.setTimeDow("23456");
        camp.link(Trunk.build(ast, "ct tk", "SIP/${num}", 5)).link(EndPoint.buildEx("SIP/301", ast, 2, "301", "ctx"))
                .link(RescheduleRule.build(HopperState.RS_BUSY, "", 3, 60, RescheduleMode.FIXED));
        camp.addCl(CampaignsCallList.build(list, CallListType.CALL_LIST));
        camp.getDisp_rule_list().add(dr);
        camp.getOh_rule_list().add(CampaignsOpeningHour.build(oh));
        TestDb.save(list, oh, camp);
    }

    @Test
    public void openingHoursAreCheckedAtEachInstant() throws Exception {
        // Instants go in as DUNNO and come back with the state and reason the server worked out
        // for each one.
        CheckOpeningHourMsg m = CheckOpeningHourMsg.build(camp.getCampaignId());
        CheckOpeningHourMsg.OpeningHourResults rs = new CheckOpeningHourMsg.OpeningHourResults();
        rs.id = "week";
        // 7:00 is before the 08:00 start, 10:00 is within hours and outside lunch, 12:30 falls in
        // the lunch rule, and Saturday is outside the campaign days.
        for (Date d : new Date[]{monday(7, 0), monday(10, 0), monday(12, 30), saturday(10, 0)}) {
            rs.lResults.add(OpeningHourResult.build(d, CmpOpen.DUNNO, ""));
        }
        m.results.add(rs);
        CheckOpeningHourMsg r = Rt.ok(m);

        assertEquals("week", r.results.get(0).id);
        StringBuilder sb = new StringBuilder();
        for (OpeningHourResult o : r.results.get(0).lResults) {
            sb.append(o.state).append(" ").append(o.reason).append("|");
        }
        // An open or rule state names the opening-hour set, and for a rule also the rule ("office
        // / lunch"); hour and day closures carry an empty reason.
        assertEquals("CLOSE_HOUR |DEFAULT_OPEN office|CLOSE_RULE office / lunch|CLOSE_DAY |", sb.toString());
    }

    @Test
    public void cloneCopiesTheChosenParts() throws Exception {
        // Clone a sets the first, third and fifth flags and clone b the other three.
        Rt.ok(CloneCampaignMsg.build("t", camp.getCampaignId(), "ct clone a", true, false, true, false, true, false));
        Rt.ok(CloneCampaignMsg.build("t", camp.getCampaignId(), "ct clone b", false, true, false, true, false, true));
        // Cloning to a name that already exists answers ALERT and creates nothing, as the count
        // below shows.
        TpfMsg dup = TestApp.gwt(CloneCampaignMsg.build("t", camp.getCampaignId(), "ct clone a",
                true, true, true, true, true, true)).get(0);
        assertEquals(SvcStatus.ALERT, dup.responseStatus);

        Session s = TestDb.dialerFactory().openSession();
        try {
            // Priority, start hour and days are copied whatever the flags say.
            assertEquals("[1, 0, 1, 0, 1, 0] 2 080000 23456", parts(s, "ct clone a"));
            assertEquals("[0, 1, 0, 1, 0, 1] 2 080000 23456", parts(s, "ct clone b"));
            assertEquals("1", Rt.scalar("SELECT COUNT(*) FROM campaigns WHERE name = 'ct clone a'"));
        } finally {
            s.close();
        }
    }

    /** Sizes of the parts of the named campaign, in the order of the clone flags, and base fields. */
    private static String parts(Session s, String name) {
        // uniqueResult needs the name to match at most one campaign.
        Campaign c = (Campaign) s.createQuery("from Campaign c where c.name = :n").setString("n", name).uniqueResult();
        return "[" + c.getRs_rule_list().size() + ", " + c.getEp_list().size() + ", " + c.getTrunk_list().size()
                + ", " + c.getCl_list().size() + ", " + c.getDisp_rule_list().size() + ", " + c.getOh_rule_list().size()
                + "] " + c.getPriority() + " " + c.getTimeStartHr() + " " + c.getTimeDow();
    }

    @Test
    public void numbersAreUploadedInEachMode() throws Exception {
        CallList l = CallList.build("ct upload");
        TestDb.save(l);
        // The list id as a string, the form the upload message takes.
        String id = "" + l.getListId();
        // Blank lines are skipped and the spaces around a number are dropped, so 5550002 is stored
        // without them.
        assertEquals("Imported 2 records.", upload(id, BulkUploadMode.ONE_PER_LINE, "5550001\r\n\r\n 5550002 \n").out_message);
        // A NUM key or a leading bare value gives the number, and attribute names are upper-cased.
        // The line with no number is not imported, which is why the count is 2.
        assertEquals("Imported 2 records.", upload(id, BulkUploadMode.FREE_ATTRIBUTES,
                "5550003, name: Ann, city:Bern\nNUM:5550004,NAME:Bob\nname: nobody\n").out_message);
        // The header names the columns and the quoted "Lee, C" keeps its comma. The empty city is
        // not stored, and attribute names keep the header's case.
        assertEquals("Imported 2 records.", upload(id, BulkUploadMode.CSV,
                "NUM,name,city\n5550005,\"Lee, C\",\n5550006,Dan,Chur\n").out_message);

        // Ordered by callId, the numbers follow the upload order across all three calls.
        assertEquals("5550001 5550002 5550003 5550004 5550005 5550006", Rt.scalar(
                "SELECT GROUP_CONCAT(number ORDER BY callId SEPARATOR ' ') FROM call_records WHERE listId = " + id));
        // Only input attributes (is_input = 1), sorted by name for each number; "NAME= Ann" keeps
        // the space that followed the colon.
        assertEquals("5550003:CITY=Bern,NAME= Ann 5550004:NAME=Bob 5550005:name=Lee, C 5550006:city=Chur,name=Dan", Rt.scalar(
                "SELECT GROUP_CONCAT(x ORDER BY n SEPARATOR ' ') FROM (SELECT R.number n, CONCAT(R.number, ':', "
                + "GROUP_CONCAT(CONCAT(A.attr_name, '=', A.attr_value) ORDER BY A.attr_name)) x FROM call_records R "
                + "JOIN call_record_attributes A ON A.call_record_id = R.callId WHERE R.listId = " + id
                + " AND A.is_input = 1 GROUP BY R.number) T"));
    }

    /**
     * Sends one bulk upload and checks that the reply's in_text comes back as "--"; callers then
     * read out_message.
     */
    private static CallRecordBulkUploadMsg upload(String listId, BulkUploadMode mode, String text) throws Exception {
        CallRecordBulkUploadMsg m = new CallRecordBulkUploadMsg();
        m.in_listId = listId;
        m.in_mode = mode;
        m.in_text = text;
        CallRecordBulkUploadMsg r = Rt.ok(m);
        assertEquals("--", r.in_text);
        return r;
    }

    @Test
    public void combosListWhatTheUserMaySee() throws Exception {
        // Each readable combo line ends with "] " followed by the display, which assertHas
        // matches; the endpoint shows as "PHONE SIP/301".
        assertHas(Rt.ok(new AsteriskSrvComboMsg()).asReadableForDebug(), "ct ast");
        assertHas(Rt.ok(new CallListComboMsg()).asReadableForDebug(), "ct list");
        assertHas(Rt.ok(new CampaignComboMsg()).asReadableForDebug(), "ct camp");
        assertHas(Rt.ok(new EndpointComboMsg()).asReadableForDebug(), "PHONE SIP/301");
        assertHas(Rt.ok(new OpeningHourComboMsg()).asReadableForDebug(), "office");
        assertHas(Rt.ok(new TrunkComboMsg()).asReadableForDebug(), "ct tk");
        // The processor only answers; it loads none of the combos asked for.
        WombatCombosMsg wc = new WombatCombosMsg();
        wc.combosRequested.add("CBO_TKS");
        Rt.ok(wc);
        // The processor is used directly, with its own Hibernate session on a test connection, so
        // that loadCombo can be called by name.
        WombatCombosProcessor p = new WombatCombosProcessor();
        try (Connection cnx = TestDb.connect()) {
            p.hibSess = WombatHibUtils.getSessionFactory().openSession(cnx);
            // CBO_CAMPAIGNS pairs the campaign id, as value, with its name, as display.
            assertTrue(p.loadCombo("CBO_CAMPAIGNS").items.stream()
                    .anyMatch(e -> e.value.equals("" + camp.getCampaignId()) && e.display.equals("ct camp")));
            for (String combo : new String[]{"CBO_ASTSRV", "CBO_EPs", "CBO_TKS", "CBO_LIS"}) {
                // String.matches needs the whole display to equal one of the four alternatives, so
                // each combo must list one of the objects saved in setUp.
                assertTrue(combo, p.loadCombo(combo).flattenDisplay().stream().anyMatch(d -> d.matches("ct ast|SIP/301|ct tk|ct list")));
            }
            p.hibSess.close();
        }

        // A code/description table the session context holds, as the paged editors leave it.
        LTable t = new LTable();
        // Column 0 holds the code and column 1 the description; they come back as the combo's
        // values and displays.
        t.putS(0, 0, "A");
        t.putS(0, 1, "Alpha");
        t.putS(1, 0, "B");
        t.putS(1, 1, "Beta");
        ((LContext) TestApp.web.sessionAttributes.get("TPF_CONTESTO")).putLt("letters", t);
        // The combo is looked up by the name the table was stored under in TPF_CONTESTO.
        SyncComboMsg sc = Rt.ok(SyncComboMsg.build("t", "letters"));
        assertEquals("letters", sc.combo.comboName);
        assertEquals("[A, B] [Alpha, Beta]", sc.combo.items.stream().map(e -> e.value).collect(Collectors.toList())
                + " " + sc.combo.flattenDisplay());
    }

    /**
     * Passes when any item ends with "] " plus part; the full list becomes the failure message.
     */
    private static void assertHas(List<String> items, String part) {
        assertTrue(items.toString(), items.stream().anyMatch(i -> i.endsWith("] " + part)));
    }

    @Test
    public void popupIsToldToClose() throws Exception {
        assertEquals("Close", Rt.ok(new PopupControlMsg()).command);
    }

    /**
     * A fixed Monday at h:m in the JVM's default time zone; Calendar months are zero-based, hence
     * the JANUARY constant.
     */
    private static Date monday(int h, int m) {
        Calendar c = new GregorianCalendar(2030, Calendar.JANUARY, 7, h, m);
        return c.getTime();
    }

    /**
     * The Saturday of the same week, at h:m in the default time zone.
     */
    private static Date saturday(int h, int m) {
        Calendar c = new GregorianCalendar(2030, Calendar.JANUARY, 12, h, m);
        return c.getTime();
    }
}
