package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.msg.AsteriskSrvDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * This Adaptor contains the logic to convert
 * an HTTP request in a full bodied message to process
 * the request.
 *
 * For example, if the request is "FETCH_RECORDS", then
 * we set up the mode.
 *
 * If it is an update, then we also ask the mode
 * to be UPDATE_RECORD, and we set the "commitRow" field.
 *
 * Basically, all the data we need to process a request
 * is already in the request. We just need to add the "mode"
 * correctly.
 * 
 */
public class AsteriskSrvAdaptor extends BaseJsonAdaptor {

  /**
   * The JSON body is always read as an AsteriskSrvDto; fields that do not map to it make Jackson
   * fail here with an IOException before any message is built.
   */
  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, AsteriskSrvDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {    
    AsteriskSrvDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    // The cast assumes input was produced by decodeDto of this adaptor; any other DTO type fails
    // with a ClassCastException.
    AsteriskSrvDto myInputDto = (AsteriskSrvDto) input;
    String validationError = myInputDto.validate();
    // An empty string from validate means the record is valid; a non-empty one aborts the update
    // before a message exists.
    if (validationError.length() > 0) {
      // TODO: handle validation errors better
      throw new IllegalArgumentException("Validation error: " + validationError);
    }

    AsteriskSrvDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    // The description is carried as the message query alongside the row being committed.
    pmsg.query = myInputDto.getDescription();
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    AsteriskSrvDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.DELETE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }
  
  /**
   * Asterisk servers do not allow moving them around.
   */
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    throw new UnsupportedOperationException("Moving up/down not supported");
  }
    
  
  /*
  * A helper method to build a new message
  * with all the fields needed.
  */
  private AsteriskSrvDto_PtoeMsg buildMsg() {
    AsteriskSrvDto_PtoeMsg pMsg = new AsteriskSrvDto_PtoeMsg();
    // Record keys for this editor use the "id-" prefix.
    setupMessageDefaults(pMsg, "id-");

    return pMsg;
  }
}
