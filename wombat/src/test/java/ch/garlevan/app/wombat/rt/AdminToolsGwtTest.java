/*
 * Logs on once over GWT-RPC, then drives the licence list and the table-truncation debug action
 * through Rt, checking each reply against rows read with Rt.scalar.
 */
package ch.garlevan.app.wombat.rt;

import ch.garlevan.app.wombat.TestDb;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsCallList;
import ch.garlevan.app.wombat.dialer.containers.DispositionRule;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.enums.CallListType;
import ch.garlevan.app.wombat.ui.shared.enums.RunMode;
import ch.garlevan.app.wombat.ui.shared.msg.DebugToolsMsg;
import ch.garlevan.app.wombat.ui.shared.msg.LicensingMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Licence keys and the debug tools over GWT-RPC. The licence server cannot be reached here, so a
 * key stays unverified.
 */
public class AdminToolsGwtTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Rt.logon();
    }

    @Test
    public void licenceKeysAreListedAddedAndRemoved() throws Exception {
        // A fresh database starts with a single key and no licensed channels.
        LicensingMsg list = Rt.ok(new LicensingMsg());
        assertEquals("[DEMO070.1905457-3047986 W/P 0]", keys(list));
        assertEquals(0, list.l_ch);
        // l_px must mirror plex_id and must not be empty.
        assertEquals(Rt.scalar("SELECT plex_id FROM dbversion"), list.l_px);
        assertTrue(list.l_px.length() > 0);
        // A malformed key ("?") is refused and leaves the list unchanged.
        assertEquals("[DEMO070.1905457-3047986 W/P 0]", keys(Rt.ok(LicensingMsg.buildAdd("t", "?"))));

        LicensingMsg add = Rt.ok(LicensingMsg.buildAdd("t", "WBT123.4567-890"));
        assertEquals("[DEMO070.1905457-3047986 W/P 0, WBT123.4567-890 W/P 0]", keys(add));
        assertEquals(0, add.l_ch);
        // The added key is stored in arch_lic, with the status that the es column shows.
        assertEquals("INVALID/405", Rt.scalar("SELECT es FROM arch_lic WHERE id = 'WBT123.4567-890'"));

        long t = System.currentTimeMillis();
        // Deleting with the part before the dot removes WBT123.4567-890, and the call must return
        // within 10 s.
        assertEquals("[DEMO070.1905457-3047986 W/P 0]", keys(Rt.ok(LicensingMsg.buildDel("t", "WBT123"))));
        assertTrue(System.currentTimeMillis() - t < 10000);
        assertEquals("DEMO070.1905457-3047986", Rt.scalar("SELECT GROUP_CONCAT(id) FROM arch_lic"));
    }

    /**
     * Renders each licence as "id state channels", sorted so that the server's order doesn't
     * matter.
     */
    private static String keys(LicensingMsg m) {
        List<String> l = new ArrayList<String>();
        for (LicensingMsg.LicenseInfo li : m.lLic) {
            l.add(li.licenseId + " " + li.currState + " " + li.nChannels);
        }
        Collections.sort(l);
        return l.toString();
    }

    @Test
    public void truncateAllTablesEmptiesTheDialerTables() throws Exception {
        AstServer ast = AstServer.build("dt ast", "127.0.0.1", 5038, "u", "p", 1, 100);
        CallList l = CallList.build("dt list");
        Campaign c = Campaign.build(0, "dt camp", 1, RunMode.RUNNABLE);
        c.link(Trunk.build(ast, "dt tk", "SIP/${num}", 1)).link(EndPoint.buildEx("SIP/1", ast, 1, "1", "c"));
        c.addCl(CampaignsCallList.build(l, CallListType.CALL_LIST));
        c.getDisp_rule_list().add(new DispositionRule());
        CallRecord r = CallRecord.build(l, "5551");
        r.addAttribute(true, "name", "Al");
        // Saving the list, the record and the campaign puts rows into the tables counted below.
        TestDb.save(l, r, c);

        DebugToolsMsg m = new DebugToolsMsg();
        m.action = DebugToolsMsg.DebugAction.TRUNCATE_ALL_TABLES;
        Rt.ok(m);
        // Truncation must leave the shared session factory open for later tests.
        assertFalse(WombatHibUtils.getSessionFactory().isClosed());
        // The nine counts are summed, so "0" means all nine tables are empty.
        assertEquals("0", Rt.scalar("SELECT (SELECT COUNT(*) FROM astservers) + (SELECT COUNT(*) FROM call_lists)"
                + " + (SELECT COUNT(*) FROM call_records) + (SELECT COUNT(*) FROM campaigns)"
                + " + (SELECT COUNT(*) FROM campaigns_cl) + (SELECT COUNT(*) FROM trunks) + (SELECT COUNT(*) FROM endpoints)"
                + " + (SELECT COUNT(*) FROM call_record_attributes) + (SELECT COUNT(*) FROM disp_rules)"));
    }
}
