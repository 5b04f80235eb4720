/*
 * Converts requests about a campaign's reschedule rules into editor messages. decodeDto yields a
 * RescheduleRuleDto, and each operation builds its message through buildMsg and then sets the
 * mode. Every mode except listing also sets commitRow to the inherited input. buildDependentView
 * ties new rules to a parent campaign by id.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.RescheduleRuleDto;
import ch.garlevan.app.wombat.ui.shared.msg.RescheduleRuleDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class CampaignRescheduleAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, RescheduleRuleDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    RescheduleRuleDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    RescheduleRuleDto_PtoeMsg pmsg = buildMsg();
    // Updates commit input directly, with no validation step before the message is built.
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    RescheduleRuleDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }
  
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    RescheduleRuleDto_PtoeMsg pmsg = buildMsg();
    // Rules keep an order. True moves the row before its neighbour (MOVE_RECORD_BEFORE), and false
    // moves it after (MOVE_RECORD_AFTER).
    pmsg.mode = up ? Mode.MOVE_RECORD_BEFORE : Mode.MOVE_RECORD_AFTER;
    pmsg.commitRow = input;    
    return pmsg;
  }

  private RescheduleRuleDto_PtoeMsg buildMsg() {
    RescheduleRuleDto_PtoeMsg pMsg = new RescheduleRuleDto_PtoeMsg();
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  
  @Override
  public DTO buildDependentView(int value) {
    // For example, value 3 yields a fresh RescheduleRuleDto whose only field set is campaignId 3.
    RescheduleRuleDto t = new RescheduleRuleDto();
    t.setCampaignId(value);
    return t;
  }
}
