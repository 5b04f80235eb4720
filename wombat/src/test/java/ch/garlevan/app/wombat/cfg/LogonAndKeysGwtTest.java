/*
 * Drives the GWT-RPC controller with real messages through TestApp.gwt: logon and logoff, password
 * change, the locale loader page, editor sorting, security keys on editors and on rows, and the
 * editors for users, classes and the system log. Class setup starts the app and seeds three users,
 * two with plaintext passwords and one salted. run sends one message and returns its first reply,
 * and the TestApp.web session keeps the logged-on user between calls, so each test logs on before
 * acting. editor fills mode, sort and commit row on any editor message.
 */
package ch.garlevan.app.wombat.cfg;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.msg.AsteriskSrvDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CallListDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordBulkUploadMsg;
import ch.garlevan.app.wombat.ui.shared.msg.CheckSecurityGrantsMsg;
import ch.garlevan.app.wombat.ui.shared.msg.ClientReadyMsg;
import ch.garlevan.app.wombat.ui.shared.msg.PasswordChangeMsg;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.LHUserDTO;
import ch.garlevan.tpf.gwt.shared.containers.dto.SyslogDTO;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.LHClassDTO_PtoeMsg;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.LHUserDTO_PtoeMsg;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.LHUserDTO_SyncClassesMsg;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.SyslogDTO_PtoeMsg;
import ch.garlevan.tpf.gwt.shared.messages.HibernateUserLoggedOnMsg;
import ch.garlevan.tpf.gwt.shared.messages.KeepaliveMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;
import ch.garlevan.tpf.gwt.srv.containers.LocaleLoader;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.containers.LUser;

import java.sql.Connection;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Logon, logoff, password change and the security keys through the GWT-RPC controller.
 */
public class LogonAndKeysGwtTest {

    /**
     * The salted user stores SHA-256 of salt plus password with pversion 2; the others store plain
     * text with pversion 1.
     */
    @BeforeClass
    public static void users() throws Exception {
        TestApp.start();
        try (Connection c = TestDb.connect()) {
            // bob: plaintext, class USERS (no ADMIN key); salty: salted SHA-256.
            SQL.execSql(c, "INSERT INTO arch_users (login, `PASSWORD`, pversion, psalt, real_name, abilitato, email, masterkey, classe,"
                    + " chiavi_utente, n_logon, commento, token, sys_optilock) VALUES"
                    + " ('bob', 'bobpw', 1, '', 'Bob', 1, 'bob@x', 0, 2, '', 0, '', '', 0),"
                    + " ('salty', SHA2(CONCAT('s4lt', 'saltpw'), 256), 2, 's4lt', 'Salty', 1, '', 0, 2, '', 0, '', '', 0),"
                    + " ('pat', 'patpw', 1, '', 'Pat', 1, '', 0, 2, '', 0, '', '', 0)");
        }
    }

    static TpfMsg run(TpfMsg m) throws Exception {
        return TestApp.gwt(m).get(0);
    }

    static SvcStatus logon(String login, String pw) throws Exception {
        return run(UserLoggedOnMsg.doLogon("-", login, pw)).responseStatus;
    }

    /**
     * Generic, so the caller gets back the same message subtype it passed in.
     */
    static <T extends PtObjectEditorMsg> T editor(T m, PtObjectEditorMsg.Mode mode, String sortOn, DTO row) {
        m.mode = mode;
        m.sortOn = sortOn;
        m.commitRow = row;
        return m;
    }

    /** Creates a user through the user editor, with password login + "pw". */
    static LHUserDTO user(String login, LHClassDTO cls) throws Exception {
        LHUserDTO u = new LHUserDTO();
        u.setLogin(login);
        u.setPassword(login + "pw");
        u.setConfirmPassword(login + "pw");
        u.setClasse(cls);
        // The reply's first row is returned as the created user.
        LHUserDTO_PtoeMsg m = (LHUserDTO_PtoeMsg) run(editor(new LHUserDTO_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "user_id-", u));
        assertEquals(SvcStatus.OK, m.responseStatus);
        return (LHUserDTO) m.list.get(0);
    }

    @Test
    public void logonWithPlainAndSaltedPasswordsAndLogoff() throws Exception {
        UserLoggedOnMsg on = (UserLoggedOnMsg) run(UserLoggedOnMsg.doLogon("-", "bob", "bobpw"));
        assertEquals(SvcStatus.OK, on.responseStatus);
        assertEquals("Bob", on.user.stRealName);
        // After logon, the session attribute TPF_USER holds the logged-on user.
        assertEquals("bob", ((LUser) TestApp.web.sessionAttributes.get("TPF_USER")).getLogin());
        assertEquals(SvcStatus.OK, logon("salty", "saltpw"));
        assertEquals(SvcStatus.OK, run(new KeepaliveMsg()).responseStatus);

        // A plaintext password typed in other letter case is refused.
        assertEquals(SvcStatus.LOGIN_ERROR, logon("bob", "BOBPW"));
        // Sending the salt and password as one string is refused, because the server adds the salt
        // itself.
        assertEquals(SvcStatus.LOGIN_ERROR, logon("salty", "s4ltsaltpw"));
        try (Connection c = TestDb.connect()) {
            // The single failed attempt for the salted user left exactly one action 1003 row, and
            // its one successful logon set n_logon to 1.
            assertEquals("1", SQL.selectScalare(c, "SELECT COUNT(*) FROM arch_syslog WHERE action = 1003 AND text1 = 'salty'"));
            assertEquals("1", SQL.selectScalare(c, "SELECT n_logon FROM arch_users WHERE login = 'salty'"));
            // The Hibernate logon processor checks a salted password as the stored hash, not as text.
            assertEquals(SvcStatus.OK, run(HibernateUserLoggedOnMsg.doLogon("-", "salty", "saltpw")).responseStatus);
            String hash = SQL.selectScalare(c, "SELECT `PASSWORD` FROM arch_users WHERE login = 'salty'");
            // Sending the stored hash as the password is also refused.
            assertEquals(SvcStatus.LOGIN_ERROR, run(HibernateUserLoggedOnMsg.doLogon("-", "salty", hash)).responseStatus);
        }

        assertEquals(SvcStatus.OK, run(UserLoggedOnMsg.doLogoff("-")).responseStatus);
        // After logoff, a grant check asks for logon again.
        assertEquals(SvcStatus.LOGIN_REQD, run(CheckSecurityGrantsMsg.build("-", "RT")).responseStatus);

        // ClientReadyMsg is answered OK even with no one logged on.
        ClientReadyMsg ready = (ClientReadyMsg) run(ClientReadyMsg.build("-"));
        assertEquals(SvcStatus.OK, ready.responseStatus);
        assertTrue(ready.l_v);
        assertEquals(0, ready.l_ch);
    }

    @Test
    public void passwordChangeRefusalsAndSuccess() throws Exception {
        assertEquals(SvcStatus.OK, logon("pat", "patpw"));
        // The GWT host page loads the bundle into the session's decoder.
        LocaleLoader.generate(TestApp.web.request("GET", new HashMap<>(), new HashMap<>()), "wombatdialer", "");
        // Each case lists new password, confirmation, current password, expected status and
        // expected message. The cases run in order, and only the last changes the password, so
        // every refusal before it still checks against patpw.
        String[][] cases = {
                {"", "x", "patpw", "ALERT", "Please enter the new password."},
                {"x", "", "patpw", "ALERT", "Please confirm the new password."},
                {"x", "x", "", "ALERT", "Please enter your current password."},
                {"x", "y", "patpw", "ALERT", "The new password and its confirmation do not match."},
                {"x", "x", "wrong", "ALERT", "The current password is wrong."},
                {"newpw", "newpw", "patpw", "OK", "Your password has been changed."}};
        for (String[] k : cases) {
            TpfMsg r = run(PasswordChangeMsg.buildMsg("-", k[0], k[1], k[2]));
            // The failure message is the expected text, and status and message are compared
            // together.
            assertEquals(k[4], k[3] + " " + k[4], r.responseStatus + " " + r.responseMessage);
        }
        // After the change, the old password fails and the new one works.
        assertEquals(SvcStatus.LOGIN_ERROR, logon("pat", "patpw"));
        assertEquals(SvcStatus.OK, logon("pat", "newpw"));
    }

    @Test
    public void loaderPageForALanguageWithoutCountry() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("_tpfl", "en");
        String js = LocaleLoader.generate(TestApp.web.request("GET", params, new HashMap<>()), "wombatdialer", "");
        // A language with no country yields the locale "en_", with the underscore kept.
        assertTrue(js, js.contains("\"_TpfCurrentLocale\":\"en_\""));
    }

    @Test
    public void editorListsWithoutSortDirection() throws Exception {
        assertEquals(SvcStatus.OK, logon("admin", "admin"));
        // Both a sort field without + or - and an empty sort are accepted.
        for (String sort : new String[]{"name", ""}) {
            TpfMsg r = run(editor(new CallListDto_PtoeMsg(), PtObjectEditorMsg.Mode.FETCH_RECORDS, sort, null));
            assertEquals(r.responseMessage, SvcStatus.OK, r.responseStatus);
        }
    }

    @Test
    public void editorKeysAndRowKeys() throws Exception {
        // bob's class USERS holds LIST but not ADMIN.
        assertEquals(SvcStatus.OK, logon("bob", "bobpw"));
        // The server editor needs a key that the USERS class lacks.
        assertEquals(SvcStatus.MISSING_SEC_KEY, run(editor(new AsteriskSrvDto_PtoeMsg(),
                PtObjectEditorMsg.Mode.FETCH_RECORDS, "id-", null)).responseStatus);
        // A grant check fails if any listed key is missing: LIST with ADMIN is refused, LIST with
        // RT passes.
        assertEquals(SvcStatus.LOGIN_ERROR, run(CheckSecurityGrantsMsg.build("-", "LIST", "ADMIN")).responseStatus);
        assertEquals(SvcStatus.OK, run(CheckSecurityGrantsMsg.build("-", "LIST", "RT")).responseStatus);
        CallListDto own = new CallListDto();
        own.setName("k-bob");
        // The user creates a list whose key it does not hold, so that ownership alone can make the
        // list visible.
        own.setSecurityKey("SECRET");
        assertEquals(SvcStatus.OK, run(editor(new CallListDto_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "name+", own)).responseStatus);

        assertEquals(SvcStatus.OK, logon("admin", "admin"));
        assertEquals(SvcStatus.OK, run(editor(new AsteriskSrvDto_PtoeMsg(), PtObjectEditorMsg.Mode.FETCH_RECORDS, "id-", null)).responseStatus);
        // The admin creates a public list (empty key), a LIST list and an ADMIN list.
        for (String key : new String[]{"", "LIST", "ADMIN"}) {
            CallListDto l = new CallListDto();
            l.setName("k-" + key);
            l.setSecurityKey(key);
            assertEquals(SvcStatus.OK, run(editor(new CallListDto_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "name+", l)).responseStatus);
        }

        // A user sees the rows whose key it holds, public rows and its own rows.
        assertEquals(SvcStatus.OK, logon("bob", "bobpw"));
        CallListDto_PtoeMsg seen = editor(new CallListDto_PtoeMsg(), PtObjectEditorMsg.Mode.FETCH_RECORDS, "name+", null);
        // The query narrows the fetch to names containing "k-".
        seen.query = "k-";
        seen = (CallListDto_PtoeMsg) run(seen);
        StringBuilder names = new StringBuilder();
        for (DTO d : seen.list) {
            names.append(((CallListDto) d).getName()).append(' ');
        }
        // k-ADMIN is missing because its key is not held, k-bob shows because the user owns it,
        // and k- shows because it is public. k-bob sorts before k-LIST, so sorting on name ignores
        // letter case.
        assertEquals("k- k-bob k-LIST ", names.toString());

        // Numbers are uploaded only into a list the user sees.
        try (Connection c = TestDb.connect()) {
            for (String list : new String[]{"k-bob", "k-ADMIN"}) {
                CallRecordBulkUploadMsg up = new CallRecordBulkUploadMsg();
                up.in_listId = SQL.selectScalare(c, "SELECT listId FROM call_lists WHERE name = '" + list + "'");
                up.in_text = "5550100";
                // Uploading into k-ADMIN is refused with MISSING_SEC_KEY, and GROUP_CONCAT then
                // shows that the number landed only in k-bob.
                assertEquals(list.equals("k-bob") ? SvcStatus.OK : SvcStatus.MISSING_SEC_KEY, run(up).responseStatus);
            }
            assertEquals("k-bob", SQL.selectScalare(c, "SELECT GROUP_CONCAT(L.name) FROM call_records R"
                    + " JOIN call_lists L ON L.listId = R.listId WHERE R.number = '5550100'"));
        }
    }

    @Test
    public void usersClassesAndSystemLog() throws Exception {
        // This failed logon is what the system log query at the end finds.
        assertEquals(SvcStatus.LOGIN_ERROR, logon("nobody", "x"));
        assertEquals(SvcStatus.OK, logon("admin", "admin"));
        LHClassDTO cls = new LHClassDTO();
        cls.setNome_classe("OPS");
        cls.setDes_classe("Operators");
        // Class keys are stored as one space-separated string.
        cls.setChiavi("RT LIST");
        LHClassDTO_PtoeMsg c = (LHClassDTO_PtoeMsg) run(editor(new LHClassDTO_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "id_classe-", cls));
        assertEquals(SvcStatus.OK, c.responseStatus);
        cls = (LHClassDTO) c.list.get(0);
        assertEquals("OPS RT LIST", cls.getNome_classe() + " " + cls.getChiavi());
        LHClassDTO twin = new LHClassDTO();
        twin.setNome_classe("OPS");
        twin.setDes_classe("Twin");
        // A second class with an existing name is refused with ALERT.
        assertEquals(SvcStatus.ALERT, run(editor(new LHClassDTO_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "id_classe-", twin)).responseStatus);
        // Renamed to TMP, the same object is created and then deleted.
        twin.setNome_classe("TMP");
        LHClassDTO_PtoeMsg t = (LHClassDTO_PtoeMsg) run(editor(new LHClassDTO_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "id_classe-", twin));
        assertEquals(SvcStatus.OK, run(editor(new LHClassDTO_PtoeMsg(), PtObjectEditorMsg.Mode.DELETE_RECORD, "id_classe-", t.list.get(0))).responseStatus);
        LHUserDTO_SyncClassesMsg sync = (LHUserDTO_SyncClassesMsg) run(LHUserDTO_SyncClassesMsg.builder("-"));
        // The sync lists each class as "[id] name": ADMIN is 1, USERS is 2, then the new OPS; TMP
        // does not appear because it was deleted.
        assertEquals("[1] ADMIN,[2] USERS,[" + cls.getId_classe() + "] OPS", String.join(",", sync.asReadableForDebug()));

        LHUserDTO u = user("ops1", cls);
        u.setReal_name("Operator");
        u.setConfirmPassword(u.getPassword());
        LHUserDTO_PtoeMsg users = (LHUserDTO_PtoeMsg) run(editor(new LHUserDTO_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "user_id-", u));
        assertEquals("ops1 OPS Operator", u.getLogin() + " " + u.getClasse().getNome_classe() + " " + ((LHUserDTO) users.list.get(0)).getReal_name());
        // ops1 creates a call list, so it is in use, as is its class.
        assertEquals(SvcStatus.OK, logon("ops1", "ops1pw"));
        // The OPS class keys do not include the one that class sync needs.
        assertEquals(SvcStatus.MISSING_SEC_KEY, run(LHUserDTO_SyncClassesMsg.builder("-")).responseStatus);
        CallListDto own = new CallListDto();
        own.setName("ops-list");
        assertEquals(SvcStatus.OK, run(editor(new CallListDto_PtoeMsg(), PtObjectEditorMsg.Mode.UPDATE_RECORD, "name+", own)).responseStatus);
        assertEquals(SvcStatus.OK, logon("admin", "admin"));
        // Once ops1 owns a list, deleting that user is refused, and so is deleting its class.
        assertEquals(SvcStatus.ERROR_CONSTRAINT, run(editor(new LHUserDTO_PtoeMsg(), PtObjectEditorMsg.Mode.DELETE_RECORD, "user_id-", u)).responseStatus);
        assertEquals(SvcStatus.ERROR_CONSTRAINT, run(editor(new LHClassDTO_PtoeMsg(), PtObjectEditorMsg.Mode.DELETE_RECORD, "id_classe-", cls)).responseStatus);
        // A fresh user with no dependents is deleted and can no longer log on.
        assertEquals(SvcStatus.OK, run(editor(new LHUserDTO_PtoeMsg(), PtObjectEditorMsg.Mode.DELETE_RECORD, "user_id-", user("tmp", cls))).responseStatus);
        assertEquals(SvcStatus.LOGIN_ERROR, logon("tmp", "tmppw"));

        SyslogDTO_PtoeMsg log = editor(new SyslogDTO_PtoeMsg(), PtObjectEditorMsg.Mode.FETCH_RECORDS, "log_id-", null);
        log.query = "nobody";
        log = (SyslogDTO_PtoeMsg) run(log);
        // The newest entry for "nobody" has action 1003, the same code logged for the failed logon
        // of the salted user.
        assertEquals(1003, ((SyslogDTO) log.list.get(0)).getAction());
    }
}
