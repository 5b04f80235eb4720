/*
 * Finds one call by Wombat id or by unique id and returns it as JSON. process searches live hopper
 * data first and, if that finds nothing, the call log, using the same kind of id. Exactly one
 * match loads the matching CallRecord through Hibernate and fills a LiveCallJsonResponse with the
 * record, the hopper row and whether the row was live. Otherwise the response only reports that no
 * call was found. The response object is passed to setResponseJsonOK.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.id.WbtId;
import ch.garlevan.app.wombat.ui.shared.msg.api.QueryLiveCallAsJsonMsg;
import ch.garlevan.app.wombat.ui.shared.msg.rt.HopperViewPlainMsg;
import ch.garlevan.app.wombat.ui.svr.dbSync.HopperInfoDB;
import ch.garlevan.app.wombat.ui.svr.dbSync.HopperInfoFromLogDB;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the call as Json
 */
public class QueryLiveCallAsJsonProcessor extends BaseJsonApiProcessor {

  private static final Logger logger = LoggerFactory.getLogger(QueryLiveCallAsJsonProcessor.class);

  QueryLiveCallAsJsonMsg request = null;

  public TpfMsg getResponseMsg() {
    return request;
  }

  public ProcessorNeeds getNeeds() {
    return processorWithDbNoSession();
  }

  public void setMessage(TpfMsg msg) {
    request = (QueryLiveCallAsJsonMsg) msg;
  }

  /**
   * Looks up a call by Wombat id or unique id, among live calls first
   * and then in the log.
   */
  @Override
  public void process() throws TpfGwtException {

    // Both ids are lowercased and trimmed before searching.
    String wid = request.getParm("wid").toLowerCase().trim();
    String unq = request.getParm("unqid").toLowerCase().trim();
    String agent = request.getParm("agent");

    // A non-empty wid, after its prefix is stripped, takes precedence; unqid is then ignored.
    String parsed_wid = WbtId.stripLoggingPrefix(wid);
    Connection con = resourceConsole.dbConnection;
    // Passed as null to every finder call below.
    LUser lUser = null;

    LiveCallJsonResponse response = new LiveCallJsonResponse();

    try {
      int callId = 0;
      List<HopperViewPlainMsg.HopperInfo> calls;
      boolean isLive = true;

      // When both ids are empty, the unique-id search runs with an empty string.
      if (parsed_wid.length() > 0) {
        calls = HopperInfoDB.findByWombatId(con, lUser, parsed_wid);
      } else {
        calls = HopperInfoDB.findByUniqueId(con, lUser, unq);
      }

      // we did not find a live record
      // go to the log then
      if (calls.isEmpty()) {
        // Set before the log search, so a match found in the log is reported as not live.
        isLive = false;
        if (parsed_wid.length() > 0) {
          calls = HopperInfoFromLogDB.findByWombatId(con, lUser, parsed_wid);
        } else {
          calls = HopperInfoFromLogDB.findByUniqueId(con, lUser, unq);
        }
      }

      // Zero matches and several matches both give callFound=false; an ambiguous id is not
      // resolved.
      if (calls.size() == 1) {
        HopperViewPlainMsg.HopperInfo call = calls.get(0);
        callId = call.numberId;
        // The hopper row's numberId is used as the CallRecord key.
        CallRecordDto dto = ((CallRecord) hibSess.load(CallRecord.class, callId)).asDTO();
        response.setCallFound(true);
        response.setIsLive(isLive);
        response.setCallRecord(dto);
        response.setCall(call);
      } else {
        response.setCallFound(false);
      }

      setResponseJsonOK(response);

    } catch (TechException te) {
      // Only TechException is converted, to a TpfGwtException with ERROR status and the stack
      // trace; any other exception leaves process unchanged.
      throw TpfGwtException.raise(SvcStatus.ERROR, te.toString(), U.stringifyException(te));
    }


  }


  /**
   * Result bean for the lookup. isLive starts as true and is set only when a call is found, so a
   * not-found response still reports isLive=true.
   */
  public static class LiveCallJsonResponse {
    private boolean callFound;
    private boolean isLive;
    private CallRecordDto callRecord;
    private HopperViewPlainMsg.HopperInfo call;

    public LiveCallJsonResponse() {
      callFound = false;
      isLive = true;
      callRecord = null;
      call = null;
    }

    public boolean isCallFound() {
      return callFound;
    }

    public void setCallFound(boolean callFound) {
      this.callFound = callFound;
    }

    public CallRecordDto getCallRecord() {
      return callRecord;
    }

    public void setCallRecord(CallRecordDto callRecord) {
      this.callRecord = callRecord;
    }

    public HopperViewPlainMsg.HopperInfo getCall() {
      return call;
    }

    public void setCall(HopperViewPlainMsg.HopperInfo call) {
      this.call = call;
    }

    public boolean isIsLive() {
      return isLive;
    }

    public void setIsLive(boolean isLive) {
      this.isLive = isLive;
    }
  }
}
