package ch.garlevan.app.wombat.rt;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.ui.shared.msg.WombatControllerMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.LicState;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * What the GWT-RPC test classes share: the admin logged on in the test session, one message
 * through the servlet's runServices, entities saved as the web editors save them, a licence held
 * in memory, and the dialer started and stopped as the dialer panel does.
 */
final class Rt {

    private Rt() {
    }

    /** Starts the application and logs the admin on in the shared test session. */
    static void logon() throws Exception {
        TestApp.start();
        ok(UserLoggedOnMsg.doLogon("t", "admin", "admin"));
    }

    /** Runs one message and gives its single reply, which must be OK. */
    @SuppressWarnings("unchecked")
    static <T extends TpfMsg> T ok(T msg) throws Exception {
        List<TpfMsg> replies = TestApp.gwt(msg);
        assertEquals(1, replies.size());
        TpfMsg r = replies.get(0);
        assertEquals(r.responseMessage + " " + r.responseLog, SvcStatus.OK, r.responseStatus);
        return (T) r;
    }

    static String scalar(String sql) throws Exception {
        try (Connection cnx = TestDb.connect()) {
            return SQL.selectScalare(cnx, sql);
        }
    }

    /** A licence entry with the given channels, held in memory only. */
    static void licence(int channels) {
        LicEntry le = LicEntry.builder("TEST.1", "WombatDialer", "test", "", new Date(0),
                new Date(System.currentTimeMillis() + 86400000L),
                Collections.singletonMap("wbt_channels", channels), null, "", "", null);
        List<LicEntry> l = new ArrayList<LicEntry>();
        l.add(le.updateState(LicState.ACTIVE));
        SysProps.getInstance().setLicenses(l);
    }

    /** Starts the dialer as the dialer panel does and waits until it is ready. */
    static WombatControllerMsg startDialer() throws Exception {
        WombatControllerMsg m = new WombatControllerMsg();
        m.action = WombatControllerMsg.Action.START;
        ok(m);
        return await(() -> ok(new WombatControllerMsg()),
                s -> s.wombatInfo != null && "READY".equals(s.wombatInfo.getState()), 20000);
    }

    /** Stops the dialer as the dialer panel does and waits until its processes are gone. */
    static WombatControllerMsg stopDialer() throws Exception {
        WombatControllerMsg m = new WombatControllerMsg();
        m.action = WombatControllerMsg.Action.STOP;
        WombatControllerMsg r = ok(m);
        MessagingConsole mc = MessagingConsole.getConsole();
        await(() -> mc.findByDescription("WD/WOMBAT_WATCH") == null && mc.findByDescription("WD/WOMBAT") == null,
                b -> b, 20000);
        return r;
    }

    static <T> T await(Callable<T> what, Predicate<T> until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        T v = what.call();
        while (!until.test(v)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; last seen: " + v);
            }
            Thread.sleep(250);
            v = what.call();
        }
        return v;
    }
}
