/*
 * Describes one PBX connectivity test. The test kind, the connection details and the header type
 * go out, and result comes back. Each of the four factories addresses the reply through
 * cfg.getLocalAddress() and sets a TestType. SERVER takes explicit host, login, password and port.
 * TRUNK, ENDPOINTQUEUE and ENDPOINTPHONE copy address, port, login, password and server type from
 * an AsteriskSrvDto, then add a dial string and, for the endpoint kinds, a queue.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;
import ch.garlevan.app.wombat.ui.shared.enums.PbxTestResult;
import ch.garlevan.tpf.gwt.shared.containers.SecurePanelConfig;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

public class PbxTestMsg extends TpfMsg implements IsSerializable {

  @Override
  public String getProcessor() {
    return "ch.garlevan.app.wombat.ui.svr.dialerdiagnostic.PbxTestProcessor";
  }

  public static enum TestType {

    SERVER,
    TRUNK,
    ENDPOINTQUEUE,
    ENDPOINTPHONE
  }
  /**
   * Null on a bare instance; only the factories assign it.
   */
  public TestType testType;
  public PbxTestResult result;
  public AmiHeadType amiHeadType;
  /**
   * These defaults survive only on a bare instance, because every factory overwrites server, user,
   * pass and port.
   */
  public String server = "127.0.0.1";
  public String user = "admin";
  public String pass = "";
  public String dialString = "";
  public String queue = "";
  public int port = 5038;

  /**
   * The one factory that takes no dto, so it leaves dialString and queue as empty strings.
   */
  public static PbxTestMsg buildServerTestMsg(SecurePanelConfig cfg,
          String host, String login, String pass, int port, AmiHeadType tp) {
    PbxTestMsg msg = new PbxTestMsg();

    msg.toPanel = cfg.getLocalAddress();
    msg.testType = TestType.SERVER;
    msg.server = host;
    msg.user = login;
    msg.pass = pass;
    msg.port = port;
    msg.amiHeadType = tp;

    return msg;
  }

  /**
   * Leaves queue empty; only the two endpoint factories set it.
   */
  public static PbxTestMsg buildTrunkTestMsg(SecurePanelConfig cfg, AsteriskSrvDto dto, String str) {

    PbxTestMsg msg = new PbxTestMsg();
    msg.toPanel = cfg.getLocalAddress();
    msg.testType = TestType.TRUNK;
    msg.server = dto.getIpAddress();
    msg.port = dto.getPort();
    msg.user = dto.getLogin();
    msg.pass = dto.getPassword();
    msg.dialString = str;
    msg.amiHeadType = dto.getServerType();

    return msg;
  }

  public static PbxTestMsg buildEndpointQueueTestMsg(SecurePanelConfig cfg, AsteriskSrvDto dto, String str, String queue) {

    PbxTestMsg msg = new PbxTestMsg();
    msg.toPanel = cfg.getLocalAddress();
    msg.testType = TestType.ENDPOINTQUEUE;
    msg.server = dto.getIpAddress();
    msg.port = dto.getPort();
    msg.user = dto.getLogin();
    msg.pass = dto.getPassword();
    msg.dialString = str;
    msg.amiHeadType = dto.getServerType();
    msg.queue = queue;
    return msg;
  }

  /**
   * Fills the same fields as buildEndpointQueueTestMsg and differs only in testType.
   */
  public static PbxTestMsg buildEndpointPhoneTestMsg(SecurePanelConfig cfg, AsteriskSrvDto dto, String str, String queue) {

    PbxTestMsg msg = new PbxTestMsg();
    msg.toPanel = cfg.getLocalAddress();
    msg.testType = TestType.ENDPOINTPHONE;
    msg.server = dto.getIpAddress();
    msg.port = dto.getPort();
    msg.user = dto.getLogin();
    msg.pass = dto.getPassword();
    msg.dialString = str;
    msg.amiHeadType = dto.getServerType();
    msg.queue = queue;
    return msg;
  }
}
