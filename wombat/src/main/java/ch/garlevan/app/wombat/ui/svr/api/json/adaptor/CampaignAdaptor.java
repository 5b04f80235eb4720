/*
 * Turns a campaign request into a campaign editor message. decodeDto parses the JSON body into a
 * CampaignDto, and each for* method starts from buildMsg and sets a mode naming the operation.
 * Edit and delete also attach the inherited input as the row to commit, edits are validated first,
 * and moving is refused.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CampaignAdaptor extends BaseJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CampaignDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CampaignDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    // The cast needs input to hold a CampaignDto, as decodeDto produces. An empty string from
    // validate means the record passed, and any other text aborts the edit with an
    // IllegalArgumentException before any message is built.
    CampaignDto myInputDto = (CampaignDto) input;
    String validationError = myInputDto.validate();
    if (validationError.length() > 0) {
      // TODO: handle validation errors better
      throw new IllegalArgumentException("Validation error: " + validationError);
    }

    CampaignDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    // Besides the row, the update carries the campaign name as its query.
    pmsg.query = myInputDto.getName();
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    CampaignDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.DELETE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }

  /**
   * Campaigns do not allow moving them around.
   */
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    throw new UnsupportedOperationException("Moving up/down not supported");
  }

  private CampaignDto_PtoeMsg buildMsg() {
    CampaignDto_PtoeMsg pMsg = new CampaignDto_PtoeMsg();
    // The "campaignId-" prefix goes to the inherited defaults setup, while the list, rule, trunk
    // and opening-hour adaptors pass an empty one.
    setupMessageDefaults(pMsg, "campaignId-");
    return pMsg;
  }
}
