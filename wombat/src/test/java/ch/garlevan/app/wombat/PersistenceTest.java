/*
 * Checks the Hibernate mappings of the dialer's entities by writing through one session factory
 * and reading through another. saveCampaign stores a whole campaign graph through the web factory
 * on a JDBC connection of its own. Each test reloads that graph through the dialer factory, whose
 * sessions open their own connections, so values come from the database rather than from the
 * session that wrote them. Every test builds its names from a nanoTime tag, which keeps its rows
 * apart from those of other tests in the same database. The hopper test also edits and deletes a
 * hopper run and checks that both reach its child tables.
 */
package ch.garlevan.app.wombat;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignRetry;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.HopperCampaign;
import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.dialer.containers.OpeningHourRule;
import ch.garlevan.app.wombat.dialer.containers.RescheduleRule;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.DispositionVerb;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.shared.enums.HopperState;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.enums.RunModeHopperCampaign;

import it.garlevan.tpf.SQL;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PersistenceTest {

    /**
     * Built once in setUp and shared by all tests; each test opens and closes its own sessions on
     * it.
     */
    static SessionFactory dialer;

    @BeforeClass
    public static void setUp() throws Exception {
        // dialerFactory also runs the install and writes tpf.properties if nothing has yet, so
        // this class can run alone.
        dialer = TestDb.dialerFactory();
    }

    /**
     * A campaign with two lists, trunk, endpoint and all three kinds of rules, saved by the web
     * factory on a connection of its own.
     */
    private static int saveCampaign(String tag) throws Exception {
        AstServer ast = AstServer.build("ast " + tag, "127.0.0.1", 5038, "u", "p", 1, 100);
        CallList l1 = CallList.build("l1 " + tag);
        CallList l2 = CallList.build("l2 " + tag);
        // r1 carries one attribute, name = Ann, which the load test reads back through
        // getAttributes.
        CallRecord r1 = CallRecord.build(l1, "5551");
        r1.addAttribute(true, "name", "Ann");
        CallRecord r2 = CallRecord.build(l1, "5552");

        OpeningHourRule ohr = new OpeningHourRule();
        ohr.setRuleName("weekdays");
        ohr.setOnDow("12345");
        ohr.setFromDt(java.sql.Date.valueOf("2030-01-02"));
        ohr.setFromHr("0900");
        ohr.setToHr("1800");
        ohr.setIsOpen(true);
        OpeningHour oh = new OpeningHour();
        oh.setName("oh " + tag);
        // oh is saved below but ohr is not, so ohr reaches the database only through oh's list.
        oh.getListRules().add(ohr);

        Campaign c = Campaign.build(0, "camp " + tag, 3, RunMode.RUNNABLE);
        c.link(Trunk.build(ast, "tk " + tag, "SIP/${num}", 5));
        c.link(EndPoint.buildQ("q " + tag, ast, 3, "100", "ctx"));
        // The load test expects this order back, with l2 at index 0 and l1 at index 1.
        c.addCl(CampaignsCallList.build(l2, CallListType.CALL_LIST));
        c.addCl(CampaignsCallList.build(l1, CallListType.CALL_LIST));
        RescheduleRule rr = new RescheduleRule();
        rr.setStatus(HopperState.RS_BUSY);
        rr.setMaxAttempts(3);
        c.link(rr);
        DispositionRule dr = new DispositionRule();
        dr.setVerb(DispositionVerb.HTTP_GET);
        dr.setDestination("http://localhost/x");
        c.getDisp_rule_list().add(dr);
        c.getOh_rule_list().add(CampaignsOpeningHour.build(oh));

        // Saves through the web factory on a connection of its own, as a web editor does; the
        // trunk, endpoint, server and rules are not saved by hand and reach the database only
        // through c.
        try (Connection cnx = TestDb.connect()) {
            Session s = WombatHibUtils.getSessionFactory().openSession(cnx);
            Transaction tx = s.beginTransaction();
            s.save(l1);
            s.save(l2);
            s.save(r1);
            s.save(r2);
            s.save(oh);
            s.save(c);
            tx.commit();
            s.close();
        }
        // The id was set by the save and the transaction is committed, so the dialer's sessions
        // can find the campaign.
        return c.getCampaignId();
    }

    @Test
    public void campaignLoadsBackWhole() throws Exception {
        String tag = "c" + System.nanoTime();
        int id = saveCampaign(tag);

        // A dialer session from a different factory than the one that saved, so every value read
        // below comes from the rows.
        Session s = dialer.openSession();
        try {
            Campaign c = (Campaign) s.get(Campaign.class, id);
            assertEquals(3, c.getPriority());
            assertEquals("tk " + tag, c.getTrunk_list().get(0).getName());
            assertEquals("ast " + tag, c.getTrunk_list().get(0).getAstSrv().getServerDesc());
            EndPoint ep = c.getEp_list().get(0);
            assertEquals(EpType.QUEUE, ep.getType());
            assertEquals("q " + tag, ep.getQueueName());
            assertEquals(2, c.getCl_list().size());
            assertEquals("l2 " + tag, c.getCl_list().get(0).getCl().getName());
            assertEquals("l1 " + tag, c.getCl_list().get(1).getCl().getName());
            assertEquals(HopperState.RS_BUSY, c.getRs_rule_list().get(0).getStatus());
            assertEquals(3, c.getRs_rule_list().get(0).getMaxAttempts());
            assertEquals(DispositionVerb.HTTP_GET, c.getDisp_rule_list().get(0).getVerb());
            OpeningHour oh = c.getOh_rule_list().get(0).getRule();
            assertEquals("oh " + tag, oh.getName());
            OpeningHourRule ohr = oh.getListRules().get(0);
            assertEquals("0900", ohr.getFromHr());
            assertTrue(ohr.isIsOpen());
            // Both sides become java.sql.Date of the same time value, so the check does not depend
            // on which Date subclass Hibernate returns.
            assertEquals(java.sql.Date.valueOf("2030-01-02"), new java.sql.Date(ohr.getFromDt().getTime()));

            // The queries the code runs on these mappings.
            assertEquals(1, s.createQuery("from Campaign c where c.name = :name")
                    .setString("name", "camp " + tag).list().size());
            // Joins each endpoint to its server and matches the tag case-insensitively, so only
            // this test's queue is found.
            assertEquals(1, s.createCriteria(EndPoint.class).createAlias("astSrv", "astId_")
                    .add(Restrictions.ilike("astId_.serverDesc", "%" + tag + "%")).list().size());
            // Index 1 is l1, the list holding both records; 5551 comes first and its attribute is
            // loaded with it.
            List<CallRecord> calls = c.getCl_list().get(1).fetchCalls(s, 10);
            assertEquals(2, calls.size());
            assertEquals("5551", calls.get(0).getNumber());
            assertEquals("Ann", calls.get(0).getAttributes().get(0).getAttrValue());
        } finally {
            s.close();
        }

        // Enums are stored by name, as the plain SQL reading them expects.
        try (Connection cnx = TestDb.connect()) {
            // The pace column holds the enum's name RUNNABLE, the RunMode passed to
            // Campaign.build.
            assertEquals("RUNNABLE", SQL.selectScalare(cnx, "SELECT pace FROM campaigns WHERE campaignId = " + id));
        }
    }

    @Test
    public void refreshByIdReadsAnEditedCampaignAnew() throws Exception {
        int id = saveCampaign("r" + System.nanoTime());

        Session s = dialer.openSession();
        Transaction tx = s.beginTransaction();
        // After this get, the campaign stays in the session's first-level cache with priority 3.
        assertEquals(3, ((Campaign) s.get(Campaign.class, id)).getPriority());
        tx.commit();
        // Edited on a connection of its own while the dialer's session holds the campaign.
        try (Connection cnx = TestDb.connect()) {
            // The edit bypasses the dialer session, so a plain get on s would still return the
            // cached 3.
            SQL.execSql(cnx, "UPDATE campaigns SET priority = 7 WHERE campaignId = " + id);
        }
        tx = s.beginTransaction();
        // deepRefreshCampaignById must reread the row, giving 7 instead of the cached object's 3.
        int priority = SrvTools.deepRefreshCampaignById(s, id).getPriority();
        tx.commit();
        s.close();
        assertEquals(7, priority);
    }

    @Test
    public void hopperRunLoadsBackWithCallsRetriesAndLists() throws Exception {
        String tag = "h" + System.nanoTime();
        int campId = saveCampaign(tag);
        // A Timestamp, compared later by getTime so the Date subclass loaded back does not matter.
        Date retryAt = Timestamp.valueOf("2030-01-02 10:00:00");

        Session s = dialer.openSession();
        Transaction tx = s.beginTransaction();
        Campaign c = (Campaign) s.get(Campaign.class, campId);
        // The records of l1, in the order 5551, 5552.
        List<CallRecord> recs = c.getCl_list().get(1).fetchCalls(s, 10);
        HopperCampaign hc = HopperCampaign.build(c);
        hc.setRunMode(RunModeHopperCampaign.RUNNING);
        // The first call gets a trunk, an endpoint, the DIALLING state, astUnique and
        // possiblyLost, all checked after the reload.
        HopperCall call = HopperCall.build(recs.get(0), hc);
        call.setTrunk(c.getTrunk_list().get(0));
        call.setEp(c.getEp_list().get(0));
        call.setState(HopperState.DIALLING);
        call.setPossiblyLost(true);
        call.setAstUnique("1234.5");
        // The second call is kept only through hc and keeps the state build gave it, which a later
        // reload shows as IN_HOPPER.
        HopperCall.build(recs.get(1), hc);
        hc.addCallToRetry(CampaignRetry.build(recs.get(1), retryAt, "busy"));
        // Only hc is saved; its calls, retries and lists must be stored with it for the reload to
        // find them.
        s.save(hc);
        tx.commit();
        s.close();
        int hopId = hc.getHopId();

        s = dialer.openSession();
        tx = s.beginTransaction();
        hc = (HopperCampaign) s.get(HopperCampaign.class, hopId);
        assertEquals(RunModeHopperCampaign.RUNNING, hc.getRunMode());
        assertEquals(2, hc.getCalls().size());
        // The two calls may come back in either order, so the call in the DIALLING state is taken
        // as the first one.
        HopperCall back = hc.getCalls().get(0).getState() == HopperState.DIALLING ? hc.getCalls().get(0) : hc.getCalls().get(1);
        assertEquals("5551", back.getCr().getNumber());
        assertEquals("tk " + tag, back.getTrunk().getName());
        assertEquals(c.getEp_list().get(0).getEpId(), back.getEp().getEpId());
        assertEquals("1234.5", back.getAstUnique());
        assertTrue(back.isPossiblyLost());
        assertEquals(1, hc.getRetry_list().size());
        assertEquals("busy", hc.getRetry_list().get(0).getComment());
        assertEquals("5552", hc.getRetry_list().get(0).getCr().getNumber());
        assertEquals(retryAt.getTime(), hc.getRetry_list().get(0).getScheduleAfter().getTime());
        // Two lists, as many as the campaign has call lists.
        assertEquals(2, hc.getLists().size());

        // The queries the code runs on hopper runs.
        assertEquals(1, s.createCriteria(HopperCampaign.class).createAlias("campaign", "cmp")
                .add(Restrictions.eq("runMode", RunModeHopperCampaign.RUNNING))
                .add(Restrictions.eq("cmp.campaignId", campId)).list().size());
        // The HQL form used for live runs excludes COMPLETED and REMOVE runs; hc is RUNNING, so it
        // counts.
        assertEquals(1, s.createQuery("from HopperCampaign hc where hc.campaign = :camp "
                + " and hc.runMode != 'COMPLETED' and hc.runMode != 'REMOVE' ")
                .setEntity("camp", hc.getCampaign()).list().size());

        // The idbags take changes in place.
        hc.getCalls().remove(back);
        // A call removed and a high water mark set in one transaction; the commit must write both
        // in place, as the next reload checks.
        hc.getLists().get(0).setHighWaterMark(7);
        tx.commit();
        s.close();

        s = dialer.openSession();
        tx = s.beginTransaction();
        hc = (HopperCampaign) s.get(HopperCampaign.class, hopId);
        assertEquals(1, hc.getCalls().size());
        assertEquals(HopperState.IN_HOPPER, hc.getCalls().get(0).getState());
        assertEquals(7, hc.getLists().get(0).getHighWaterMark());
        // Deleting hc must take its calls, retries and lists with it.
        s.delete(hc);
        tx.commit();
        s.close();

        try (Connection cnx = TestDb.connect()) {
            // Sums the rows left for this run in the three child tables; 0 means the delete
            // reached all of them.
            assertEquals(0, SQL.selectInt(cnx, "SELECT (SELECT count(*) FROM hop_calls WHERE hopId = " + hopId + ")"
                    + " + (SELECT count(*) FROM campaigns_retries WHERE hopId = " + hopId + ")"
                    + " + (SELECT count(*) FROM hop_lists WHERE hopListId = " + hopId + ")"));
        }
    }
}
