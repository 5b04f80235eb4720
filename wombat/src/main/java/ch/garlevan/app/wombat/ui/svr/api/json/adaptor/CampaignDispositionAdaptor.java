package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.DispositionRuleDto;
import ch.garlevan.app.wombat.ui.shared.msg.DispositionRuleDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Disposition rules belong to one campaign and keep an order, so unlike top-level records they can
 * be moved; no validation runs before update.
 */
public class CampaignDispositionAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, DispositionRuleDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    DispositionRuleDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    DispositionRuleDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    DispositionRuleDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }

  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    DispositionRuleDto_PtoeMsg pmsg2 = buildMsg();
    // up moves the row before its neighbour, false moves it after; the row to move is the
    // committed input.
    pmsg2.mode = up ? Mode.MOVE_RECORD_BEFORE : Mode.MOVE_RECORD_AFTER;
    pmsg2.commitRow = input;
    return pmsg2;
  }
  
  private DispositionRuleDto_PtoeMsg buildMsg() {
    DispositionRuleDto_PtoeMsg pMsg = new DispositionRuleDto_PtoeMsg();
    // Dependent rows use no key prefix.
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  
  /**
   * This method gives the adapter an opportunity to set a value 
   * in the DTO.
   * In some cases, a dependent component might want 
   * to say to the DTO "Filter by this value",
   * "Set this value as the default when saving",
   * etc.
   *
   * @param value the id of the parent campaign
   * @return DTO A value that should be set in the object.
   */  
  @Override
  public DTO buildDependentView(int value) {
    // A fresh rule holding only the parent campaign id serves as filter or default for new rules
    // of that campaign.
    DispositionRuleDto t = new DispositionRuleDto();
    t.setCampaignId(value);
    return t;
  }
}
