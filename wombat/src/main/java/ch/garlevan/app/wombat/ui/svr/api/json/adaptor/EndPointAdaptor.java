/*
 * Turns endpoint requests into endpoint editor messages. The JSON body is parsed into an
 * EndpointDto, and each for* method starts from buildMsg and sets a mode. Editing and deleting
 * also attach the inherited input as the row, edits must pass validation first, and moving is
 * refused.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.app.wombat.ui.shared.msg.EndpointDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class EndPointAdaptor extends BaseJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, EndpointDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    EndpointDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    // Input must be an EndpointDto for the cast to succeed. A non-empty string from validate stops
    // the edit with an IllegalArgumentException, so no UPDATE_RECORD message exists for a record
    // that fails it.
    EndpointDto myInputDto = (EndpointDto) input;
    String validationError = myInputDto.validate();
    if (validationError.length() > 0) {
      // TODO: handle validation errors better
      throw new IllegalArgumentException("Validation error: " + validationError);
    }

    EndpointDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    // The endpoint description goes into the query next to the committed row.
    pmsg.query = myInputDto.getDescription();
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    EndpointDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.DELETE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }

  /**
   * Endpoints do not allow moving them around.
   */
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    // Endpoints keep no order, so either direction throws UnsupportedOperationException.
    throw new UnsupportedOperationException("Moving up/down not supported");
  }

  private EndpointDto_PtoeMsg buildMsg() {
    EndpointDto_PtoeMsg pMsg = new EndpointDto_PtoeMsg();
    // "epId-" is the prefix handed to the inherited defaults setup for endpoint messages.
    setupMessageDefaults(pMsg, "epId-");
    return pMsg;
  }
}
