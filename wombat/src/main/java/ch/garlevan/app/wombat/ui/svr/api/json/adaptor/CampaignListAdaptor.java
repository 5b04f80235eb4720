/*
 * Builds editor messages for the lists linked to one campaign. decodeDto reads a CampaignListsDto,
 * and each for* method takes a fresh message from buildMsg and sets its mode. Every mode but
 * listing also attaches the inherited input as the row to commit. buildDependentView supplies a
 * blank record that holds the parent campaign id.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignListsDto;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignListsDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CampaignListAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CampaignListsDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CampaignListsDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    CampaignListsDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.UPDATE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    CampaignListsDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }

  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    CampaignListsDto_PtoeMsg pmsg = buildMsg();
    // The boolean picks the direction. True yields MOVE_RECORD_BEFORE and false yields
    // MOVE_RECORD_AFTER, with input as the row being moved.
    pmsg.mode = up ? Mode.MOVE_RECORD_BEFORE : Mode.MOVE_RECORD_AFTER;
    pmsg.commitRow = input;
    return pmsg;
  }

  private CampaignListsDto_PtoeMsg buildMsg() {
    CampaignListsDto_PtoeMsg pMsg = new CampaignListsDto_PtoeMsg();
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  
  @Override
  public DTO buildDependentView(int value) {
    // Each call returns a new DTO with only the campaign id set; for example, value 7 gives a
    // record whose campaignId is 7.
    CampaignListsDto t = new CampaignListsDto();
    t.setCampaignId(value);
    return t;
  }
}
