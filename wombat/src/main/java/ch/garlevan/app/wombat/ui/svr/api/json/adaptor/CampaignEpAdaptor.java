package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CampaignEpsDto;
import ch.garlevan.app.wombat.ui.shared.msg.CampaignEpsDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Campaign endpoints are tied to a parent campaign; they can be listed, updated and deleted
 * without validation, but not reordered.
 */
public class CampaignEpAdaptor extends BaseDependentJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CampaignEpsDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CampaignEpsDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    // Unlike EndPointAdaptor, no validate call and no query are set on update.
    CampaignEpsDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.UPDATE_RECORD;
    pmsg.commitRow = input;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    CampaignEpsDto_PtoeMsg pmsg2 = buildMsg();
    pmsg2.mode = Mode.DELETE_RECORD;
    pmsg2.commitRow = input;
    return pmsg2;
  }
    
  private CampaignEpsDto_PtoeMsg buildMsg() {
    CampaignEpsDto_PtoeMsg pMsg = new CampaignEpsDto_PtoeMsg();
    // Dependent rows use no key prefix, unlike the "epId-" used for standalone endpoints.
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }
  /**
   * Campaign - Endpoints cannot be moved
   */
  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    throw new UnsupportedOperationException("Moving up/down not supported");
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
    // Only the campaign id is set, so the DTO restricts the view to that campaign's endpoints.
    CampaignEpsDto t = new CampaignEpsDto();
    t.setCampaignId(value);
    return t;
  }
}
