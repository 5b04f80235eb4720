/*
 * Sends a STOP controller message through runServices as two different users and checks the status
 * that comes back: one whose class keys omit the required key is refused, and one with master key
 * "1" passes. stopAs builds a new controller and fake web session on each call, so the two cases
 * share no state.
 */
package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.app.wombat.WebFakes;
import ch.garlevan.app.wombat.ui.shared.msg.WombatControllerMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import it.garlevan.tpf.common.containers.LUser;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The security key a processor declares is checked by runServices for GWT callers: the dialer
 * controller's START/STOP needs CTRL_WBT.
 */
public class SecurityKeyCheckTest {

    private SvcStatus stopAs(LUser user) {
        GarlevanGwtController controller = new GarlevanGwtController();
        controller.ENV.stJdbcDriver = "org.mariadb.jdbc.Driver";
        controller.ENV.stJdbcUrl = "jdbc:mariadb://127.0.0.1:3306/?user=root";
        WebFakes web = new WebFakes(new File("target"));
        // The session user is the only thing that differs between the two calls.
        web.session().setAttribute("TPF_USER", user);
        WombatControllerMsg msg = new WombatControllerMsg();
        msg.action = WombatControllerMsg.Action.STOP;
        List<TpfMsg> out = controller.runServices(Collections.singletonList(msg),
                web.request("POST", Collections.emptyMap(), Collections.emptyMap()), ControllerType.GARLEVAN_GWT_CONTROLLER);
        // One message goes in, so only the first response is read.
        return out.get(0).responseStatus;
    }

    private static LUser user(String id, String classKeys, String master) {
        LUser u = new LUser();
        u.setUserId(id);
        u.setMasterkey(master);
        u.setChiavi(classKeys);
        return u;
    }

    @Test
    public void aUserLackingTheKeyIsRefusedAndAnAdministratorPasses() {
        // The second user has empty class keys, so its OK rests on master key "1" alone.
        assertEquals(SvcStatus.MISSING_SEC_KEY, stopAs(user("2", "USER RT REPORT", "0")));
        assertEquals(SvcStatus.OK, stopAs(user("1", "", "1")));
    }
}
