/*
 * Maps campaign opening-hour requests onto editor messages. The JSON body becomes a
 * CampaignOpeningHourDto, and listing, editing, deleting and moving each take a fresh message from
 * buildMsg and set its mode. All but listing attach the inherited input as the row.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignOpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignOpeningHourDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CampaignOpeningHourAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CampaignOpeningHourDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CampaignOpeningHourDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    CampaignOpeningHourDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    // The edit hands input over as it is, with no validate call and no query set.
    pmsg.commitRow = input;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    CampaignOpeningHourDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }

  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    // Rows can be reordered. With up true the mode is MOVE_RECORD_BEFORE, and otherwise it is
    // MOVE_RECORD_AFTER.
    CampaignOpeningHourDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = up ? Mode.MOVE_RECORD_BEFORE : Mode.MOVE_RECORD_AFTER;
    pmsg.commitRow = input;
    return pmsg;
  }
  
  private CampaignOpeningHourDto_PtoeMsg buildMsg() {
    CampaignOpeningHourDto_PtoeMsg pMsg = new CampaignOpeningHourDto_PtoeMsg();
    // The empty prefix given to the inherited defaults setup matches the other campaign-dependent
    // adaptors.
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  
  @Override
  public DTO buildDependentView(int value) {
    // The returned DTO is new on every call and carries nothing but the campaign id passed in as
    // value.
    CampaignOpeningHourDto t = new CampaignOpeningHourDto();
    t.setCampaignId(value);
    return t;
  }
}
