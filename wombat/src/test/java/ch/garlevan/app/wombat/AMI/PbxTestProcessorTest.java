/*
 * Runs PBX test messages through the processor that TpfGwtProcessor.factory picks for each,
 * against an AmiStandIn with queue 300 and member SIP/201, and checks the PbxTestResult in the
 * reply. Every run must succeed at the service level (SvcStatus.OK); a failed PBX check shows only
 * as result ERR.
 */
package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;
import ch.garlevan.app.wombat.ui.shared.enums.PbxTestResult;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ami.AmiStandIn;

import static org.junit.Assert.*;

/**
 * The PBX test job against the AMI stand-in: the processor is made from the message and run as
 * the GWT controller does (TpfGwtProcessor.factory, process, getResponseMessages). The
 * controller's DB session, user session and login (getNeeds) are left out: process() uses none
 * of them.
 */
public class PbxTestProcessorTest {

    static final SecurePanelConfig cfg = new SecurePanelConfig();
    AmiStandIn ami;
    int port;

    @Before
    public void startStandIn() throws Exception {
        ami = new AmiStandIn("wombat", "s3cret");
        ami.addQueue("300", "SIP/201");
        ami.setTimes(100, 100);
        port = ami.start(0);
    }

    @After
    public void stopStandIn() {
        ami.stop();
    }

    @Test
    public void serverTestLogsInAndReportsClosedPortAndWrongPassword() throws Exception {
        assertEquals(PbxTestResult.OK, run(PbxTestMsg.buildServerTestMsg(cfg, "127.0.0.1", "wombat", "s3cret", port, AmiHeadType.ASTERISKAMI)));
        assertEquals(PbxTestResult.ERR, run(PbxTestMsg.buildServerTestMsg(cfg, "127.0.0.1", "wombat", "wrong", port, AmiHeadType.ASTERISKAMI)));
        int closed;
        // Opening port 0 and closing it again yields a port that was just free and now has no
        // listener, so the refused connection needs no fixed port number.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Only the port differs from the passing call above, so ERR here comes from the failed
        // connection.
        assertEquals(PbxTestResult.ERR, run(PbxTestMsg.buildServerTestMsg(cfg, "127.0.0.1", "wombat", "s3cret", closed, AmiHeadType.ASTERISKAMI)));
    }

    @Test
    public void trunkTestDialsThroughTheTrunk() throws Exception {
        assertEquals(PbxTestResult.OK, run(PbxTestMsg.buildTrunkTestMsg(cfg, dto("s3cret"), "SIP/trunk/5551")));
        // Only the dialled number differs from the line above, so this ERR depends on how the call
        // ends, not on the login.
        assertEquals(PbxTestResult.ERR, run(PbxTestMsg.buildTrunkTestMsg(cfg, dto("s3cret"), "SIP/trunk/5552")));
        // A wrong secret must fail even with the number that passes above.
        assertEquals(PbxTestResult.ERR, run(PbxTestMsg.buildTrunkTestMsg(cfg, dto("wrong"), "SIP/trunk/5551")));
    }

    @Test
    public void endpointTestChecksTheQueueAndDials() throws Exception {
        assertEquals(PbxTestResult.OK, run(PbxTestMsg.buildEndpointQueueTestMsg(cfg, dto("s3cret"), "Local/300@from-wombat", "300")));
        // AmiStandIn defines queue 300 only, so asking for 301 must fail even though the dial
        // string is unchanged.
        assertEquals(PbxTestResult.ERR, run(PbxTestMsg.buildEndpointQueueTestMsg(cfg, dto("s3cret"), "Local/300@from-wombat", "301")));
        // SIP/201 is the member added to queue 300 in setup.
        assertEquals(PbxTestResult.OK, run(PbxTestMsg.buildEndpointPhoneTestMsg(cfg, dto("s3cret"), "SIP/201", "")));
    }

    private AsteriskSrvDto dto(String secret) {
        // Built anew on each call so each case can carry its own secret.
        return AstServer.build("stand-in", "127.0.0.1", port, "wombat", secret, 1, 100).asDTO();
    }

    private static PbxTestResult run(PbxTestMsg msg) throws Exception {
        TpfGwtProcessor p = TpfGwtProcessor.factory(msg);
        p.process();
        // Only the first response message is read, and it must be a PbxTestMsg or the cast fails
        // the test.
        PbxTestMsg reply = (PbxTestMsg) p.getResponseMessages().get(0);
        assertEquals(SvcStatus.OK, reply.responseStatus);
        return reply.result;
    }
}
