/*
 * Produces editor messages for the trunks attached to a campaign. decodeDto reads a
 * CampaignTrunksDto, and listing, editing and deleting each take a fresh message from buildMsg and
 * set its mode. Editing and deleting also pass the inherited input as the row, and moving is
 * refused.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignTrunksDto;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignTrunksDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CampaignTrunkAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CampaignTrunksDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CampaignTrunksDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    CampaignTrunksDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.UPDATE_RECORD;
    // The update carries input unchanged, with neither validation nor a query.
    pmsg2.commitRow = input;
    return pmsg2;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    CampaignTrunksDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }

  private CampaignTrunksDto_PtoeMsg buildMsg() {
    CampaignTrunksDto_PtoeMsg pMsg = new CampaignTrunksDto_PtoeMsg();
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  
  /**
   * Campaign trunks cannot be moved.
   */
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    // Reordering is not offered, so both directions throw UnsupportedOperationException and no
    // message is built.
    throw new UnsupportedOperationException("Moving up/down not supported");
  }
  
  @Override
  public DTO buildDependentView(int value) {
    // Each call builds a new record holding only the parent campaign id; for example, value 12
    // gives campaignId 12.
    CampaignTrunksDto t = new CampaignTrunksDto();
    t.setCampaignId(value);
    return t;
  }
}
