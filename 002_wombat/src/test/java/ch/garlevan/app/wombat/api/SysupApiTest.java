package ch.garlevan.app.wombat.api;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.ui.shared.msg.api.SysupMsg;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SysupApiTest {

    @Test
    public void sysupAnswersFromTheDatabase() throws Exception {
        String body = TestApp.api(new SysupMsg()).body.toString();
        assertTrue(body, body.contains("WBTUP"));
    }
}
